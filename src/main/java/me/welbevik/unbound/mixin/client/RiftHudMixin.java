/*
 * Draws three effects at the start of Hud.extractRenderState, before vanilla's HUD elements, in
 * the order KnotDark, TideWave, BlindFx.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.rift.KnotDark;
import me.welbevik.unbound.client.rift.TideWave;
import me.welbevik.unbound.client.space.BlindFx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class RiftHudMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void riftEnd$drawDark(GuiGraphicsExtractor gui, DeltaTracker deltaTracker, CallbackInfo ci) {
        // A stratum is advanced only after an effect reports that it drew. Idle effects add none,
        // and each drawn effect is kept apart from what follows.
        if (KnotDark.draw(gui)) gui.nextStratum();
        if (TideWave.draw(gui)) gui.nextStratum();
        if (BlindFx.draw(gui)) gui.nextStratum();
    }
}
