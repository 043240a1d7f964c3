// Stand-in for the host's MappedRegistry: a plain placeholder written from the mod's calls.
package net.minecraft.core;

public class MappedRegistry {
}
