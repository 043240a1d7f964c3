// Stand-in for the host's FormattedCharSequence: a plain placeholder written from the mod's calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
