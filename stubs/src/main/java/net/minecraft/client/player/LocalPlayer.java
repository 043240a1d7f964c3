// Stand-in for the host's LocalPlayer: the client's own player and its connection, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.connection = connection;
    }
}
