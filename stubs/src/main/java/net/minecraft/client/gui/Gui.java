// Stand-in for the host's Gui: the in-game HUD's parts the mod reaches (boss bars, chat, tab list).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();

    /**
     * The minecraft argument is ignored, where the host's Gui keeps it.
     */
    public Gui(Minecraft minecraft) {
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }
}
