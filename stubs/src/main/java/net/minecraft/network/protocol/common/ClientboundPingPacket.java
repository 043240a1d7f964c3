// Stand-in for the host's ClientboundPingPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.common;

public class ClientboundPingPacket {
}
