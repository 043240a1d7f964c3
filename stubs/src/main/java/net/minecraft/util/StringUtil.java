// Stand-in for the host's StringUtil: the player-name check the mod calls.
package net.minecraft.util;

public class StringUtil {

    public static boolean isValidPlayerName(String name) {
        return name != null && name.length() <= 16 && name.chars().allMatch(c -> c > 32 && c < 127);
    }
}
