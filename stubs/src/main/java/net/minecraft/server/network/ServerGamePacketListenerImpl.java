// Stand-in for the host's ServerGamePacketListenerImpl: the server side of one player's game connection, with the keep-alive stamp HostKeepAliveMixin refreshes.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private long keepAliveTime;

    public ServerGamePacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    public void tick() {
    }
}
