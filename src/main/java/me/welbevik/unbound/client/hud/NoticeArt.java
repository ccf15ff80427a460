/*
 * Lays out and paints HUD notice plates. pieces() breaks a chat component into word and keycap
 * pieces. shape() wraps those pieces greedily under a maximum width and derives the plate size and
 * an optional counter chip width. plate() then paints the chamfered plate, text, chip, progress
 * bar and light sweep, and calls badge() last. plate() reads lines, height and chip from the
 * Shape, so shape() must be run for the same entry first; every animation compares the caller's
 * now value with the entry's born, bumped and changed marks.
 */
package me.welbevik.unbound.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

final class NoticeArt {

    /**
     * Height of a one-line plate; each further wrapped line adds 12, and the badge centre sits at
     * ROW / 2.
     */
    static final int ROW = 22;
    private static final int BADGE = 11;
    /**
     * Badge radius including the one-pixel outline diamond that badge() draws around it.
     */
    static final int BADGE_OUT = BADGE + 1;
    /**
     * Text starts this far in from the plate's left edge, because the badge is centred on that
     * edge and overlaps it.
     */
    private static final int TEXT_LEFT = 16;
    private static final int PAD_RIGHT = 14;
    /**
     * Height reserved for the progress bar; also sets the 120-pixel minimum width (BAR * 30) of
     * plates that show a bar.
     */
    private static final int BAR = 4;

    /**
     * Size of the stepped corner cut; outline and bevel rows narrow by one pixel per row toward
     * each corner.
     */
    private static final int CUT = 3;
    private static final int OUTLINE = 0xF0060810;
    private static final int BODY = 0xEE0F1324;
    private static final int BEVEL = 0xEE1D2546;
    private static final int BEVEL_SOFT = 0xEE161C36;
    private static final int SHADE = 0xEE090C18;
    private static final int GLYPH = 0xFF0C1022;

    /**
     * Accent colour per kind, used for the top edge, left wash, tick, progress bar and badge ring.
     */
    static int color(Notice.Kind kind) {
        return switch (kind) {
            case HINT -> Ui.CYAN;
            case PROGRESS -> Ui.VIOLET;
            case DONE -> Ui.GOLD;
            case WARN -> 0xFFFFAE3C;
            case DENY -> 0xFFFF6A48;
            case CHANNEL -> 0xFF9CCBFF;
        };
    }

    /**
     * Nine rows of nine characters; plate paints each '#' as one GLYPH-coloured pixel centred on
     * the badge.
     */
    private static String[] glyph(Notice.Kind kind) {
        return switch (kind) {
            case HINT -> new String[]{"...###...", "...###...", ".........", "..####...",
                    "...###...", "...###...", "...###...", "...###...", "..#####.."};
            case PROGRESS -> new String[]{".........", "#...#....", "##..##...", ".##..##..",
                    "..##..##.", ".##..##..", "##..##...", "#...#....", "........."};
            case DONE -> new String[]{".........", ".......##", "......###", ".....###.",
                    "##..###..", "###.##...", ".#####...", "..###....", "...#....."};
            case WARN -> new String[]{"...###...", "...###...", "...###...", "...###...",
                    "....#....", "....#....", ".........", "...###...", "...###..."};
            case DENY -> new String[]{"##.....##", "###...###", ".###.###.", "..#####..",
                    "...###...", "..#####..", ".###.###.", "###...###", "##.....##"};
            case CHANNEL -> new String[]{".......##", ".......##", ".......##", "....##.##",
                    "....##.##", ".##.##.##", ".##.##.##", ".##.##.##", "........."};
        };
    }

    /**
     * One run of text in its style; key marks a keycap drawn through KeyHint instead of as plain
     * text.
     */
    record Piece(String text, Style style, boolean key) {
    }

    /**
     * chip is the counter chip width including margins, or 0 when the entry has no repeat count.
     */
    record Shape(List<List<Piece>> lines, int width, int height, int chip) {
    }

    private NoticeArt() {
    }

    /**
     * Keycap segments, marked by the insertion "keycap", stay whole and a bracketed single
     * character such as "[E]" shrinks to "E". Other text is cut after every space or newline so
     * shape() can break lines between words; for example "go to bed" gives "go ", "to " and "bed".
     */
    static List<Piece> pieces(Component component) {
        Component plain = NoticeHud.plain(component);
        List<Piece> out = new ArrayList<>();
        plain.visit((style, raw) -> {
            // Returning an empty Optional tells visit to continue with the next segment, so empty
            // segments just add no piece.
            if (raw.isEmpty()) {
                return Optional.empty();
            }
            boolean key = "keycap".equals(style.getInsertion());
            String text = raw;
            if (key && text.length() == 3 && text.charAt(0) == '[' && text.charAt(2) == ']') {
                text = text.substring(1, 2);
            }
            if (key) {
                out.add(new Piece(text, style, true));
                return Optional.empty();
            }
            // split into words, each keeping its trailing separator
            int from = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == ' ' || ch == '\n') {
                    // The separator stays on the word before it, and a newline becomes a space, so
                    // source newlines never force a wrap.
                    out.add(new Piece(text.substring(from, i + 1).replace('\n', ' '), style, false));
                    from = i + 1;
                }
            }
            if (from < text.length()) {
                out.add(new Piece(text.substring(from), style, false));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /**
     * A keycap is rebuilt carrying only the keycap insertion, so its original style is dropped; a
     * word keeps its style.
     */
    private static Component component(Piece piece) {
        return piece.key()
                ? Component.literal(piece.text()).withStyle(style -> style.withInsertion("keycap"))
                : Component.literal(piece.text()).withStyle(piece.style());
    }

    static int width(Piece piece) {
        // Keycaps get 2 extra pixels of spacing, which plate matches by drawing them at cx + 1.
        return piece.key() ? KeyHint.width(component(piece)) + 2 : Minecraft.getInstance().font.width(component(piece));
    }

    private static Component counter(int count) {
        return Component.literal("\u00d7" + count);
    }

    static Shape shape(NoticeHud.Entry entry, int max) {
        // The chip is the width of the "×count" text plus 10 pixels, and only appears when count
        // is above 1.
        int chip = entry.count > 1
                ? Minecraft.getInstance().font.width(counter(entry.count)) + 10
                : 0;
        // The wrap width never drops below 60, so a small max can give a plate wider than max;
        // with max 200 and no chip, wrap is 200 - 16 - 14 - 0 - 12 = 158.
        int wrap = Math.max(60, max - TEXT_LEFT - PAD_RIGHT - chip - 12);
        List<List<Piece>> lines = new ArrayList<>();
        List<Piece> line = new ArrayList<>();
        int used = 0;
        int widest = 0;
        for (Piece piece : entry.pieces) {
            int w = width(piece);
            // The used > 0 check lets a piece wider than wrap sit alone on an empty line, so no
            // empty line is emitted.
            if (used > 0 && used + w > wrap) {
                lines.add(line);
                widest = Math.max(widest, used);
                line = new ArrayList<>();
                used = 0;
                // A whitespace-only piece that would begin the new line is dropped, so the line
                // does not start with a gap.
                if (!piece.key() && piece.text().isBlank()) {
                    continue;
                }
            }
            line.add(piece);
            used += w;
        }
        lines.add(line);
        widest = Math.max(widest, used);
        int width = TEXT_LEFT + widest + PAD_RIGHT + chip;
        if (entry.share >= 0) {
            width = Math.max(width, BAR * 30);
        }
        // For example, three lines give 22 + 2 * 12 = 46 pixels, then 50 when a bar is shown.
        int height = ROW + (lines.size() - 1) * 12;
        if (entry.share >= 0) {
            height += BAR;
        }
        return new Shape(lines, width, height, chip);
    }

    /**
     * alpha scales the whole plate's opacity, and in is entrance progress whose second half fades
     * the text in. moving turns on the glow, streak and sweep effects. Each layer is filled over
     * the one before it, so the order of the steps sets what overlaps what.
     */
    static void plate(GuiGraphicsExtractor g, NoticeHud.Entry entry, Shape shape, int x, int y, int width,
                      float alpha, float in, long now, boolean moving) {
        int accent = color(entry.kind);
        int right = x + width;
        int bottom = y + shape.height();

        // Soft shadow strips just below and right of the plate, starting past the corner cut.
        g.fill(x + CUT, bottom, right - 1, bottom + 2, Ui.alpha(0xFF000000, alpha * 0.28f));
        g.fill(right - 1, y + CUT, right + 1, bottom, Ui.alpha(0xFF000000, alpha * 0.20f));

        int o = Ui.alpha(OUTLINE, alpha);
        // Row i of the top and bottom outline is inset by CUT - i on each side, which cuts the
        // corners.
        for (int i = 0; i < CUT; i++) {
            g.fill(x + CUT - i, y + i, right - CUT + i, y + i + 1, o);
            g.fill(x + CUT - i, bottom - 1 - i, right - CUT + i, bottom - i, o);
        }
        g.fill(x, y + CUT, right, bottom - CUT, o);

        int innerTop = y + 1;
        int innerBottom = bottom - 1;
        for (int i = 0; i < 2; i++) {
            g.fill(x + CUT - i, innerTop + i, right - CUT + i, innerTop + i + 1, Ui.alpha(BEVEL, alpha));
            g.fill(x + CUT - i, innerBottom - 1 - i, right - CUT + i, innerBottom - i, Ui.alpha(SHADE, alpha));
        }
        g.fill(x + 1, innerTop + CUT - 1, right - 1, innerBottom - CUT + 1, Ui.alpha(BODY, alpha));
        g.fill(x + 1, innerTop + CUT - 1, right - 1, innerTop + CUT + 1, Ui.alpha(BEVEL_SOFT, alpha));
        g.fill(x + 1, innerBottom - CUT - 1, right - 1, innerBottom - CUT + 1, Ui.alpha(SHADE, alpha));

        g.fill(x + CUT, innerTop, right - CUT, innerTop + 1, Ui.alpha(accent, alpha * 0.95f));
        g.fill(x + CUT, innerTop + 1, right - CUT, innerTop + 2, Ui.alpha(accent, alpha * 0.22f));
        g.fill(x + CUT, innerBottom - 1, right - CUT, innerBottom, Ui.alpha(accent, alpha * 0.50f));

        // fading accent wash along the left edge
        int[] washes = {26, 20, 15, 11, 8, 5, 3};
        int washLeft = x + 1;
        // Seven 6-pixel strips fade from 26% to 3% of the accent; the loop stops early on plates
        // too narrow to hold them all.
        for (int i = 0; i < washes.length && washLeft < right - 2; i++) {
            int washRight = Math.min(right - 2, washLeft + 6);
            g.fill(washLeft, innerTop + 2, washRight, innerBottom - 1, Ui.alpha(accent, alpha * washes[i] / 100f));
            washLeft = washRight;
        }

        int badge = y + ROW / 2;

        // The small cross tick sits where the chip would go, so it only appears without a chip and
        // on plates wider than 50.
        if (shape.chip() == 0 && width > 50) {
            int tick = right - 7;
            g.fill(tick - 1, badge - 2, tick + 2, badge + 3, Ui.alpha(OUTLINE, alpha));
            g.fill(tick - 2, badge - 1, tick + 3, badge + 2, Ui.alpha(OUTLINE, alpha));
            g.fill(tick, badge - 1, tick + 1, badge + 2, Ui.alpha(accent, alpha * 0.85f));
            g.fill(tick - 1, badge, tick + 2, badge + 1, Ui.alpha(accent, alpha * 0.85f));
        }

        // The text stays hidden until in reaches 0.5 and is fully faded in at 1; in = 0.75 gives
        // half of alpha.
        float text = alpha * Mth.clamp((in - 0.5f) / 0.5f, 0f, 1f);
        boolean bar = entry.share >= 0;
        int textY = y + 7;

        if (text > 0.02f) {
            // channel notices type their text in over time
            int shown = entry.kind == Notice.Kind.CHANNEL ? (int) ((now - entry.changed) / 14) : Integer.MAX_VALUE;
            int ty = textY;
            for (List<Piece> row : shape.lines()) {
                int cx = x + TEXT_LEFT;
                for (Piece piece : row) {
                    if (shown <= 0) {
                        break;
                    }
                    Component part = component(piece);
                    if (piece.key()) {
                        KeyHint.draw(g, part, cx + 1, ty, Ui.alpha(accent, text));
                        shown--;
                    } else {
                        String word = piece.text();
                        if (word.length() > shown) {
                            // A word cut short by the reveal is redrawn as a shorter literal in
                            // the same style.
                            part = Component.literal(word.substring(0, shown)).withStyle(piece.style());
                        }
                        shown -= word.length();
                        Ui.text(g, part, cx, ty, Ui.alpha(Ui.TEXT, text), 1);
                    }
                    // The cursor advances by the full laid-out width, so revealed text never
                    // shifts as more appears.
                    cx += width(piece);
                }
                ty += 12;
            }
        }

        if (shape.chip() > 0 && text > 0.02f) {
            Component tag = counter(entry.count);
            // The chip box is the chip width minus 4, with its right edge 6 pixels inside the
            // plate.
            int chipWidth = shape.chip() - 4;
            int chipLeft = right - 6 - chipWidth;
            // flash is 1 at the bump and eases to 0 over 260 units; it scales the chip up to 1.45
            // and lightens its rim toward white.
            float flash = 1f - Ui.easeOut(Mth.clamp((now - entry.bumped) / 260f, 0f, 1f));

            // Drawing relative to the chip centre makes the scale grow about the centre; popMatrix
            // restores the pose for later layers.
            g.pose().pushMatrix();
            float cx = chipLeft + chipWidth / 2f;
            g.pose().translate(cx, badge);
            float bump = 1f + 0.45f * flash;
            g.pose().scale(bump, bump);
            int half = chipWidth / 2;
            g.fill(-half + 1, -6, half - 1, 6, Ui.alpha(OUTLINE, text));
            g.fill(-half, -5, half, 5, Ui.alpha(OUTLINE, text));
            g.fill(-half + 1, -5, half - 1, 5, Ui.alpha(Ui.mix(Ui.GOLD, 0xFFFFFFFF, flash), text * 0.9f));
            g.fill(-half + 2, -4, half - 2, 4, Ui.alpha(0xFF241A08, text));
            Ui.text(g, tag, -Minecraft.getInstance().font.width(tag) / 2, -4, Ui.alpha(Ui.GOLD, text), 1);
            g.pose().popMatrix();
        }

        if (bar) {
            int barLeft = x + TEXT_LEFT;
            int barRightMax = right - PAD_RIGHT - shape.chip();
            int barTop = bottom - 7;
            int span = barRightMax - barLeft;
            // For example, a span of 100 and a shown value of 0.37 fill 37 pixels; values outside
            // 0 to 1 are clamped.
            int filled = barLeft + Math.round(span * Mth.clamp(entry.shown, 0f, 1f));
            g.fill(barLeft - 1, barTop - 1, barRightMax + 1, barTop + BAR - 1, Ui.alpha(OUTLINE, alpha * 0.8f));
            g.fill(barLeft, barTop, barRightMax, barTop + 2, Ui.alpha(accent, alpha * 0.20f));
            if (filled > barLeft) {
                g.fill(barLeft, barTop, filled, barTop + 2, Ui.alpha(accent, alpha));
                g.fill(barLeft, barTop, filled, barTop + 1, Ui.alpha(Ui.mix(accent, 0xFFFFFFFF, 0.35f), alpha));
                // A one-pixel bright head, one pixel taller than the bar on each side, marks the
                // end of the fill.
                g.fill(Math.max(barLeft, filled - 1), barTop - 1, filled, barTop + BAR - 1, Ui.alpha(0xFFFFFFFF, alpha * 0.9f));
                if (moving) {
                    // The streak moves one pixel per 6 units and cycles over the filled length
                    // plus 24, so it enters 12 pixels before the start and leaves 12 after; it is
                    // clipped to the filled part.
                    int streak = barLeft + (int) ((now / 6) % Math.max(1, filled - barLeft + 24)) - 12;
                    int streakLeft = Math.max(barLeft, streak);
                    int streakRight = Math.min(filled - 1, streak + 6);
                    if (streakRight > streakLeft) {
                        g.fill(streakLeft, barTop, streakRight, barTop + 2, Ui.alpha(0xFFFFFFFF, alpha * 0.40f));
                    }
                }
            }
        }

        if (moving) {
            // If the entry has never been bumped, the sweep starts 140 units after birth;
            // otherwise it starts at the last bump, and it lasts 600 units.
            long bumpMark = entry.bumped == entry.born ? entry.born + 140L : entry.bumped;
            float sweep = (now - bumpMark) / 600f;
            if (sweep >= 0 && sweep <= 1) {
                // The head eases from 24 pixels left of the plate to 24 past its right edge; each
                // row shifts 0.6 pixel per row above the bottom to slant the band.
                float head = x - 24 + (width + 48) * Ui.easeInOut(sweep);
                for (int row = innerTop + 1; row < innerBottom; row++) {
                    int ox = Math.round(head + (bottom - row) * 0.6f);
                    int l1 = Math.max(x + CUT - 1, ox);
                    int r1 = Math.min(right - CUT + 1, ox + 10);
                    if (r1 > l1) {
                        g.fill(l1, row, r1, row + 1, Ui.alpha(0xFFFFFFFF, alpha * 0.08f));
                    }
                    int l2 = Math.max(x + CUT - 1, ox + 4);
                    int r2 = Math.min(right - CUT + 1, ox + 6);
                    if (r2 > l2) {
                        g.fill(l2, row, r2, row + 1, Ui.alpha(0xFFFFFFFF, alpha * 0.12f));
                    }
                }
            }
        }

        // The badge is drawn last so it sits on top of the plate's left edge.
        badge(g, entry, x, badge, alpha, now, moving);
    }

    private static void badge(GuiGraphicsExtractor g, NoticeHud.Entry entry, int cx, int cy, float alpha,
                              long now, boolean moving) {
        int ring = color(entry.kind);
        // Age since the later of birth and last bump; bounce falls from 1 to 0 over 320 units and
        // brightens the badge while it lasts.
        long popAge = now - Math.max(entry.born, entry.bumped);
        float bounce = 1f - Ui.easeOut(Mth.clamp(popAge / 320f, 0f, 1f));

        if (moving) {
            // Glow diamonds of radius 15, 14 and 13 get 1/3, 2/3 and all of the glow strength, so
            // the outer ones are fainter.
            for (int pulse = 4; pulse >= 2; pulse--) {
                int glow = Ui.alpha(ring, alpha * (0.07f + 0.12f * bounce) * (5 - pulse) / 3f);
                diamond(g, cx, cy, BADGE + pulse, glow);
            }
            float shock = Mth.clamp(popAge / 520f, 0f, 1f);
            if (shock < 1f) {
                // The shock ring grows from radius 13 to 23 over 520 units while fading to
                // nothing.
                outline(g, cx, cy, BADGE + 2 + Math.round(10 * Ui.easeOut(shock)),
                        Ui.alpha(ring, alpha * 0.6f * (1f - shock)));
            }
        }

        diamond(g, cx, cy, BADGE + 1, Ui.alpha(OUTLINE, alpha));
        diamond(g, cx, cy, BADGE, Ui.alpha(Ui.mix(ring, 0xFFFFFFFF, 0.45f + 0.4f * bounce), alpha));
        int semi = BADGE - 2;
        // Inner diamond of radius 9: rows above the centre are lightened, and the centre row is
        // lightened only by bounce. Rows below are darkened by 0.12 plus 0.02 per row.
        for (int row = -semi; row <= semi; row++) {
            int span = semi - Math.abs(row);
            int argb = row <= 0
                    ? Ui.mix(ring, 0xFFFFFFFF, (row < 0 ? 0.22f : 0f) + 0.3f * bounce)
                    : Ui.mix(ring, 0xFF000000, 0.12f + 0.02f * row);
            g.fill(cx - span, cy + row, cx + span + 1, cy + row + 1, Ui.alpha(argb, alpha));
        }
        // Three stepped highlight pixels run diagonally up the badge's upper-left side.
        for (int i = 0; i < 3; i++) {
            g.fill(cx - semi + 2 + i, cy - 2 - i, cx - semi + 4 + i, cy - 1 - i, Ui.alpha(0xFFFFFFFF, alpha * 0.55f));
        }

        String[] shape = glyph(entry.kind);
        // Column and row 0 map to cx - 4 and cy - 4, so the nine-by-nine glyph is centred on the
        // badge.
        for (int row = 0; row < shape.length; row++) {
            String bits = shape[row];
            for (int col = 0; col < bits.length(); col++) {
                if (bits.charAt(col) == '#') {
                    g.fill(cx - 4 + col, cy - 4 + row, cx - 3 + col, cy - 3 + row, Ui.alpha(GLYPH, alpha));
                }
            }
        }
    }

    /**
     * Filled diamond 2 * radius + 1 pixels tall, each row spanning radius - |row| to either side
     * of cx.
     */
    private static void diamond(GuiGraphicsExtractor g, int cx, int cy, int radius, int argb) {
        for (int row = -radius; row <= radius; row++) {
            int span = radius - Math.abs(row);
            g.fill(cx - span, cy + row, cx + span + 1, cy + row + 1, argb);
        }
    }

    /**
     * Only the two end pixels of each row are drawn, and the tip rows, where span is 0, get a
     * single pixel so it is not drawn twice.
     */
    private static void outline(GuiGraphicsExtractor g, int cx, int cy, int radius, int argb) {
        for (int row = -radius; row <= radius; row++) {
            int span = radius - Math.abs(row);
            g.fill(cx - span, cy + row, cx - span + 1, cy + row + 1, argb);
            if (span > 0) {
                g.fill(cx + span, cy + row, cx + span + 1, cy + row + 1, argb);
            }
        }
    }
}
