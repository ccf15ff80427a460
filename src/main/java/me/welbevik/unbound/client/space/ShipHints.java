package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Layered status lines for the bottom-left — flight subsystems queue their hints here instead of fighting for
 * the screen. Lines wrap instead of overflowing and stack upward from the base.
 */
public final class ShipHints {
    private ShipHints() {
    }

    public static final int LEFT = 26;

    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphicsExtractor graphics, int left, int centerY);
    }

    private record Hint(int order, Component line, int color,
                        @Nullable Icon icon) {
    }

    /**
     * Refilled every frame by callers and emptied by flush, so a hint shows only on frames where
     * it was added.
     */
    private static final List<Hint> HINTS = new ArrayList<>();
    private static int lastRows;
    private static int lastBase = -1;

    /** Queue one wrapping line — lower {@code order} sits lower in the group. */
    public static void add(int order, Component line, int color) {
        HINTS.add(new Hint(order, line, color, null));
    }

    /** Same, with a drawn icon to the left of the wrapped text. */
    public static void add(int order, Component line, int color, Icon icon) {
        HINTS.add(new Hint(order, line, color, icon));
    }

    /** Draws the queue bottom-up so wrapped lines keep their order above the base, then empties it. */
    static void flush(GuiGraphicsExtractor g, Ui.View v) {
        // List.sort is stable, so hints with equal order keep their insertion order. The lowest
        // order is drawn at the base.
        HINTS.sort(Comparator.comparingInt(Hint::order));
        // The wrap width is at least 170. A 1000-wide view gives 1000/2 - 150 = 350.
        int max = Math.max(170, v.width() / 2 - 150);
        // keep the group above the chat
        int base = Math.min(v.height() - 20, HudLayout.chatTop(v, 18, LEFT + max)) - 12;
        lastBase = base;
        int rows = 0;
        for (Hint h : HINTS) {
            int indent = h.icon() != null ? 12 : 0;
            // An empty line is kept as one row rather than split, so it still takes up space.
            List<Component> rows_ = h.line().getString().isEmpty() ? List.of(h.line()) : KeyHint.split(h.line(), max - indent);
            // Multi-row hints start higher so their last row lands on the base.
            int top = base - (rows_.size() - 1) * 12;
            int rw = 0;
            for (int i = 0; i < rows_.size(); i++) {
                KeyHint.draw(g, rows_.get(i), LEFT + indent, top + i * 12, h.color());
                rw = Math.max(rw, KeyHint.width(rows_.get(i)));
            }
            // The icon is centred on the first row.
            if (h.icon() != null) h.icon().draw(g, LEFT, top + 4);
            HudTop.report(new HudTop.Box(
                    "ship hint " + h.order(), LEFT - 8, top - 2, indent + rw + 10, rows_.size() * 12));
            rows += rows_.size();
            // The next hint stacks one 12-pixel row above this one's top.
            base = top - 12;
        }
        lastRows = rows;
        HINTS.clear();
    }

    /** Top of the group drawn last. */
    public static int top(Ui.View v) {
        // Uses the previous flush's base and row count, so it lags one frame. Before any flush it
        // assumes the default base with 6 pixels of margin.
        return (lastBase < 0 ? v.height() - 20 - 12 : lastBase) - 12 * lastRows - 6;
    }

    /**
     * lastBase is kept, so top() keeps using the last measured base.
     */
    static void clear() {
        HINTS.clear();
        lastRows = 0;
    }
}
