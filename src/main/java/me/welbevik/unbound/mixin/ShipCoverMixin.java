/*
 * Before a server player takes damage, HullCover.takes decides whether the ship absorbs the hit.
 * When it returns true, the vanilla hurt method is skipped entirely and reports false.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.ship.HullCover;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the ship's hull take damage meant for a player. */
@Mixin(ServerPlayer.class)
public abstract class ShipCoverMixin {

    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true)
    private void unbound$hullCover(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (HullCover.takes((ServerPlayer) (Object) this, level, source, amount)) {
            // Returning false tells callers the player was not hurt. The vanilla damage handling
            // for this hit never runs.
            cir.setReturnValue(false);
        }
    }
}
