// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat box.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public static final int FULL_WIDTH = 320;

    /** The chat box width in GUI pixels for the chat-width option (0 to 1). */
    public static int getWidth(double chatWidth) {
        return (int) Math.floor(chatWidth * FULL_WIDTH);
    }
}
