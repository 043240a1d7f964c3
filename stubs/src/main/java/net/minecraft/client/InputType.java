// Stand-in for the host's InputType: the kind of the last input, written from the mod's calls.
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    /**
     * One keyboard kind, unlike Minecraft's two.
     */
    KEYBOARD;

    public boolean isKeyboard() {
        return this == KEYBOARD;
    }
}
