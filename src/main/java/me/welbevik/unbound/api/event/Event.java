package me.welbevik.unbound.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Событие API: список слушателей, которых вызывает точка диспетчеризации. Без слушателей
 * проверка стоит один {@link #isEmpty()}.
 */
public final class Event<L> {
    /**
     * Always an immutable list. Readers take one snapshot and iterate it without locking.
     */
    private volatile List<L> listeners = List.of();

    /** Подключает слушателя; добавление по ходу работы безопасно для уже идущих итераций
     *  (копирование при записи). */
    public synchronized void register(L listener) {
        List<L> next = new ArrayList<>(listeners);
        // A null listener throws before the list changes. The same listener registered twice
        // appears twice.
        next.add(Objects.requireNonNull(listener, "listener"));
        listeners = List.copyOf(next);
    }

    public List<L> listeners() {
        return listeners;
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }
}
