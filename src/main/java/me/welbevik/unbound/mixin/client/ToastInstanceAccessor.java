package me.welbevik.unbound.mixin.client;

import net.minecraft.client.gui.components.toasts.Toast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes one shown toast entry of the toast manager: the toast, when it began animating, and its visibility. */
@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
public interface ToastInstanceAccessor {

    @Accessor("toast")
    Toast unbound$toast();

    /** -1 until the entry starts animating. */
    @Accessor("animationStartTime")
    long unbound$animationStart();

    @Accessor("visibility")
    Toast.Visibility unbound$visibility();
}
