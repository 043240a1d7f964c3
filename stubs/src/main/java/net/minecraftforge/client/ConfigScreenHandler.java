// Stand-in for Forge's ConfigScreenHandler: the config screen extension point, written from the mod's calls.
package net.minecraftforge.client;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** Builds the mod's config screen with the mod list as its parent. */
    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) {
    }
}
