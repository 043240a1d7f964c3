// Stand-in for the host's ProgressScreen: a progress message shown while the game works.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {

    public ProgressScreen() {
        super(Component.literal("Progress"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
