// Stand-in for the host's Identifier: a plain placeholder written from the mod's calls.
package net.minecraft.resources;

public class Identifier {
}
