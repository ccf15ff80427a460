// Stand-in for Minecraft's net.minecraft.util.StringDecomposer: walks styled text code point by code point.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    public static boolean iterate(String text, Style style, FormattedCharSink sink) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.accept(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Passes section-sign codes on as plain characters, whereas Minecraft's version applies them
     * as style changes.
     */
    public static boolean iterateFormatted(FormattedText text, Style style, FormattedCharSink sink) {
        return text.visit((piece, s) -> iterate(s, piece, sink) ? Optional.empty() : Optional.of(Boolean.FALSE), style).isEmpty();
    }
}
