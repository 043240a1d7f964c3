// Stand-in for the host's ServerLevel: a plain placeholder written from the mod's calls.
package net.minecraft.server.level;

public class ServerLevel {
}
