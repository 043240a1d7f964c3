// Stand-in for the host's ResourceKey: a plain placeholder written from the mod's calls.
package net.minecraft.resources;

public class ResourceKey {
}
