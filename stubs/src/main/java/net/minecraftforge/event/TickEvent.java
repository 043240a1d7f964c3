// Stand-in for the host's TickEvent: a plain placeholder written from the mod's calls.
package net.minecraftforge.event;

public class TickEvent {
}
