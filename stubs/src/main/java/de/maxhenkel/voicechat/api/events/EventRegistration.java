// Stand-in for Simple Voice Chat's EventRegistration: the plugin's listeners by event type, which the host fires, written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistration {
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    public <T> void registerEvent(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener<>(type, listener));
    }

    /** Calls every listener registered for the event's type or a supertype. */
    public void dispatch(Object event) {
        for (Listener<?> listener : listeners) {
            listener.accept(event);
        }
    }

    private record Listener<T>(Class<T> type, Consumer<T> consumer) {
        void accept(Object event) {
            if (type.isInstance(event)) {
                consumer.accept(type.cast(event));
            }
        }
    }
}
