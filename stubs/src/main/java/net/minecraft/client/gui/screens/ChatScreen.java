// Stand-in for the host type net.minecraft.client.gui.screens.ChatScreen (skeleton; members come from the callers).
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
