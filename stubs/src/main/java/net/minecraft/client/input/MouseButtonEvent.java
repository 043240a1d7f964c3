// Stand-in for the host's MouseButtonEvent: a plain placeholder written from the mod's calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
