/*
 * Hooks the end of ServerPlayer.tick, so each sync sees what that tick changed. Env.sync is always
 * called before Friction.sync.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.entity.Friction;
import me.welbevik.unbound.mc.env.Env;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Syncs the environment rules and the friction to each player after their tick. */
@Mixin(ServerPlayer.class)
public abstract class EnvSyncMixin {

    /**
     * TAIL places the call before the last return of tick, so a tick that returns earlier skips
     * both syncs.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$environment(CallbackInfo info) {
        Env.sync((ServerPlayer)(Object)this);
        Friction.sync((ServerPlayer)(Object)this);
    }
}
