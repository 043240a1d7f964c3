// Stand-in for Forge's per-event bus (an event class's static BUS): listeners by priority, written from the mod's calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventBus<E> {
    private static final byte DEFAULT_PRIORITY = 0;

    private final List<Listener<E>> listeners = new ArrayList<>();

    public void addListener(Consumer<E> listener) {
        addListener(DEFAULT_PRIORITY, listener);
    }

    /** Higher priorities run first; equal ones in the order they were added. */
    public synchronized void addListener(byte priority, Consumer<E> listener) {
        listeners.add(new Listener<>(priority, listener));
        listeners.sort(Comparator.comparingInt(l -> -l.priority()));
    }

    public void post(E event) {
        for (Listener<E> listener : snapshot()) {
            listener.consumer().accept(event);
        }
    }

    private synchronized List<Listener<E>> snapshot() {
        return List.copyOf(listeners);
    }

    private record Listener<E>(byte priority, Consumer<E> consumer) {
    }
}
