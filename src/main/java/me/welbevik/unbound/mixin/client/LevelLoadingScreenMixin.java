/*
 * Replaces the loading screen with one of the mod's covers while any of them is in play. The
 * render hook checks five sources in a fixed priority, and only the first active one draws before
 * vanilla is cancelled. The background hook cancels under the same five conditions, so no vanilla
 * backdrop shows beneath a cover.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.flight.SpaceScene;
import me.welbevik.unbound.client.space.ShipShutter;
import me.welbevik.unbound.client.space.far.DiveFx;
import me.welbevik.unbound.client.space.far.StitchFx;
import me.welbevik.unbound.client.space.stellar.StellarHud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
public abstract class LevelLoadingScreenMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void unbound$showSpace(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick,
                                   CallbackInfo ci) {
        // The order sets priority: if SpaceScene and ShipShutter are both active, only SpaceScene
        // draws.
        if (SpaceScene.active()) {
            SpaceScene.draw(gui);
            ci.cancel();
        } else if (StellarHud.covering()) {
            StellarHud.cover(gui);
            ci.cancel();
        } else if (StitchFx.covering()) {
            StitchFx.cover(gui);
            ci.cancel();
        } else if (DiveFx.covering()) {
            DiveFx.cover(gui);
            ci.cancel();
        } else if (ShipShutter.active()) {
            ShipShutter.cover(gui);
            ci.cancel();
        }
    }

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void unbound$hideBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick,
                                        CallbackInfo ci) {
        // This must list the same conditions as the chain above. A cover missing here would be
        // drawn over the vanilla background.
        if (SpaceScene.active() || ShipShutter.active() || StellarHud.covering()
                || StitchFx.covering() || DiveFx.covering()) ci.cancel();
    }
}
