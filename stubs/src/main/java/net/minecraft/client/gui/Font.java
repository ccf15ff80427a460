// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and wraps text with a fixed advance per character.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    /**
     * Every codepoint advances 6 GUI pixels here, whereas the game's Font takes each glyph's own
     * advance from the loaded font, so widths and line breaks differ from the game's.
     */
    private final StringSplitter splitter = new StringSplitter((codepoint, style) -> CHAR_WIDTH);

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return Language.getInstance().getVisualOrder(splitter.splitLines(text, maxWidth, Style.EMPTY));
    }

    /** Lays the text out at (x, y); only its bounds are kept. */
    public PreparedText prepareText(String text, float x, float y, int color, boolean shadow, int backgroundColor) {
        return new PreparedText(new ScreenRectangle((int) x, (int) y, width(text), lineHeight));
    }

    public record PreparedText(ScreenRectangle bounds) {
    }
}
