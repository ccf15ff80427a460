// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: keeps the toasts being shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && toast.getToken().equals(token)) return type.cast(toast);
        }
        return null;
    }
}
