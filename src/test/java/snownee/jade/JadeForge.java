// Stand-in for Jade's Forge entry (test data): ticks Jade at the end of each client tick.
package snownee.jade;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Loaded as mod "jade"; the constructor adds a listener to the client-tick Post bus that drops the
 * event and calls JadeClient.onClientTick.
 */
@Mod("jade")
public final class JadeForge {
    public JadeForge(FMLJavaModLoadingContext context) {
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> JadeClient.onClientTick());
    }
}
