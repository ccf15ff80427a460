// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled code points fed to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codepoint, Style style) {
        return sink -> sink.accept(0, style, codepoint);
    }

    static FormattedCharSequence of(FormattedText text) {
        return sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink);
    }
}
