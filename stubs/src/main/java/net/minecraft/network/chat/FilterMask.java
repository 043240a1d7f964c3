// Stand-in for the host's FilterMask: the characters of a chat message hidden by the server's filter.
package net.minecraft.network.chat;

import java.util.BitSet;

public class FilterMask {
    private final BitSet mask;

    public FilterMask(BitSet mask) {
        this.mask = mask;
    }

    public boolean isEmpty() {
        return mask.isEmpty();
    }

    /** The text with its filtered characters shown as '#'; null when all of it is filtered. */
    public Component applyWithFormatting(String text) {
        if (mask.nextClearBit(0) >= text.length()) return null;
        StringBuilder out = new StringBuilder(text);
        // The '#' characters carry no style here, where the host marks filtered characters with a
        // style of their own.
        for (int i = mask.nextSetBit(0); i >= 0 && i < text.length(); i = mask.nextSetBit(i + 1)) out.setCharAt(i, '#');
        return Component.literal(out.toString());
    }
}
