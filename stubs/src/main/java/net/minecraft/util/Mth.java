// Stand-in for the host's Mth: a plain placeholder written from the mod's calls.
package net.minecraft.util;

public class Mth {
}
