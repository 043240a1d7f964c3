// Stand-in for NeoForge's ExtractBlockOutlineRenderStateEvent: the block outline is about to be drawn; cancelled, it is not, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ExtractBlockOutlineRenderStateEvent extends Event implements ICancellableEvent {
}
