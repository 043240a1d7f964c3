// Stand-in for the host's ClientboundBundlePacket: packets handled together, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * The game's version extends BundlePacket; this stub implements Packet directly.
 */
public final class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets;

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        this.packets = new ArrayList<>();
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBundlePacket(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClientboundBundlePacket other && packets.equals(other.packets);
    }

    @Override
    public int hashCode() {
        return packets.hashCode();
    }
}
