// Stand-in for the host's BossHealthOverlay: the boss bars shown, by boss event id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** A boss-bar packet: adds (or replaces) the bar, or removes it. */
    public void update(ClientboundBossEventPacket packet) {
        if (packet.operation() == ClientboundBossEventPacket.REMOVE) {
            events.remove(packet.id());
        } else {
            // Other operations replace the bar; the host updates it in place.
            events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.name(), packet.progress()));
        }
    }

    public void reset() {
        events.clear();
    }
}
