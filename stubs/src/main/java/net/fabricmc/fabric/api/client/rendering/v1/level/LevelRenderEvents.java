// Stand-in for Fabric API's LevelRenderEvents: points in the level render, written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.phys.BlockHitResult;

public final class LevelRenderEvents {
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = new Event<>(listeners -> context -> {
        for (AfterTranslucentTerrain listener : listeners) {
            listener.afterTranslucentTerrain(context);
        }
    });

    public static final Event<EndMain> END_MAIN = new Event<>(listeners -> context -> {
        for (EndMain listener : listeners) {
            listener.endMain(context);
        }
    });

    /** The outline is drawn only if every listener returns true. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(listeners -> (context, outline) -> {
        for (BeforeBlockOutline listener : listeners) {
            if (!listener.beforeBlockOutline(context, outline)) {
                return false;
            }
        }
        return true;
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, BlockHitResult outline);
    }
}
