package me.welbevik.unbound.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import me.welbevik.unbound.client.moment.ToastHold;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While ToastHold is holding, visible toasts go back to the front of the queue and nothing new is shown.
@Mixin(ToastManager.class)
public abstract class ToastManagerMixin {

    /**
     * Entries are read through ToastInstanceAccessor, so only the list itself is shadowed.
     */
    @Shadow @Final private List<?> visibleToasts;
    @Shadow @Final private BitSet occupiedSlots;
    @Shadow @Final private Deque<Toast> queued;

    // Moves the visible toasts back into the queue while holding.
    @Inject(method = "update", at = @At("HEAD"))
    private void unbound$holdShown(CallbackInfo info) {
        // There is nothing to requeue when no toast is shown or the hold is off.
        if (visibleToasts.isEmpty() || !ToastHold.holding()) return;

        List<Toast> shown = new ArrayList<>(visibleToasts.size());
        // The cast relies on every entry implementing ToastInstanceAccessor.
        for (ToastInstanceAccessor entry : (List<ToastInstanceAccessor>) visibleToasts) {
            // Keep toasts that have not started animating or are still showing; ones already hiding are dropped.
            if (entry.unbound$animationStart() != -1L && entry.unbound$visibility() != Toast.Visibility.SHOW) continue;

            shown.add(entry.unbound$toast());
        }

        // Requeue at the front, keeping their order.
        for (int index = shown.size() - 1; index >= 0; index--) queued.addFirst(shown.get(index));
        // The list and slots are cleared together, so no slot stays reserved for a toast that was
        // moved back to the queue.
        visibleToasts.clear();
        occupiedSlots.clear();
    }

    // Reports the queue as empty while holding, so nothing is promoted.
    @ModifyExpressionValue(method = "update", at = @At(value = "INVOKE", target = "Ljava/util/Deque;isEmpty()Z"))
    private boolean unbound$holdQueued(boolean empty) {
        // While holding, this reads true even with toasts queued, so update promotes none of them.
        return empty || ToastHold.holding();
    }
}
