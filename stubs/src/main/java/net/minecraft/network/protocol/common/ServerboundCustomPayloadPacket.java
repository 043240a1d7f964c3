// Stand-in for the host's ServerboundCustomPayloadPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.common;

public class ServerboundCustomPayloadPacket {
}
