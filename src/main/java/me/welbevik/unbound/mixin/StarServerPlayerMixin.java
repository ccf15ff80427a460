/*
 * Adds two hooks to server players. At the end of each tick ZeroG.serverTick runs, and at the
 * start of disconnect ZeroG and GlidePerk drop the state they hold for that player.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.gear.perk.GlidePerk;
import me.welbevik.unbound.life.ZeroG;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs zero-g each player tick and drops the gear state when the player leaves. */
@Mixin(ServerPlayer.class)
public abstract class StarServerPlayerMixin {

    @Inject(
            method = "tick",
            at = @At("TAIL"))
    private void starGear$tick(CallbackInfo ci) {
        // Runs after the vanilla player tick, once per tick for each player.
        ZeroG.serverTick((ServerPlayer) (Object) this);
    }

    @Inject(
            method = "disconnect",
            at = @At("HEAD"))
    private void starGear$forget(CallbackInfo ci) {
        // Injected at HEAD, so both systems forget the player before the vanilla disconnect runs.
        ZeroG.forget((ServerPlayer) (Object) this);
        GlidePerk.forget((ServerPlayer) (Object) this);
    }
}
