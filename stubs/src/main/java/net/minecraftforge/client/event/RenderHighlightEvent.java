// Stand-in for Forge's RenderHighlightEvent: the block outline is about to be drawn; cancelled, it is not, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public abstract class RenderHighlightEvent {
    public static class Block extends RenderHighlightEvent {
        public static final CancellableEventBus<Block> BUS = new CancellableEventBus<>();
    }
}
