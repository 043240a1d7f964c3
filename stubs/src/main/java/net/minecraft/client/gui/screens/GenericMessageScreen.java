// Stand-in for the host's GenericMessageScreen: a screen showing one message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {

    /**
     * The message is only the title and is not drawn; the game's screen shows it.
     */
    public GenericMessageScreen(Component message) {
        super(message);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
