// Stand-in for the host's TagKey: a plain placeholder written from the mod's calls.
package net.minecraft.tags;

public class TagKey {
}
