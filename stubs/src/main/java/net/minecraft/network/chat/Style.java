// Stand-in for the host type net.minecraft.network.chat.Style (skeleton; members come from the callers).
package net.minecraft.network.chat;

public class Style {
}
