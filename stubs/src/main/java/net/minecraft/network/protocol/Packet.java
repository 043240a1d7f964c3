// Stand-in for the host's Packet: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol;

public class Packet {
}
