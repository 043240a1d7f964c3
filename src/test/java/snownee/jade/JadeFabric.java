// Stand-in for Jade's Fabric entry (test data): ticks Jade at the end of each client tick.
package snownee.jade;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class JadeFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The handler is registered once, in onInitializeClient, and from then on drives the state
        // printing in JadeClient on every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> JadeClient.onClientTick());
    }
}
