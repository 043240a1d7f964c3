// Stand-in for the host's ChatComponent: the chat messages shown in the HUD.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /**
     * Ignores clearSentHistory, which the host honours.
     */
    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
    }
}
