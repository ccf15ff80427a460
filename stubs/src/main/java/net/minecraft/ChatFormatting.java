// Stand-in for the host type net.minecraft.ChatFormatting (skeleton; members come from the callers).
package net.minecraft;

public class ChatFormatting {
}
