// Stand-in for Minecraft's net.minecraft.client.gui.Hud: the in-game overlay (bars, boss bars, action-bar message, chat).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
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

    public @Nullable Component getOverlayMessage() {
        return overlayMessageString;
    }
}
