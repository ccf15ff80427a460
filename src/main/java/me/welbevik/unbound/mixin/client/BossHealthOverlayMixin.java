/*
 * Lets BossBarHud take boss-bar packets before the vanilla overlay. When it also resets, the
 * overlay drops the HUD's bars.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.gui.BossBarHud;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public abstract class BossHealthOverlayMixin {

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void unbound$ownBossBars(ClientboundBossEventPacket packet, CallbackInfo ci) {
        // When intercept returns true the vanilla update is skipped, so that packet never creates
        // or changes a vanilla bar.
        if (BossBarHud.intercept(packet)) {
            ci.cancel();
        }
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void unbound$forgetBossBars(CallbackInfo ci) {
        // This runs whenever vanilla clears its own bars, so the two lists are emptied together.
        BossBarHud.clear();
    }
}
