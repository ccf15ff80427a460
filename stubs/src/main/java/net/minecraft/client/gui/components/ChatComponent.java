// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat box and the lines it keeps; it draws nothing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public static final int FULL_WIDTH = 320;

    /** Newest first; a message is one line here (the host wraps long ones). */
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();

    /** The chat box width in GUI pixels for the chat-width option (0 to 1). */
    public static int getWidth(double chatWidth) {
        return (int) Math.floor(chatWidth * FULL_WIDTH);
    }

    public void addMessage(Component message, int addedTime) {
        trimmedMessages.addFirst(new GuiMessage.Line(addedTime, message));
    }

    /** Draws the chat's lines at the gui tick {@code tickCount}; the stand-in draws none. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
    }
}
