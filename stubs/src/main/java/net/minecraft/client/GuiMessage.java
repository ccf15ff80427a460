// Stand-in for Minecraft's net.minecraft.client.GuiMessage: a chat message as the chat keeps it; here only its lines.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public final class GuiMessage {
    /** One line of a message in the chat, with the gui tick it arrived at. */
    public record Line(int addedTime, Component content) {
    }
}
