package me.welbevik.unbound.neoforge.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.client.ModKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// The controls screen flags bindings that share a key. Two bindings where one is a mod key and both sit at their
// defaults are not treated as clashing; any other shared key still is.
@Mixin(KeyBindsList.KeyEntry.class)
public abstract class KeyBindsDefaultsMixin {

    /**
     * require = 0 lets the mixin skip this wrapper when the same() call is not found, instead of
     * failing to load; clashes then show as usual.
     */
    @WrapOperation(
            method = "refreshEntry",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/KeyMapping;same(Lnet/minecraft/client/KeyMapping;)Z")
    )
    private boolean unbound$defaultsApart(final KeyMapping self, final KeyMapping other, final Operation<Boolean> op) {
        // Bindings on different keys never clash, so nothing more to decide.
        if (!op.call(self, other)) return false;

        // A shared key stays a clash unless a mod key is involved and both bindings are at their
        // defaults.
        final boolean ourDefault = ModKeys.ALL.contains(self) || ModKeys.ALL.contains(other);
        return !ourDefault || !self.isDefault() || !other.isDefault();
    }
}
