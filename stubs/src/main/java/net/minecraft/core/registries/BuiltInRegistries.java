// Stand-in for the host's BuiltInRegistries: a plain placeholder written from the mod's calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
