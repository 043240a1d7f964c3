// Stand-in for the host's ChatFormatting: only the formatting-code stripping the mod calls.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    /**
     * Has no formatting constants, unlike Minecraft's enum.
     */
    ;

    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    public static String stripFormatting(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
