// Stand-in for the host's ClientboundCookieRequestPacket: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.cookie;

public class ClientboundCookieRequestPacket {
}
