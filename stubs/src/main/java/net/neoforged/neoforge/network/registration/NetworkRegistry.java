// Stand-in for NeoForge's NetworkRegistry: the payload ids known per protocol, written from the mod's calls (it reads these maps by reflection).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;

/**
 * Nothing here fills the two maps; NeoForge's registry fills them as payloads register.
 */
public final class NetworkRegistry {
    /** Payloads the loader itself handles, by id. */
    private static final Map<Identifier, PayloadRegistration> BUILTIN_PAYLOADS = new ConcurrentHashMap<>();
    /** Payloads mods registered, by protocol and id. */
    private static final Map<ConnectionProtocol, Map<Identifier, PayloadRegistration>> PAYLOAD_REGISTRATIONS =
            new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    /** An empty flow means both directions. */
    public record PayloadRegistration(Identifier id, Optional<PacketFlow> flow) {
    }
}
