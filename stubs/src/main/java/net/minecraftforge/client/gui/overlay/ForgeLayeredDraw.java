// Stand-in for Forge's ForgeLayeredDraw: the GUI's named layers in draw order, written from the mod's calls and ForgeLayeredDrawMixin.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.ForgeEventFactoryClient;

public class ForgeLayeredDraw implements ForgeLayer {
    public static final Identifier BOSS_OVERLAY = id("boss_overlay");
    public static final Identifier SCOREBOARD = id("scoreboard");
    public static final Identifier HOTBAR_MESSAGE = id("hotbar_message");
    public static final Identifier TITLE_OVERLAY = id("title_overlay");
    public static final Identifier SUBTITLE_OVERLAY = id("subtitle_overlay");
    public static final Identifier CHAT_OVERLAY = id("chat_overlay");
    public static final Identifier TAB_LIST = id("tab_list");
    public static final Identifier DEBUG_OVERLAY = id("debug_overlay");

    private final List<Named> layers = new ArrayList<>();

    public ForgeLayeredDraw add(Identifier name, ForgeLayer layer) {
        layers.add(new Named(name, layer));
        return this;
    }

    /** Called once the layers are all added; the host draws the result. */
    public ForgeLayeredDraw resolveLayers() {
        ForgeEventFactoryClient.onComputeLayerOrder(this);
        return this;
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Named named : List.copyOf(layers)) {
            named.layer().extract(graphics, deltaTracker);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    private record Named(Identifier name, ForgeLayer layer) {
    }
}
