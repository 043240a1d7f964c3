// Stand-in for Jade's NeoForge entry (test data): ticks Jade at the end of each client tick.
package snownee.jade;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Loaded as mod "jade"; the constructor subscribes JadeClient.onClientTick, discarding the event,
 * to every ClientTickEvent.Post.
 */
@Mod("jade")
public final class JadeNeoForge {
    public JadeNeoForge(IEventBus modBus, ModContainer container) {
        // Client ticks fire on NeoForge.EVENT_BUS, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> JadeClient.onClientTick());
    }
}
