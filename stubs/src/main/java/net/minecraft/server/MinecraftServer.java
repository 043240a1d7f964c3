// Stand-in for the host's MinecraftServer: a plain placeholder written from the mod's calls.
package net.minecraft.server;

public class MinecraftServer {
}
