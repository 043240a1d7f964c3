// Stand-in for Fabric API's HudElementRegistry: the HUD's elements in draw order, vanilla ones first, written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // The vanilla elements draw nothing on the stand-in; they are there to be wrapped.
        for (Identifier id : List.of(
                VanillaHudElements.MISC_OVERLAYS, VanillaHudElements.CROSSHAIR, VanillaHudElements.SPECTATOR_MENU,
                VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
                VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.SPECTATOR_TOOLTIP, VanillaHudElements.MOB_EFFECTS, VanillaHudElements.BOSS_BAR,
                VanillaHudElements.SLEEP, VanillaHudElements.DEMO_TIMER, VanillaHudElements.SCOREBOARD,
                VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.TITLE_AND_SUBTITLE, VanillaHudElements.CHAT,
                VanillaHudElements.PLAYER_LIST, VanillaHudElements.SUBTITLES)) {
            ELEMENTS.put(id, (graphics, tickCounter) -> { });
        }
    }

    private HudElementRegistry() {
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
        ELEMENTS.put(id, element);
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement element = ELEMENTS.get(id);
        if (element == null) {
            throw new IllegalArgumentException("No HUD element " + id);
        }
        ELEMENTS.put(id, replacer.apply(element));
    }

    /** Draws every element in order; the host's GUI calls this each frame. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        // Fabric's registry has no such public draw call; there the elements run inside the game's
        // own HUD drawing.
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) {
            elements = List.copyOf(ELEMENTS.values());
        }
        for (HudElement element : elements) {
            element.extractRenderState(graphics, tickCounter);
        }
    }
}
