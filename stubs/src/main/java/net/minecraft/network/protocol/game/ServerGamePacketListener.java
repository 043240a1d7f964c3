// Stand-in for the host's ServerGamePacketListener: the server's handlers for the serverbound game packets the stand-in sends.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
    void handleChatCommand(ServerboundChatCommandPacket packet);
}
