// Stand-in for the host's ServerPlayer: a plain placeholder written from the mod's calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
