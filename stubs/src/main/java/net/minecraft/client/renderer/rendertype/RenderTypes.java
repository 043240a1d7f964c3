// Stand-in for the host's RenderTypes: the shared render types the mod names, written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderTypes {
    private static final RenderType LINES = plain("lines");
    private static final RenderType TEXT_BACKGROUND = plain("text_background");
    private static final RenderType TEXT_BACKGROUND_SEE_THROUGH = plain("text_background_see_through");
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new HashMap<>();

    /**
     * Each type gets an empty pipeline and no texture, unlike the game's, which have their own
     * pipelines, and entityCutout binds its texture.
     */
    private static RenderType plain(String name) {
        return RenderType.create(name, RenderSetup.builder(RenderPipeline.builder().build()).createRenderSetup());
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType textBackgroundSeeThrough() {
        return TEXT_BACKGROUND_SEE_THROUGH;
    }

    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> plain("entity_cutout"));
    }
}
