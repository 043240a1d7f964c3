// Stand-in for the host's InputWithModifiers: an input event carrying the GLFW modifier bits.
package net.minecraft.client.input;

public interface InputWithModifiers {

    int modifiers();
}
