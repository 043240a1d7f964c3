// Stand-in for the host's MouseButtonInfo: a mouse button and its modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
