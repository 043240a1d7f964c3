// Stand-in for Fabric API's PayloadTypeRegistryImpl: the payload types registered per direction, written from the mod's calls.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistryImpl {
    public static final PayloadTypeRegistryImpl CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl();

    private final Map<Identifier, Object> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl() {
    }

    public void register(Identifier id, Object codec) {
        // Re-registering an id replaces its codec here; Fabric API throws instead.
        types.put(id, codec);
    }

    /** The registered codec of the payload id, or null. */
    public Object get(Identifier id) {
        return types.get(id);
    }
}
