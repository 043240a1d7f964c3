// Stand-in for the host's ClientboundOpenSignEditorPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundOpenSignEditorPacket {
}
