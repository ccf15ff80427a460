package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.item.TooltipParagraph;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Re-wraps tooltips that carry {@linkplain TooltipParagraph paragraphs} when they fit on
 *  neither side of the cursor: each paragraph is joined and broken again at the room left,
 *  other lines are split where they are too wide. */
public final class TooltipFlow {
    /** The narrowest room still worth wrapping into; below it the tooltip is left as it is. */
    private static final int NARROWEST = 80;

    private TooltipFlow() {}

    /** The tooltip lines fitted to the room beside the cursor at {@code x}, or the lines
     *  unchanged when they carry no paragraph, already fit, or the room is too narrow. */
    public static List<Component> fit(Font font, List<Component> lines, int x, int screenWidth) {
        if (lines.isEmpty() || !hasParagraph(lines)) {
            return lines;
        }
        int widest = 0;
        for (Component line : lines) {
            widest = Math.max(widest, font.width(line));
        }
        // Fits to the right of the cursor or, flipped, to its left.
        if (x + 12 + widest + 4 <= screenWidth || x - 16 - widest >= 4) {
            return lines;
        }
        // The room is measured on the side the tooltip will take. In the right half it is x - 20.
        // Otherwise it is screenWidth - 16 - x, so x 100 on a 400-wide screen gives 284.
        int right = x > screenWidth / 2 ? x - 12 - 8 : screenWidth - 16 - x;
        if (right < NARROWEST) {
            return lines;
        }

        List<Component> out = new ArrayList<>(lines.size() + 4);
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            if (!paragraphLine(line)) {
                if (font.width(line) > right) {
                    split(font, line, right, out);
                } else {
                    out.add(line);
                }
                continue;
            }
            // Collect the lines of this paragraph.
            int end = i;
            // A paragraph runs on while each line's style says it continues and the next line is a
            // plain paragraph line.
            while (end + 1 < lines.size() && TooltipParagraph.continues(lines.get(end).getStyle())
                    && paragraphLine(lines.get(end + 1))) {
                end++;
            }
            List<Component> paragraph = lines.subList(i, end + 1);
            // A paragraph that already fits keeps its own line breaks.
            if (wider(font, paragraph, right)) {
                reflow(font, paragraph, right, out);
            } else {
                out.addAll(paragraph);
            }
            // This skips the lines just consumed; the loop's i++ then moves past the paragraph.
            i = end;
        }
        return out;
    }

    private static boolean hasParagraph(List<Component> lines) {
        for (Component line : lines) {
            if (TooltipParagraph.marked(line.getStyle())) {
                return true;
            }
        }
        return false;
    }

    /** A marked line without siblings, i.e. a plain line of a paragraph. */
    private static boolean paragraphLine(Component line) {
        // Lines with siblings are never joined into a paragraph; they are only split when too
        // wide.
        return TooltipParagraph.marked(line.getStyle()) && line.getSiblings().isEmpty();
    }

    private static boolean wider(Font font, List<Component> lines, int width) {
        for (Component line : lines) {
            if (font.width(line) > width) {
                return true;
            }
        }
        return false;
    }

    private static void split(Font font, Component line, int width, List<Component> out) {
        // Each wrapped piece is rebuilt from its styled runs, so inline styles survive the split.
        for (FormattedText packet : font.getSplitter().splitLines(line, width, Style.EMPTY)) {
            MutableComponent part = Component.empty();
            packet.visit((style, text) -> {
                part.append(Component.literal(text).setStyle(style));
                return Optional.empty();
            }, Style.EMPTY);
            out.add(part);
        }
    }

    /** Joins a paragraph's lines with single spaces and breaks it again at {@code right},
     *  in the first line's style. The first line keeps its leading whitespace; later lines
     *  take the indentation of the paragraph's second line. */
    private static void reflow(Font font, List<Component> paragraph, int right, List<Component> out) {
        Style style = paragraph.getFirst().getStyle();
        // Lines are joined with one space, so trailing and leading spaces of the pieces are
        // dropped.
        StringBuilder text = new StringBuilder(paragraph.getFirst().getString().stripTrailing());
        String indent = "";
        for (int i = 1; i < paragraph.size(); i++) {
            String line = paragraph.get(i).getString();
            if (i == 1) {
                // The continuation indent is taken from the second line only.
                indent = line.substring(0, line.length() - line.stripLeading().length());
            }
            text.append(' ').append(line.strip());
        }

        int lead = text.length() - text.toString().stripLeading().length();
        String prefix = text.substring(0, lead);

        StringBuilder line = new StringBuilder(prefix);
        boolean first = true;
        // Only the whole paragraph being blank yields an empty word here, and then no line is
        // added.
        for (String word : text.substring(lead).split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            String with = first ? line + word : line + " " + word;
            // The first word is always taken, even when wider than right, so an overlong word
            // overflows rather than producing an empty line.
            if (first || font.width(Component.literal(with).setStyle(style)) <= right) {
                line.setLength(0);
                line.append(with);
            } else {
                out.add(Component.literal(line.toString()).setStyle(style));
                line.setLength(0);
                line.append(indent).append(word);
            }
            first = false;
        }
        if (!first) {
            out.add(Component.literal(line.toString()).setStyle(style));
        }
    }
}
