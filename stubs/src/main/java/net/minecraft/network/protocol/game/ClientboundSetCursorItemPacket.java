// Stand-in for the host's ClientboundSetCursorItemPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCursorItemPacket {
}
