// Stand-in for Forge's ClientPlayerNetworkEvent: the client joins or leaves a world, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Carries only the connection, whereas Forge's event also gives the local player and the
 * multiplayer game mode.
 */
public abstract class ClientPlayerNetworkEvent {
    private final Connection connection;

    protected ClientPlayerNetworkEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingIn> BUS = new EventBus<>();

        public LoggingIn(Connection connection) {
            super(connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();

        public LoggingOut(Connection connection) {
            super(connection);
        }
    }
}
