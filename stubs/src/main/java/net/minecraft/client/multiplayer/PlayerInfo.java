// Stand-in for the host's PlayerInfo: one tab-list entry, written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;
    private int tabListOrder;
    private boolean showHat = true;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    protected void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getLatency() {
        return latency;
    }

    protected void setLatency(int latency) {
        this.latency = latency;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(Component name) {
        this.tabListDisplayName = name;
    }

    public int getTabListOrder() {
        return tabListOrder;
    }

    public void setTabListOrder(int order) {
        this.tabListOrder = order;
    }

    public boolean showHat() {
        return showHat;
    }

    public void setShowHat(boolean showHat) {
        this.showHat = showHat;
    }
}
