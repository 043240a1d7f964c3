// Stand-in for the host's InputConstants: GLFW key codes and the keys that mappings bind to.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_1 = GLFW.GLFW_KEY_1;
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_H = GLFW.GLFW_KEY_H;
    public static final int KEY_J = GLFW.GLFW_KEY_J;
    public static final int KEY_K = GLFW.GLFW_KEY_K;
    public static final int KEY_M = GLFW.GLFW_KEY_M;
    public static final int KEY_O = GLFW.GLFW_KEY_O;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_F7 = GLFW.GLFW_KEY_F7;
    public static final int KEY_F8 = GLFW.GLFW_KEY_F8;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;

    /** Labels of the named keys; GLFW's constants are inlined, so the native library is never loaded. */
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(GLFW.GLFW_KEY_UNKNOWN, "None"),
            Map.entry(GLFW.GLFW_KEY_SPACE, "Space"),
            Map.entry(GLFW.GLFW_KEY_ESCAPE, "Escape"),
            Map.entry(GLFW.GLFW_KEY_ENTER, "Enter"),
            Map.entry(GLFW.GLFW_KEY_TAB, "Tab"),
            Map.entry(GLFW.GLFW_KEY_BACKSPACE, "Backspace"),
            Map.entry(GLFW.GLFW_KEY_DELETE, "Delete"),
            Map.entry(GLFW.GLFW_KEY_LEFT, "Left"),
            Map.entry(GLFW.GLFW_KEY_RIGHT, "Right"),
            Map.entry(GLFW.GLFW_KEY_UP, "Up"),
            Map.entry(GLFW.GLFW_KEY_DOWN, "Down"),
            Map.entry(GLFW.GLFW_KEY_HOME, "Home"),
            Map.entry(GLFW.GLFW_KEY_END, "End"),
            Map.entry(GLFW.GLFW_KEY_LEFT_SHIFT, "Left Shift"),
            Map.entry(GLFW.GLFW_KEY_RIGHT_SHIFT, "Right Shift"),
            Map.entry(GLFW.GLFW_KEY_LEFT_CONTROL, "Left Control"),
            Map.entry(GLFW.GLFW_KEY_RIGHT_CONTROL, "Right Control"),
            Map.entry(GLFW.GLFW_KEY_LEFT_ALT, "Left Alt"),
            Map.entry(GLFW.GLFW_KEY_RIGHT_ALT, "Right Alt"));

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    /**
     * The key an options-file name stands for: {@code key.keyboard.g}, {@code key.keyboard.f9},
     * {@code key.keyboard.left.shift} (a named key's label, lower case, spaces as dots), {@code key.keyboard.unknown},
     * {@code key.mouse.left}, {@code key.mouse.right}, {@code key.mouse.middle}, {@code key.mouse.4}.
     */
    public static Key getKey(String name) {
        if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            return Type.MOUSE.getOrCreate(switch (button) {
                case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
                case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
                case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
                default -> Integer.parseInt(button) - 1;
            });
        }
        // Only single characters, f1 to f25 and the labels in NAMES are known here; anything else
        // throws, so names such as key.keyboard.page.up or key.keyboard.keypad.1, which the game's
        // own table resolves, fail in this class.
        String key = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : "";
        if (key.equals("unknown")) return UNKNOWN;
        if (key.length() == 1) return Type.KEYSYM.getOrCreate(Character.toUpperCase(key.charAt(0)));
        if (key.matches("f([1-9]|1[0-9]|2[0-5])")) return Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1);
        for (Map.Entry<Integer, String> named : NAMES.entrySet()) {
            if (named.getValue().toLowerCase(Locale.ROOT).replace(' ', '.').equals(key)) return Type.KEYSYM.getOrCreate(named.getKey());
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** A keyboard key or mouse button; one instance per type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's label ("G", "F7", "Left"), or "Button N" for a mouse button. */
        public Component getDisplayName() {
            // Every label is a fixed English literal; the game instead returns translatable text
            // and, for printable keys, the name GLFW reports for the current keyboard layout, so
            // labels here never follow language or layout.
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            if (value > 32 && value < 97) return Component.literal(Character.toString(value));
            if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) return Component.literal("F" + (value - GLFW.GLFW_KEY_F1 + 1));
            return Component.literal(NAMES.getOrDefault(value, "Key " + value));
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
