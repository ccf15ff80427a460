// Stand-in for Minecraft's net.minecraft.client.gui.Hud: the in-game overlay (bars, boss bars, action-bar message, chat).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import org.jspecify.annotations.Nullable;

public class Hud {
    private final Minecraft minecraft;
    /** Rows taken so far this frame by status bars stacked on the left and right of the hotbar. */
    public int leftHeight;
    public int rightHeight;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private @Nullable Component overlayMessageString;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Hidden while the player has turned the GUI off (F1). */
    public boolean isHidden() {
        return minecraft.options != null && minecraft.options.hideGui;
    }

    /// The HUD of a frame, bottom to top: crosshair, hotbar and bars, effects, boss bars, the action-bar message; then
    /// the layers mods placed among them on NeoForge and the elements they attached on Fabric, whose status rows start
    /// above the hotbar anew each frame.
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        leftHeight = rightHeight = 39;
        if (!isHidden()) {
            extractCrosshair(graphics, deltaTracker);
            extractHotbarAndDecorations(graphics, deltaTracker);
            extractEffects(graphics, deltaTracker);
            extractBossOverlay(graphics, deltaTracker);
            extractOverlayMessage(graphics, deltaTracker);
        }
        GuiLayerManager.render(graphics, deltaTracker);
        HudElementRegistry.render(graphics, deltaTracker);
    }

    // Each layer draws nothing in the stand-in.

    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractHotbarAndDecorations(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractBossOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    public ChatComponent getChat() {
        return chat;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
    }
}
