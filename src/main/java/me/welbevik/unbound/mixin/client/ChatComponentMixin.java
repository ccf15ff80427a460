/*
 * Moves the chat up by the lift that StatusBars.chatLift gives for the current gui height, and
 * reports the moved chat's box to HudLayout. The HEAD hook pushes a translated pose and the RETURN
 * hook pops it, so the two must stay paired or every later HUD element would inherit the shift.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.client.hud.HudLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lifts the chat above the status bars that reach under it, and tells the HUD layout where it stands. */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void unbound$lift(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused,
                              CallbackInfo ci) {
        int lift = StatusBars.chatLift(graphics.guiHeight());
        graphics.pose().pushMatrix();
        // Negative y moves drawing up the screen.
        graphics.pose().translate(0, -lift);
        // The chat's bottom sits 40 above the gui's bottom, as chatLift reckons.
        ChatComponent chat = (ChatComponent) (Object) this;
        // For example, gui height 240 and lift 10 give bottom 190; a chat 90 high at scale 1 then
        // spans 100 to 190.
        int bottom = graphics.guiHeight() - 40 - lift;
        HudLayout.chat(0, bottom - (int) Math.ceil(chat.getHeight() * chat.getScale()),
                (int) Math.ceil(chat.getWidth() * chat.getScale()), bottom, focused);
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void unbound$lifted(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused,
                                CallbackInfo ci) {
        // Undoes the pushMatrix from the HEAD hook.
        graphics.pose().popMatrix();
    }
}
