// Stand-in for the host's ScreenEvent: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
}
