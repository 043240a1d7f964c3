// Stand-in for the host's FormattedCharSequence: one line of text as laid out by Font.split.
package net.minecraft.util;

public interface FormattedCharSequence {

    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
