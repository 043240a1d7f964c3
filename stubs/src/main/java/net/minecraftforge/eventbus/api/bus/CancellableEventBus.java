// Stand-in for Forge's bus of a cancellable event: a listener returning true cancels it, written from the mod's calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CancellableEventBus<E> {
    private final List<Predicate<E>> listeners = new ArrayList<>();

    /**
     * No priority argument here, unlike the game's bus; listeners run in the order added.
     */
    public synchronized void addListener(Predicate<E> listener) {
        listeners.add(listener);
    }

    /** True when a listener cancelled the event; the later listeners do not run. */
    public boolean post(E event) {
        List<Predicate<E>> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        for (Predicate<E> listener : current) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
