// Stand-in for the host's TickRateManager: a plain placeholder written from the mod's calls.
package net.minecraft.world;

public class TickRateManager {
}
