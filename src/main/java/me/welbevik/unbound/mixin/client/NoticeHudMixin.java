/*
 * Tells the mod's HUD layout where vanilla's action bar sits and how wide it is, then draws the
 * mod's notices after the vanilla HUD. The slot is captured at the start of extractOverlayMessage.
 * NoticeHud.hud and then HudLayout.end run at the end of extractRenderState.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.hud.NoticeHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class NoticeHudMixin {

    @Shadow private @Nullable Component overlayMessageString;
    @Shadow private int overlayMessageTime;

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"))
    private void unbound$noticeSlot(GuiGraphicsExtractor gui, DeltaTracker deltaTracker, CallbackInfo ci) {
        // A message counts as showing only when it is non-null, unexpired and non-empty. Otherwise
        // the width passed on is 0.
        boolean actionBar = overlayMessageString != null
                && overlayMessageTime > 0
                && !overlayMessageString.getString().isEmpty();
        // m21 is the vertical translation of the current pose, read at the start of
        // extractOverlayMessage.
        NoticeHud.vanillaSlot(gui.pose().m21(), actionBar);
        HudLayout.gameLine(gui.pose().m21(), actionBar
                ? Minecraft.getInstance().font.width(overlayMessageString) : 0);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void unbound$notices(GuiGraphicsExtractor gui, DeltaTracker deltaTracker, CallbackInfo ci) {
        NoticeHud.hud(gui);
        HudLayout.end(gui);
    }
}
