// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat box's size from the options; it draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;

public class ChatComponent {
    public static final int FULL_WIDTH = 320;

    /** The chat box width in GUI pixels for the chat-width option (0 to 1). */
    public static int getWidth(double chatWidth) {
        return (int) Math.floor(chatWidth * FULL_WIDTH);
    }

    /** The chat's height in GUI pixels, before scaling: the open chat's while the chat screen is open, else the closed chat's. */
    public int getHeight() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean open = minecraft.gui.screen() instanceof ChatScreen;
        return (int) Math.floor((open ? minecraft.options.chatHeightFocused() : minecraft.options.chatHeightUnfocused()).get() * 160 + 20);
    }

    public int getWidth() {
        return getWidth(Minecraft.getInstance().options.chatWidth().get());
    }

    public double getScale() {
        return Minecraft.getInstance().options.chatScale().get();
    }

    /** Draws the chat's lines at the gui tick {@code tickCount}; the stand-in draws none. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
    }
}
