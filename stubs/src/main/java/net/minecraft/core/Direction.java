// Stand-in for the host's Direction: a plain placeholder written from the mod's calls.
package net.minecraft.core;

public class Direction {
}
