// Stand-in for Forge's TickEvent: the start and end of each client tick and frame, written from the mod's calls.
package net.minecraftforge.event;

import net.minecraft.client.DeltaTracker;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        public record Pre() {
            public static final EventBus<Pre> BUS = new EventBus<>();
        }

        public record Post() {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }

    public static final class RenderTickEvent {
        private RenderTickEvent() {
        }

        public record Pre(DeltaTracker timer) {
            public static final EventBus<Pre> BUS = new EventBus<>();
        }

        public record Post(DeltaTracker timer) {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
