// Stand-in for Fabric API's Event: listeners held by phase and combined into one invoker, written from the mod's calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> combiner;
    private final List<Identifier> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<Identifier, List<T>> listeners = new HashMap<>();
    private volatile T invoker;

    /** The combiner turns the listeners, in phase order, into the invoker that calls them all. */
    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        this.invoker = combiner.apply(List.of());
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        addPhase(phase);
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of the first phase run before those of the second. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        addPhase(first);
        addPhase(second);
        // Each call just moves first to before second, which can undo an earlier ordering; Fabric
        // API instead keeps every ordering and sorts the phases by all of them.
        if (phases.indexOf(first) > phases.indexOf(second)) {
            phases.remove(first);
            phases.add(phases.indexOf(second), first);
        }
        rebuild();
    }

    private void addPhase(Identifier phase) {
        if (!phases.contains(phase)) {
            phases.add(phase);
        }
    }

    private void rebuild() {
        List<T> ordered = new ArrayList<>();
        for (Identifier phase : phases) {
            ordered.addAll(listeners.getOrDefault(phase, List.of()));
        }
        invoker = combiner.apply(List.copyOf(ordered));
    }
}
