// Stand-in for the host's Util: a plain placeholder written from the mod's calls.
package net.minecraft.util;

public class Util {
}
