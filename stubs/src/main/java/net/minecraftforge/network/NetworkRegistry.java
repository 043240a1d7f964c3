// Stand-in for Forge's NetworkRegistry: the channels by name, written from the mod's calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class NetworkRegistry {
    private static final Map<Identifier, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    static {
        CHANNELS.put(NetworkInitialization.PLAY.getName(), NetworkInitialization.PLAY);
    }

    private NetworkRegistry() {
    }

    /** The channel of that name, or null. */
    public static SimpleChannel findTarget(Identifier name) {
        return CHANNELS.get(name);
    }
}
