// Stand-in for the host's ServerGamePacketListenerImpl: the server side of one player's game connection, with the keep-alive stamp HostKeepAliveMixin refreshes.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    private final Connection connection;
    public final ServerPlayer player;
    /** When the last keep-alive went out; the stand-in's client answers none, so none is sent or awaited. */
    private long keepAliveTime = Util.getMillis();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
    }

    /** Once per server tick: hands the packets the client sent to their handlers. */
    public void tick() {
        connection.tick();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Runs the command as the player, on the server thread. */
    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        // The game first rejects illegal characters and checks the player's chat state, but this
        // stub runs the text as it arrives.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }
}
