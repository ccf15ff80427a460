/*
 * Hooks the end of the HUD's render-state extraction so the star HUD's elements go into the same
 * graphics extractor after the vanilla ones.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.star.StarHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Draws the star HUD after the vanilla HUD.
@Mixin(Hud.class)
public abstract class StarHudMixin {

    /**
     * Injecting at TAIL rather than HEAD is what layers the star HUD on top of the vanilla
     * elements.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void starGear$draw(GuiGraphicsExtractor graphics, DeltaTracker delta, CallbackInfo info) {
        // Only the graphics extractor is forwarded; the delta tracker is not passed to StarHud.
        StarHud.draw(graphics);
    }
}
