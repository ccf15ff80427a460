package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.script.Script;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Shared drawing for the script overlays: glyph plaques (shadow, then tinted glyph), progressive
 stroke tracing, concept chips, the palette grid and particles that are themselves glyphs. */
public final class ScriptArt {
    private ScriptArt() {}

    public static final int TILE = 48, TILE_BIG = 80, CHIP = 30;
    public static final int KNOWN = 0xFF5CE0E8, GUESS = 0xFFC2A2F6, BLANK = 0xFFA4ACC8, FLASH = 0xFFFFFFFF;

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("script.unbound.ui." + key, args);
    }

    public static MutableComponent concept(String id) {
        return Component.translatable("script.unbound.concept." + id);
    }

    public static MutableComponent phrase(String id) {
        return Component.translatable("script.unbound.phrase." + id);
    }

    /**
     * Known takes priority over guessed.
     */
    public static int colour(String id) {
        return ClientLexicon.isKnown(id) ? KNOWN : ClientLexicon.guessed(id) ? GUESS : BLANK;
    }

    /** One glyph plaque. While {@code flash} runs from 0 to 1.6 after a fresh discovery, the plaque is
     * ignited (raw white) and cools to the learned colour; a negative value means no flash. */
    public static void tile(GuiGraphicsExtractor g, int x, int y, String glyph, boolean selected,
            boolean hint, float flash, float alpha, float now) {
        tile(g, x, y, glyph, selected, hint, flash, alpha, now, false);
    }

    /** @param big 80px size. */
    public static void tile(GuiGraphicsExtractor g, int x, int y, String glyph, boolean selected,
            boolean hint, float flash, float alpha, float now, boolean big) {
        int size = big ? TILE_BIG : TILE;
        int glyphSize = big ? 64 : 32;
        /* big plaques use the pre-scaled 64px sprite set */
        String route = big ? "64/" : "/";
        Ui.sprite(g, big ? "script/plaque_big" : "script/plaque", x, y, size, size, Ui.alpha(-1, alpha));
        int tint = colour(glyph);
        boolean known = ClientLexicon.isKnown(glyph);
        // The ignition lasts while flash is in [0, 1.6). The tint reaches KNOWN once t * 1.4 hits
        // 1, at flash ≈ 1.14, and the white wash fades over the whole window.
        if (flash >= 0 && flash < 1.6F) {
            float t = flash / 1.6F;
            tint = Ui.mix(FLASH, KNOWN, Mth.clamp(t * 1.4F, 0, 1));
            int band = big ? 5 : 3;
            g.fill(x + band, y + band, x + size - band, y + size - band,
                    Ui.alpha(0xFFE0FFFF, 0.35F * (1 - t) * alpha));
        }
        // A flash of 1.6 or more still earns a halo, but at the steady alpha instead of full
        // strength.
        if (known || flash >= 0) { /* only known or freshly discovered glyphs get a halo */
            // hashCode() % 7 lies in -6..6, which gives each glyph its own phase so halos do not
            // pulse in step.
            float halo = 0.82F + 0.18F * Mth.sin(now * 2.2F + (glyph.hashCode() % 7));
            float a = flash >= 0 && flash < 1.6F ? 1.0F : (Quality.glow() ? halo * 0.85F : 0.55F);
            Ui.sprite(g, "script/halo" + route + glyph, x + 8, y + 8, glyphSize, glyphSize,
                    Ui.alpha(tint, a * alpha));
        }
        // The dark copy sits one pixel down and right and must be drawn before the tinted glyph so
        // it reads as a shadow.
        Ui.sprite(g, "script/glyph" + route + glyph, x + 9, y + 9, glyphSize, glyphSize, Ui.alpha(0xFF04050C, 0.80F * alpha));
        Ui.sprite(g, "script/glyph" + route + glyph, x + 8, y + 8, glyphSize, glyphSize, Ui.alpha(tint, alpha));
        if (selected) {
            /* Selection breathes; a big plaque carries a second frame. */
            frame(g, x - 2, y - 2, size + 4, size + 4, Ui.alpha(Ui.GOLD, alpha * (0.75F + 0.25F * Mth.sin(now * 5))));
            if (big) frame(g, x - 3, y - 3, size + 6, size + 6, Ui.alpha(Ui.GOLD, 0.35F * alpha));
        } else if (hint) {
            frame(g, x - 1, y - 1, size + 2, size + 2, Ui.alpha(KNOWN, 0.6F * alpha));
        }
    }

    /**
     * The top and bottom edges span the full width, and the sides skip the corner pixels, so no
     * pixel is filled twice under a translucent colour.
     */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int colour) {
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        g.fill(x, y + 1, x + 1, y + h - 1, colour);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /** Strokes traced up to {@code progress} (0..1). A stroke still being drawn carries an ember at
     * its tip; single points are drawn as dots. */
    public static void trace(GuiGraphicsExtractor g, int x, int y, String glyph, float progress, int colour) {
        trace(g, x, y, glyph, progress, colour, false);
    }

    /** @param big for an 80px plaque: thicker strokes, doubled scale. */
    public static void trace(GuiGraphicsExtractor g, int x, int y, String glyph, float progress, int colour,
            boolean big) {
        // Nothing is drawn for a glyph with no definition or for zero or negative progress;
        // progress above 1 is clamped to 1 below.
        Script.Glyph def = Script.glyph(glyph);
        if (def == null || progress <= 0) return;
        /* total length first, so the budget splits by length, not by stroke count */
        float total = 0;
        for (float[][] s : def.strokes()) {
            for (int i = 1; i < s.length; i++)
                total += Mth.length(s[i][0] - s[i - 1][0], s[i][1] - s[i - 1][1]);
            total += 0.5F;
        }
        float budget = total * Mth.clamp(progress, 0, 1);
        for (float[][] stroke : def.strokes()) {
            if (budget <= 0) break;
            // A single point, or two identical points, has no length, so it is drawn as a dot and
            // costs only the 0.5 that every stroke pays.
            if (stroke.length == 1 || (stroke.length == 2 && stroke[0][0] == stroke[1][0] && stroke[0][1] == stroke[1][1])) {
                Ui.disc(g, px(x, stroke[0][0], big), px(y, stroke[0][1], big), big ? 3.2F : 2.0F, colour, 1);
                budget -= 0.5F;
                continue;
            }
            for (int i = 1; i < stroke.length && budget > 0; i++) {
                float x0 = stroke[i - 1][0], y0 = stroke[i - 1][1], x1 = stroke[i][0], y1 = stroke[i][1];
                float seg = Mth.length(x1 - x0, y1 - y0);
                // The 0.01 floor keeps a zero-length segment from dividing by zero. The fraction
                // is capped at 1, so a large budget draws the whole segment.
                float frac = Math.min(1, budget / Math.max(0.01F, seg));
                float rx = x0 + (x1 - x0) * frac, ry = y0 + (y1 - y0) * frac;
                Ui.line(g, px(x, x0, big), px(y, y0, big), px(x, rx, big), px(y, ry, big), big ? 4.0F : 2.6F, colour);
                if (frac < 1) /* the ember at the drawing tip, only while mid-stroke */
                    Ui.disc(g, px(x, rx, big), px(y, ry, big), big ? 3.6F : 2.4F, FLASH, 1);
                // The budget can go negative here, which ends this stroke and every later one.
                budget -= seg;
            }
            budget -= 0.5F;
        }
    }

    /**
     * Maps glyph coordinates to pixels inside the plaque, using the same +8 offset as the glyph
     * sprite. Small: v = 0 gives base + 14 and v = 1 gives base + 16. Big: v = 0 gives base + 20
     * and v = 1 gives base + 24.
     */
    private static float px(int base, float v, boolean big) {
        return big ? base + 8 + 10 + v * 4.0F + 2 : base + 8 + 5 + v * 2.0F + 1;
    }

    /** A palette chip for one concept. */
    public static void chip(GuiGraphicsExtractor g, int x, int y, String concept, boolean hover, boolean chosen, float alpha) {
        Ui.sprite(g, chosen ? "script/chip_chosen" : (hover ? "script/chip_hover" : "script/chip"),
                x, y, CHIP, CHIP, Ui.alpha(-1, alpha));
        Script.Concept def = Script.concept(concept);
        if (def != null)
            Ui.sprite(g, def.icon(), x + 3, y + 3, 24, 24, Ui.alpha(-1, alpha));
    }

    /** A chip with a pulsing "unknown" label instead of a concept icon. */
    public static void emptyChip(GuiGraphicsExtractor g, int x, int y, boolean hover, float alpha, float now) {
        Ui.sprite(g, hover ? "script/chip_hover" : "script/chip", x, y, CHIP, CHIP, Ui.alpha(-1, alpha));
        float a = 0.55F + 0.25F * Mth.sin(now * 3);
        Ui.textCentered(g, text("unknown"), x + CHIP / 2, y + 7, Ui.alpha(Ui.TEXT_FAINT, alpha * a), 2);
    }

    /** The palette grid: group tabs over a grid of the concepts in the lexicon. Clicking a chip
     * returns its concept id. */
    public static final class Palette {
        private String group = "all";

        /** Height the palette needs at {@code width}. */
        public int height(int width) {
            // Each chip takes CHIP + 6 except the last, which needs no gap, hence the + 6. Width
            // 138 gives 144 / 36 = 4 columns, matching the wrap in draw. At least one column and
            // one row are always reserved, even when no concept is shown.
            int cols = Math.max(1, (width + 6) / (CHIP + 6));
            return 18 + Math.max(1, (shown().size() + cols - 1) / cols) * (CHIP + 6);
        }
        private final List<Box> chips = new ArrayList<>();
        private final List<String> ids = new ArrayList<>();
        private final List<Box> tabs = new ArrayList<>();
        private final List<String> tabIds = new ArrayList<>();
        private @Nullable String hovered;

        private List<String> shown() {
            List<String> out = new ArrayList<>();
            for (String id : ClientLexicon.concepts()) {
                Script.Concept def = Script.concept(id);
                // Concepts with no definition are never shown, and "all" disables the group
                // filter.
                if (def != null && (group.equals("all") || def.group().equals(group))) out.add(id);
            }
            return out;
        }

        private Set<String> marked = Set.of();

        /** Concepts to wear the small mark during the next draw. */
        public void mark(Collection<String> ids) {
            // Set.copyOf rejects null elements. The marks stay until the next call, not only for
            // one draw.
            this.marked = Set.copyOf(ids);
        }

        public void draw(GuiGraphicsExtractor g, Ui.View view, int x, int y, int width,
                @Nullable String tryForm, boolean interactive, float alpha) {
            // The hit lists are rebuilt on every draw, so click, hovered and spot always refer to
            // the last frame drawn.
            chips.clear();
            ids.clear();
            tabs.clear();
            tabIds.clear();
            hovered = null;
            /* group tabs: only groups holding at least one concept from the lexicon */
            List<String> groups = new ArrayList<>();
            groups.add("all");
            for (String gid : Script.groups()) {
                for (String id : ClientLexicon.concepts()) {
                    Script.Concept def = Script.concept(id);
                    if (def != null && def.group().equals(gid)) {
                        groups.add(gid);
                        break;
                    }
                }
            }
            int tx = x;
            for (String gid : groups) {
                MutableComponent label = Component.translatable("script.unbound.group." + gid);
                int w = Ui.width(label, 1) + 12;
                Box box = new Box(tx, y, w, 14);
                boolean hit = box.contains(view.mouseX(), view.mouseY());
                boolean selected = gid.equals(group);
                if (selected) g.fill(box.x(), box.y() + 12, box.x() + box.w(), box.y() + 13, Ui.alpha(Ui.GOLD, alpha));
                Ui.text(g, label, tx + 6, y + 2, Ui.alpha(selected ? Ui.GOLD : (hit ? Ui.TEXT : Ui.TEXT_DIM), alpha), 1);
                tabs.add(box);
                tabIds.add(gid);
                tx += w + 4;
            }
            /* chips */
            int cy = y + 18, cx = x;
            for (String id : shown()) {
                // A chip that would cross the right edge starts a new row. The first chip of a row
                // is never wrapped, so a width narrower than CHIP still draws one per row.
                if (cx + CHIP > x + width) {
                    cx = x;
                    cy += CHIP + 6;
                }
                Box box = new Box(cx, cy, CHIP, CHIP);
                boolean hover = interactive && box.contains(view.mouseX(), view.mouseY());
                chip(g, cx, cy, id, hover, id.equals(tryForm), alpha * (interactive ? 1 : 0.55F));
                if (marked.contains(id)) /* marked: a small thread under the chip */
                    g.fill(cx + 6, cy + CHIP + 1, cx + CHIP - 6, cy + CHIP + 2, Ui.alpha(Ui.GOLD, 0.8F * alpha));
                if (hover) hovered = id;
                chips.add(box);
                ids.add(id);
                cx += CHIP + 6;
            }
        }

        public void tooltip(GuiGraphicsExtractor g, Ui.View view) {
            if (hovered != null)
                Ui.tooltip(g, view, concept(hovered), Ui.GOLD, List.of(), 200);
        }

        /** Clicking a tab switches the group and returns the empty string; clicking a chip returns its
         * concept id; otherwise null. */
        public @Nullable String click(int mx, int my) {
            // Tabs are tested before chips. The empty string signals a tab switch, and the new
            // group's chips appear only after the next draw.
            for (int i = 0; i < tabs.size(); i++)
                if (tabs.get(i).contains(mx, my)) {
                    group = tabIds.get(i);
                    return "";
                }
            for (int i = 0; i < chips.size(); i++)
                if (chips.get(i).contains(mx, my)) return ids.get(i);
            return null;
        }

        public @Nullable String hovered() {
            return hovered;
        }

        /**
         * The id is not checked. A group with no matching concepts shows an empty grid and no
         * highlighted tab.
         */
        public void group(String id) {
            group = id;
        }

        /** This chip's centre, or null if it was not drawn. */
        public float @Nullable [] spot(String id) {
            // Null when the chip was filtered out or not drawn in the last frame.
            int i = ids.indexOf(id);
            return i < 0 ? null : new float[] {chips.get(i).x() + CHIP / 2f, chips.get(i).y() + CHIP / 2f};
        }
    }

    /** A hit box. */
    public record Box(int x, int y, int w, int h) {
        public boolean contains(int mx, int my) {
            // Half-open bounds, so adjacent boxes never both claim an edge pixel.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /** Particles that are themselves glyphs, scattered in bursts. */
    public static final class Runes {
        private record Rune(String glyph, float x, float y, float vx, float vy, float born, float life, int colour, float spin) {}

        private final List<Rune> runes = new ArrayList<>();
        private final RandomSource random = RandomSource.create();

        /** A localized scatter of symbols at {@code (x, y)}. */
        public void burst(float x, float y, int count, float now) {
            count = Quality.cues(count);
            List<Script.Glyph> pool = new ArrayList<>(Script.glyphs());
            // An empty glyph set produces no runes.
            for (int i = 0; i < count && !pool.isEmpty(); i++) {
                float angle = random.nextFloat() * Mth.TWO_PI;
                float speed = 20 + random.nextFloat() * 60;
                // The -40 added to vy throws every burst upward. About 30% of runes are gold and
                // the rest KNOWN. Spin is in -1..1 per second.
                runes.add(new Rune(pool.get(random.nextInt(pool.size())).id(), x, y, Mth.cos(angle) * speed,
                        Mth.sin(angle) * speed - 40, now, 0.9F + random.nextFloat() * 0.8F,
                        random.nextFloat() < 0.3F ? Ui.GOLD : KNOWN, (random.nextFloat() - 0.5F) * 2));
            }
        }

        /** Ticker. Draws and expires runes. */
        public void draw(GuiGraphicsExtractor g, float now) {
            // Expired runes are removed before drawing, so busy() turns false once the last life
            // ends.
            runes.removeIf(r -> now - r.born() > r.life());
            for (Rune r : runes) {
                float age = now - r.born(), t = age / r.life();
                float x = r.x() + r.vx() * age;
                // The extra term is -12 · age², so after one second a rune has risen a further 12
                // pixels.
                float y = r.y() + r.vy() * age + 30 * age * age * -0.4f; /* drifting upward */
                // Alpha fades in over the first 15% of life, then falls linearly to 0 at its end.
                float a = t < 0.15F ? t / 0.15F : 1 - (t - 0.15F) / 0.85F;
                int size = t < 0.5F ? 16 : 16;
                // The push and pop must stay paired so each rune's translate and rotate affect
                // only that rune.
                g.pose().pushMatrix();
                g.pose().translate(x, y);
                g.pose().rotate(r.spin() * age);
                Ui.sprite(g, "script/glyph/" + r.glyph(), -size / 2, -size / 2, size, size,
                        Ui.alpha(r.colour(), Mth.clamp(a, 0, 1)));
                g.pose().popMatrix();
            }
        }

        public boolean busy() {
            return !runes.isEmpty();
        }
    }
}
