// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps listeners by phase and calls them all through invoker().
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final Map<Identifier, Set<Identifier>> before = new LinkedHashMap<>();
    private T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    /**
     * This stub accepts a null phase or listener, where Fabric API throws on either.
     */
    public void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, id -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /**
     * Unlike Fabric API, which throws IllegalArgumentException when a phase is ordered after
     * itself, this stub records the self-ordering, so that phase never becomes ready and is
     * appended after the sorted phases.
     */
    public void addPhaseOrdering(Identifier first, Identifier second) {
        phases.computeIfAbsent(first, id -> new ArrayList<>());
        phases.computeIfAbsent(second, id -> new ArrayList<>());
        before.computeIfAbsent(second, id -> new LinkedHashSet<>()).add(first);
        rebuild();
    }

    // Every listener in call order: phases sorted by their orderings (ties in the order first seen), each phase in registration order.
    public List<T> listeners() {
        List<T> out = new ArrayList<>();
        for (Identifier phase : sortedPhases()) {
            out.addAll(phases.get(phase));
        }
        return out;
    }

    private List<Identifier> sortedPhases() {
        List<Identifier> left = new ArrayList<>(phases.keySet());
        List<Identifier> sorted = new ArrayList<>();
        while (!left.isEmpty()) {
            Identifier next = null;
            for (Identifier phase : left) {
                boolean ready = true;
                for (Identifier earlier : before.getOrDefault(phase, Set.of())) {
                    if (left.contains(earlier)) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    next = phase;
                    break;
                }
            }
            // A cycle leaves no ready phase; the rest then keeps the order first seen.
            if (next == null) {
                sorted.addAll(left);
                break;
            }
            sorted.add(next);
            left.remove(next);
        }
        return sorted;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = listeners();
        T[] array = (T[]) Array.newInstance(type, all.size());
        invoker = invokerFactory.apply(all.toArray(array));
    }
}
