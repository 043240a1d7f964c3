// Stand-in for the host's LevelLoadingScreen: shown while a world loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {

    public LevelLoadingScreen() {
        super(Component.literal("Loading"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
