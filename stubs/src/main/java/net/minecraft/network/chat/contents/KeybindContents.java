// Stand-in for the host type net.minecraft.network.chat.contents.KeybindContents (skeleton; members come from the callers).
package net.minecraft.network.chat.contents;

public class KeybindContents {
}
