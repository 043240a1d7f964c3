// Stand-in for the host's PacketFlow: the direction packets travel, written from the mod's calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
