/*
 * Connects server players to SuitLayer. Once at the end of each server tick, the suit logic runs.
 * After restoreFrom copies state from the previous player object, the suit is carried over with
 * the same keepEverything flag vanilla was given.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.life.SuitLayer;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class SuitServerPlayerMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickSuit(CallbackInfo ci) {
        SuitLayer.tick((ServerPlayer) (Object) this);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void unbound$keepSuit(ServerPlayer original, boolean keepEverything, CallbackInfo ci) {
        SuitLayer.restore((ServerPlayer) (Object) this, original, keepEverything);
    }
}
