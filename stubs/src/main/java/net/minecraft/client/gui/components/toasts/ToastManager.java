// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: keeps the toasts queued and shown; nothing is drawn.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ToastManager {
    private final List<ToastInstance<?>> visibleToasts = new ArrayList<>();
    private final BitSet occupiedSlots = new BitSet();
    private final Deque<Toast> queued = new ArrayDeque<>();

    /// A frame's update: queued toasts move into the free slots (five) and are shown.
    public void update() {
        // Each toast takes one slot and none ever leaves, so after five the queue stops draining,
        // whereas the game's toasts can take several slots and free them when done.
        while (!queued.isEmpty() && occupiedSlots.cardinality() < 5) {
            occupiedSlots.set(occupiedSlots.nextClearBit(0));
            visibleToasts.add(new ToastInstance<>(queued.removeFirst()));
        }
    }

    public <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        for (ToastInstance<?> instance : visibleToasts) {
            if (type.isInstance(instance.toast) && instance.toast.getToken().equals(token)) return type.cast(instance.toast);
        }
        for (Toast toast : queued) {
            if (type.isInstance(toast) && toast.getToken().equals(token)) return type.cast(toast);
        }
        return null;
    }

    private class ToastInstance<T extends Toast> {
        private final T toast;
        private long animationStartTime = -1L;
        private Toast.Visibility visibility = Toast.Visibility.HIDE;

        private ToastInstance(T toast) {
            this.toast = toast;
        }
    }
}
