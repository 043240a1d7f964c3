// Stand-in for the host's ServerConnectionListener: the server's client connections, written from the mod's calls.
package net.minecraft.server.network;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;

public class ServerConnectionListener {
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public void addConnection(Connection connection) {
        connections.add(connection);
    }

    public List<Connection> getConnections() {
        return Collections.unmodifiableList(connections);
    }
}
