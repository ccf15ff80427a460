// Stand-in for Minecraft's net.minecraft.client.StringSplitter: measures text and wraps it into lines at whitespace.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        float width = 0;
        // Every code point is measured in the empty style, section-sign codes included, while
        // Minecraft's splitter reads § formatting codes, switching style and leaving them out of
        // the width.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            width += widthProvider.getWidth(text.codePointAt(i), Style.EMPTY);
        }
        return width;
    }

    public float stringWidth(FormattedText text) {
        float[] width = {0};
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> width[0] += widthProvider.getWidth(cp, style));
            return Optional.empty();
        }, Style.EMPTY);
        return width[0];
    }

    public float stringWidth(FormattedCharSequence text) {
        float[] width = {0};
        text.accept((position, style, codepoint) -> {
            width[0] += widthProvider.getWidth(codepoint, style);
            return true;
        });
        return width[0];
    }

    /** Wraps styled text into lines no wider than maxWidth; a line breaks at its last space or at a newline. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Integer> codepoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((pieceStyle, piece) -> {
            piece.codePoints().forEach(cp -> {
                codepoints.add(cp);
                styles.add(pieceStyle);
            });
            return Optional.empty();
        }, style);
        List<FormattedText> lines = new ArrayList<>();
        for (int[] span : spans(codepoints.stream().mapToInt(Integer::intValue).toArray(), styles, maxWidth)) {
            List<FormattedText> runs = new ArrayList<>();
            StringBuilder run = new StringBuilder();
            Style runStyle = null;
            for (int i = span[0]; i < span[1]; i++) {
                if (runStyle != null && !runStyle.equals(styles.get(i))) {
                    runs.add(FormattedText.of(run.toString(), runStyle));
                    run.setLength(0);
                }
                runStyle = styles.get(i);
                run.appendCodePoint(codepoints.get(i));
            }
            if (runStyle != null) runs.add(FormattedText.of(run.toString(), runStyle));
            lines.add(runs.isEmpty() ? FormattedText.EMPTY : FormattedText.composite(runs));
        }
        return lines;
    }

    /** Wraps a plain string, reporting each line as its start and end char offsets. */
    public void splitLines(String text, int maxWidth, Style style, boolean withNewLines, LinePosConsumer consumer) {
        int[] codepoints = text.codePoints().toArray();
        List<Style> styles = new ArrayList<>();
        for (int i = 0; i < codepoints.length; i++) styles.add(style);
        for (int[] span : spans(codepoints, styles, maxWidth)) {
            int start = text.offsetByCodePoints(0, span[0]);
            int end = text.offsetByCodePoints(0, span[1]);
            if (withNewLines && end < text.length() && text.charAt(end) == '\n') end++;
            consumer.accept(style, start, end);
        }
    }

    private List<int[]> spans(int[] codepoints, List<Style> styles, int maxWidth) {
        List<int[]> spans = new ArrayList<>();
        int start = 0, lastSpace = -1;
        float width = 0;
        for (int i = 0; i < codepoints.length; i++) {
            int cp = codepoints[i];
            if (cp == '\n') {
                spans.add(new int[] {start, i});
                start = i + 1;
                lastSpace = -1;
                width = 0;
                continue;
            }
            width += widthProvider.getWidth(cp, styles.get(i));
            // A space may hang past the edge; the line breaks at the next word that does not fit.
            if (cp != ' ' && width > maxWidth && i > start) {
                int end = lastSpace > start ? lastSpace : i;
                spans.add(new int[] {start, end});
                start = lastSpace > start ? lastSpace + 1 : i;
                lastSpace = -1;
                width = 0;
                for (int j = start; j <= i; j++) width += widthProvider.getWidth(codepoints[j], styles.get(j));
            }
            if (cp == ' ') lastSpace = i;
        }
        spans.add(new int[] {start, codepoints.length});
        return spans;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}
