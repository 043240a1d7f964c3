// Stand-in for the host's StringUtil: a plain placeholder written from the mod's calls.
package net.minecraft.util;

public class StringUtil {
}
