// Stand-in for the host's HolderLookup: a plain placeholder written from the mod's calls.
package net.minecraft.core;

public class HolderLookup {
}
