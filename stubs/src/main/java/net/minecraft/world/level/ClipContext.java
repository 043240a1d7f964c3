// Stand-in for the host's ClipContext: a plain placeholder written from the mod's calls.
package net.minecraft.world.level;

public class ClipContext {
}
