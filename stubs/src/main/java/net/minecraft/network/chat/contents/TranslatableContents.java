// Stand-in for the host type net.minecraft.network.chat.contents.TranslatableContents (skeleton; members come from the callers).
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
