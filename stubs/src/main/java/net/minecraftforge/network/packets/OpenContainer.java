// Stand-in for the host's OpenContainer: a plain placeholder written from the mod's calls.
package net.minecraftforge.network.packets;

public class OpenContainer {
}
