// Stand-in for the host's KeyEvent: a key press as GLFW reports it.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
