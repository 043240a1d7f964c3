// Stand-in for the host's Holder: a plain placeholder written from the mod's calls.
package net.minecraft.core;

public class Holder {
}
