// Stand-in for Minecraft's net.minecraft.ChatFormatting: the legacy text colours and formats.
package net.minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Covers only some of Minecraft's colours and formats; the game's enum also has BLACK, DARK_RED,
 * STRIKETHROUGH, RESET and more.
 */
public enum ChatFormatting {
    DARK_AQUA("dark_aqua", 0x00AAAA),
    DARK_PURPLE("dark_purple", 0xAA00AA),
    GOLD("gold", 0xFFAA00),
    GRAY("gray", 0xAAAAAA),
    DARK_GRAY("dark_gray", 0x555555),
    BLUE("blue", 0x5555FF),
    GREEN("green", 0x55FF55),
    AQUA("aqua", 0x55FFFF),
    RED("red", 0xFF5555),
    LIGHT_PURPLE("light_purple", 0xFF55FF),
    YELLOW("yellow", 0xFFFF55),
    WHITE("white", 0xFFFFFF),
    BOLD("bold", null),
    UNDERLINE("underline", null),
    ITALIC("italic", null);

    private final String name;
    private final @Nullable Integer color;

    ChatFormatting(String name, @Nullable Integer color) {
        this.name = name;
        this.color = color;
    }

    public @Nullable Integer getColor() {
        return color;
    }
}
