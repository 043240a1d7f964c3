// Stand-in for the host's KeyEvent: a plain placeholder written from the mod's calls.
package net.minecraft.client.input;

public class KeyEvent {
}
