package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Appends {@link Env#reloader()} to the server's reload listeners, so the environment
 * rules are reloaded together with the other server resources.
 */
@Mixin(value = ReloadableServerResources.class, priority = 100)
public abstract class EnvReloadMixin {

    @ModifyReturnValue(method = "listeners", at = @At("RETURN"))
    private List<PreparableReloadListener> unbound$environment(List<PreparableReloadListener> listeners) {
        // The list is copied first because the returned list may not accept add.
        List<PreparableReloadListener> own = new ArrayList<>(listeners);
        own.add(Env.reloader());
        // The result is unmodifiable, and List.copyOf throws if Env.reloader() returned null.
        return List.copyOf(own);
    }
}
