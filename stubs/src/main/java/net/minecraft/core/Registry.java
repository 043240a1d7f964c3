// Stand-in for the host's Registry: a plain placeholder written from the mod's calls.
package net.minecraft.core;

public class Registry {
}
