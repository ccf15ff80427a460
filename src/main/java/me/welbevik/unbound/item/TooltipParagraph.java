package me.welbevik.unbound.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Wraps prose into tooltip lines and marks each line through its style's insertion,
 * so later code can tell which lines belong to a paragraph and which continue it.
 */
public final class TooltipParagraph {
    /**
     * Default wrap width in characters, including any lead.
     */
    public static final int LINE = 42;

    /** Insertion on a paragraph line that is followed by another line. */
    public static final String MORE = "unbound:paragraph+";
    /** Insertion on the last line of a paragraph. */
    public static final String LAST = "unbound:paragraph";

    private TooltipParagraph() {}

    /** Adds already-translated text, wrapped at the default width with no lead. */
    public static void add(String text, Consumer<Component> out, ChatFormatting... style) {
        add(text, "", LINE, out, style);
    }

    public static void add(String text, String lead, int width,
                           Consumer<Component> out, ChatFormatting... style) {
        // The lead takes room from every line. A lead of 2 at width 42 wraps the text at 40.
        List<String> lines = LoreItem.wrap(text.trim(), width - lead.length());
        for (int i = 0; i < lines.size(); i++) {
            // Later lines are indented with spaces as long as the lead, so they line up under the
            // text.
            String indent = i == 0 ? lead : " ".repeat(lead.length());
            // Every line but the last is marked MORE. A one-line paragraph is marked LAST only.
            String mark = i + 1 < lines.size() ? MORE : LAST;
            // The insertion is set after the colours, so it is added to the styled line.
            out.accept(Component.literal(indent + lines.get(i)).withStyle(style)
                    .withStyle(s -> s.withInsertion(mark)));
        }
    }

    public static boolean marked(Style style) {
        String mark = style.getInsertion();
        return MORE.equals(mark) || LAST.equals(mark);
    }

    public static boolean continues(Style style) {
        return MORE.equals(style.getInsertion());
    }
}
