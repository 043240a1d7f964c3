// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client joins or leaves a world, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final Connection connection;

    protected ClientPlayerNetworkEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Connection connection) {
            super(connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Connection connection) {
            super(connection);
        }
    }
}
