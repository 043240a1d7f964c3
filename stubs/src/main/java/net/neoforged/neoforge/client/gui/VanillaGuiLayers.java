// Stand-in for NeoForge's VanillaGuiLayers: the ids of the vanilla GUI layers, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/**
 * Seven layer ids only; NeoForge's class has more, such as hotbar and crosshair.
 */
public final class VanillaGuiLayers {
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");
    public static final Identifier BOSS_OVERLAY = id("boss_overlay");
    public static final Identifier SCOREBOARD_SIDEBAR = id("scoreboard_sidebar");
    public static final Identifier TITLE = id("title");
    public static final Identifier CHAT = id("chat");
    public static final Identifier TAB_LIST = id("tab_list");
    public static final Identifier SUBTITLE_OVERLAY = id("subtitle_overlay");

    private VanillaGuiLayers() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
