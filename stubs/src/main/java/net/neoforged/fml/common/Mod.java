// Stand-in for the host's Mod: a plain placeholder written from the mod's calls.
package net.neoforged.fml.common;

public @interface Mod {
}
