// Stand-in for Architectury's dev.architectury.event.Event: keeps the listeners registered for one event.
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public boolean isRegistered(T listener) {
        return listeners.contains(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
