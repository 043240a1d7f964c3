// Stand-in for the host's ClientboundSetHeldSlotPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetHeldSlotPacket {
}
