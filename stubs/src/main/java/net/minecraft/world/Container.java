// Stand-in for the host's Container: a plain placeholder written from the mod's calls.
package net.minecraft.world;

public class Container {
}
