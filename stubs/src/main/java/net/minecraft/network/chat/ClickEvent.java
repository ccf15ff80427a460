// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking styled text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record SuggestCommand(String command) implements ClickEvent {
    }
}
