// Stand-in for the host's NetworkRegistry: a plain placeholder written from the mod's calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
