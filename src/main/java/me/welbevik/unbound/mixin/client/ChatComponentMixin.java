package me.welbevik.unbound.mixin.client;

import java.util.List;

import me.welbevik.unbound.client.gui.StatusBars;
import me.welbevik.unbound.client.hud.HudLayout;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lifts the chat above the status bars that reach under it, and tells the HUD layout where it stands. */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    @Shadow @Final private List<GuiMessage.Line> trimmedMessages;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void unbound$lift(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused,
                              CallbackInfo ci) {
        int lift = StatusBars.chatLift(graphics.guiHeight());
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, -lift);
        Options options = Minecraft.getInstance().options;
        double scale = options.chatScale().get();
        // The lowest line sits 40 above the gui's bottom, as chatLift reckons; a closed chat shows only the lines
        // of the last ten seconds (200 ticks), so with none it reports an empty box.
        long shown = trimmedMessages.stream().filter(line -> focused || tickCount - line.addedTime() < 200).count();
        int bottom = graphics.guiHeight() - 40 - lift;
        HudLayout.chat(0, bottom - (int) Math.ceil(shown * 9 * scale * (options.chatLineSpacing().get() + 1)),
                (int) Math.ceil(ChatComponent.getWidth(options.chatWidth().get()) + 12 * scale), bottom, focused);
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void unbound$lifted(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused,
                                CallbackInfo ci) {
        graphics.pose().popMatrix();
    }
}
