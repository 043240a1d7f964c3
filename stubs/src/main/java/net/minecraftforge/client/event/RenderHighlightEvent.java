// Stand-in for the host's RenderHighlightEvent: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.event;

public class RenderHighlightEvent {
}
