// Stand-in for the host's ClientPacketListener: a plain placeholder written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
