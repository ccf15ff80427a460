/*
 * Draws the Lexicon screen each frame and routes clicks, scrolls and keys against what that frame
 * drew. Each frame fades in over the first moments after opening and eases the scroll toward its
 * target. It then draws the glyph grid with its rules and hints in the left column, and in the
 * right column either the study view for the selected glyph or the list of seen phrases. While
 * drawing it refills parallel hit-box and id lists, and mouseClicked and spotOf read those lists,
 * so input always matches the last frame drawn. The selected glyph is the shared state that
 * switches the right column, and clicks, the key handler and select change it.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.network.InscriptionPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.script.Script;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The Lexicon: a sheet of runes and phrases you have met. Choose a glyph to study it, seeing the
 * places it has appeared and applying guesses from the palette, and open phrases from its list.
 */
public class LexiconScreen extends Screen {

    /**
     * Fade-in length in seconds: at 0.175 s the ratio fed to the easing is 0.5, and from 0.35 s on
     * it is clamped to 1.
     */
    private static final float OPEN_SECONDS = 0.35F;

    /**
     * Screen restored by onClose; it may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Construction time in milliseconds, the zero point for the fade and the starfield motion.
     */
    private final long openedAt = Util.getMillis();
    /**
     * init can run more than once for one screen, so this flag keeps the page-turn sound to the
     * first run.
     */
    private boolean sounded;
    private final Starfield stars = new Starfield(9120L, 1000F, 600F, 5F, 1);
    /**
     * One palette is shared by the study view, clicks, the tooltip and spotOf.
     */
    private final ScriptArt.Palette palette = new ScriptArt.Palette();
    /**
     * Rune bursts are spawned in drawGlyphs and drawn near the end of every frame.
     */
    private final ScriptArt.Runes runes = new ScriptArt.Runes();
    /**
     * Null shows the phrase list on the right, and a glyph id shows its study view.
     */
    private @Nullable String selected;
    /**
     * Eased each frame toward scrollTarget. mouseScrolled moves the target and drawGlyphs clamps
     * it to the content height.
     */
    private float scroll;
    private float scrollTarget;
    /** Hit boxes from the last frame, so a click can be matched to what was drawn. */
    private final List<ScriptArt.Box> tiles = new ArrayList<>();
    /**
     * Index n here names the glyph whose box is tiles.get(n).
     */
    private final List<String> tileIds = new ArrayList<>();
    /**
     * Parallel to phraseIds. It is refilled by whichever right-hand view drew this frame, so only
     * its rows are clickable.
     */
    private final List<ScriptArt.Box> phraseRows = new ArrayList<>();
    private final List<String> phraseIds = new ArrayList<>();
    /**
     * Id of the flash whose sound and bursts have already played.
     */
    private String lastFlash = "";

    /** Spacing of the glyph grid, and the distance one scroll step moves. */
    private static final int PITCH = 54;

    public LexiconScreen(final @Nullable Screen parent) {
        // This title is what drawHeader draws large at the top left.
        super(ScriptArt.text("lexicon.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 0.9F, 0.7F);
        }
    }

    /**
     * Left empty because extractRenderState paints its own translucent backdrop.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my, final float pt) {}

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float pt) {
        // Seconds since opening.
        final float now = (Util.getMillis() - this.openedAt) / 1000F;
        final float op = Ui.easeOut(Mth.clamp(now / OPEN_SECONDS, 0F, 1F));
        // Moves 30% of the remaining distance each frame. From 0 toward 54 it goes to 16.2, then
        // 27.54.
        this.scroll = Mth.lerp(0.3F, this.scroll, this.scrollTarget);

        // Painted in screen size before Ui.begin, and reaches 0.94 opacity once the fade
        // completes.
        g.fill(0, 0, this.width, this.height, Ui.alpha(Ui.SPACE, 0.94F * op));
        // Everything below uses this view's size and mouse position, not the raw screen values.
        final Ui.View v = Ui.begin(g, mx, my);
        this.stars.draw(g, 0, 0, v.width(), v.height(), 0F, now * 1.5F, now * 10F, 0.45F * op);
        Ui.layer(g);

        drawHeader(g, v, op);

        final int pad = 24;
        // Half of what is left after three pads, kept between 216 and 324. A 600-wide view gives
        // (600-72)/2 = 264, and a 400-wide view gives 164, raised to 216.
        final int colW = Math.min(324, Math.max(216, (v.width() - pad * 3) / 2));
        // mouseClicked repeats 64 and height minus 30 to limit tile clicks to the grid's clip, so
        // all three must change together.
        final int rowY = 64;
        final int bottom = v.height() - 30;
        drawGlyphs(g, v, pad, rowY, colW, bottom, op, now);
        final int rightX = pad + colW + pad;
        final int rightW = v.width() - rightX - pad;
        // Only one right-hand view runs per frame, and each clears the phrase hit lists itself.
        if (this.selected != null) drawGlyph(g, v, rightX, rowY, rightW, bottom, op, now);
        else drawPhrases(g, v, rightX, rowY, rightW, bottom, op);

        // The runes, the Esc label and the palette tooltip come after a new layer so they sit
        // above the columns.
        Ui.layer(g);
        this.runes.draw(g, Util.getMillis() / 1000F);
        Ui.textCentered(g, Component.literal("Esc"), v.width() - 40, 20, Ui.alpha(Ui.TEXT_FAINT, op), 1);
        this.palette.tooltip(g, v);
        Ui.end(g);
    }

    private void drawHeader(final GuiGraphicsExtractor g, final Ui.View v, final float alpha) {
        Ui.text(g, this.getTitle(), 24, 18, Ui.alpha(Ui.GOLD, alpha), 2);
        // The header line gets three counts: glyphs met, glyphs known, and all glyphs in the
        // script.
        final int met = ClientLexicon.metGlyphs().size();
        Ui.text(g, ScriptArt.text("lexicon.signs", met, ClientLexicon.known().size(), Script.glyphs().size()),
                24, 40, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
        // The rule's right end is 24 + (width - 48) × alpha, so it grows from the left as the
        // screen fades in.
        Ui.line(g, 24, 54, 24 + (v.width() - 48) * alpha, 54, 1F, Ui.alpha(Ui.GOLD, 0.3F * alpha));
    }

    /** The grid of every rune met, and the rules and hints listed beneath it. */
    private void drawGlyphs(final GuiGraphicsExtractor g, final Ui.View v, final int x, final int y, final int width, final int bottom, final float alpha, final float now) {
        // Cleared first so a glyph that is no longer met cannot be clicked through a stale box.
        this.tiles.clear();
        this.tileIds.clear();
        final List<String> glyphs = new ArrayList<>(ClientLexicon.metGlyphs());
        // With no glyph met it returns before the clip is pushed, so the tile lists stay empty and
        // no rules are drawn.
        if (glyphs.isEmpty()) return;
        // Pushed here and popped after the rules and hints, which scroll with the grid.
        Clip.push(g, x - 4, y - 4, x + width + 4, bottom);

        // Tiles per row, never below 1. A width of 264 gives 4.
        final int per = Math.max(1, width / PITCH);
        // The grid's top moves up by the rounded scroll offset.
        final int head = y - Math.round(this.scroll);
        // Absolute seconds, the same time base that draws the runes each frame.
        final float clock = Util.getMillis() / 1000F;

        // The last read phrase that is still flashing, if any.
        String flashed = "";
        // Every read phrase is checked, and the last one whose flash age is in [0, 2) wins.
        for (final String id : ClientLexicon.read())
            if (ClientLexicon.flashAge(id) >= 0F && ClientLexicon.flashAge(id) < 2F) flashed = id;
        final Script.Phrase flashedPhrase = flashed.isEmpty() ? null : Script.phrase(flashed);

        for (int n = 0; n < glyphs.size(); n++) {
            final String glyph = glyphs.get(n);
            // With per = 4, glyph n = 5 falls in column 1, row 1, at (x + 54, head + 54).
            final int sx = x + (n % per) * PITCH;
            final int sy = head + (n / per) * PITCH;
            final ScriptArt.Box box = new ScriptArt.Box(sx, sy, 48, 48);
            // Hover also needs the mouse above the clip's bottom edge, so a tile cut off there
            // does not light up.
            final boolean hover = box.contains(v.mouseX(), v.mouseY()) && v.mouseY() < bottom;
            // Each glyph's trace starts 0.15 s after the one before it in the phrase. At flash age
            // 0.5 the third glyph (index 2) gets 0.2, and glyphs outside the phrase get -1.
            final float trace = flashedPhrase != null && flashedPhrase.glyphs().contains(glyph)
                    ? ClientLexicon.flashAge(flashed) - flashedPhrase.glyphs().indexOf(glyph) * 0.15F : -1F;
            ScriptArt.tile(g, sx, sy, glyph, glyph.equals(this.selected), hover, trace, alpha, now);
            // Drawn while trace is in [0, 0.6). The value passed reaches 1 at 0.45 s and goes past
            // it after that, for example 0.3 gives about 0.667.
            if (trace >= 0F && trace < 0.6F) ScriptArt.trace(g, sx, sy, glyph, trace / 0.45F, 0xFFFFFFFF);

            // A guessed but unconfirmed meaning shows its concept icon in the corner.
            final String meaning = ClientLexicon.meaning(glyph);
            // Only guesses that are not confirmed get the corner icon. A meaning with no concept
            // gives null and draws no icon.
            if (!meaning.isEmpty() && !ClientLexicon.isKnown(glyph)) {
                final Script.Concept concept = Script.concept(meaning);
                if (concept != null)
                    Ui.sprite(g, concept.icon(), sx + 48 - 15, sy + 48 - 15, 16, 16, Ui.alpha(0xFFFFFFFF, alpha));
            }

            this.tiles.add(box);
            this.tileIds.add(glyph);
        }

        // When a new phrase starts flashing, play the read sound once and burst runes from its glyphs.
        if (flashedPhrase != null && !flashed.equals(this.lastFlash)) {
            this.lastFlash = flashed;
            Ui.play(ModSounds.of("act.script.read"), 1.25F, 0.9F);
            for (int n = 0; n < this.tiles.size(); n++)
                if (flashedPhrase.glyphs().contains(this.tileIds.get(n))) {
                    final ScriptArt.Box box = this.tiles.get(n);
                    // Each burst starts at the tile's centre, half of its 48-pixel size.
                    this.runes.burst(box.x() + 24, box.y() + 24, 7, clock);
                }
        }

        // Rows are ceil(count / per). Nine glyphs at 4 per row make 3 rows, so the rules start at
        // head + 162 + 10.
        int below = head + ((glyphs.size() + per - 1) / per) * PITCH + 10;
        Ui.text(g, ScriptArt.text("lexicon.rules"), x, below, Ui.alpha(Ui.GOLD, alpha), 1);
        below += 16;
        boolean any = false;
        for (final Map.Entry<String, List<String>> rule : Script.rules().entrySet()) {
            // A rule is listed only once at least one of its phrases has been read.
            if (rule.getValue().stream().noneMatch(ClientLexicon::isRead)) continue;
            any = true;
            Ui.text(g, Component.translatable("script.unbound.rule." + rule.getKey()), x, below, Ui.alpha(Ui.CYAN, alpha), 1);
            below += 14;
            // Advances by the amount Ui.paragraph returns, plus 6 pixels of spacing.
            below += Ui.paragraph(g, Component.translatable("script.unbound.rule." + rule.getKey() + ".text"), x, below, width, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 6;
        }
        for (final Script.Hint hint : Script.hints()) {
            // A hint with an empty or unregistered rule gives null and is skipped in this list.
            final List<String> rule = hint.rule().isEmpty() ? null : Script.rules().get(hint.rule());
            // A hint stands in for a rule with no read phrase yet, once its progress key is
            // reached.
            if (rule != null && rule.stream().noneMatch(ClientLexicon::isRead)
                    && ClientProgress.get().has(hint.progressKey())) {
                any = true;
                below += Ui.paragraph(g, Component.translatable("script.unbound.hint." + hint.key()), x, below, width, Ui.alpha(0xFF8CC8FF, alpha), 1) + 6;
            }
        }
        // Shown only when no rule and no hint was listed.
        if (!any) below += Ui.paragraph(g, ScriptArt.text("lexicon.rules.none"), x, below, width, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);

        Clip.pop(g);
        // Adding the scroll back gives the content's unscrolled end. With bottom 400, below 450
        // and scroll 30, overflow is 480 - 400 + 10 = 90.
        final float overflow = Math.max(0F, (below + Math.round(this.scroll)) - bottom + 10);
        // This clamp is the only bound on scrollTarget, which stays unbounded after a scroll until
        // the next frame.
        this.scrollTarget = Mth.clamp(this.scrollTarget, 0F, overflow);
    }

    /** The study view for one glyph: its guess, the palette to refine it, and where it appears. */
    private void drawGlyph(final GuiGraphicsExtractor g, final Ui.View v, final int x, final int y, final int width, final int bottom, final float alpha, final float now) {
        final String glyph = this.selected;
        // selected is re-read into a local so the null check covers every use below.
        if (glyph == null) return;
        ScriptArt.tile(g, x, y, glyph, false, false, -1F, alpha, now, true);

        final String meaning = ClientLexicon.meaning(glyph);
        // The meaning chip sits to the right of the 80-pixel large tile, 16 pixels away.
        final int bx = x + 80 + 16;
        final int by = y + 25;
        if (meaning.isEmpty()) ScriptArt.emptyChip(g, bx, by, false, alpha, now);
        else {
            ScriptArt.chip(g, bx, by, meaning, false, ClientLexicon.isKnown(glyph), alpha);
            Ui.text(g, ScriptArt.concept(meaning), bx + 30 + 8, by + 3,
                    Ui.alpha(ClientLexicon.isKnown(glyph) ? Ui.CYAN : 0xFFC2A2F6, alpha), 2);
        }
        // The status line reads known, guess or nothing, in that order of checks.
        Ui.text(g, ScriptArt.text(ClientLexicon.isKnown(glyph) ? "known" : meaning.isEmpty() ? "nothing" : "guess"),
                bx + 30 + 8, by + 23, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);

        int cy = y + 80 + 12;
        Ui.text(g, ScriptArt.text("lexicon.where"), x, cy, Ui.alpha(Ui.GOLD, alpha), 1);
        cy += 16;
        // Cleared here, so only rows for this glyph's phrases are clickable while it is selected.
        this.phraseRows.clear();
        this.phraseIds.clear();
        // Unlike the phrase list, this loop has no stop near the bottom.
        for (final String id : ClientLexicon.seen()) {
            final Script.Phrase phrase = Script.phrase(id);
            if (phrase != null && phrase.glyphs().contains(glyph))
                cy = phraseRow(g, v, x, cy, width, phrase, alpha);
        }

        // Hints tied to this glyph, once their progress has been reached.
        for (final Script.Hint hint : Script.hints()) {
            // The heading is drawn again for each matching hint.
            if (!hint.glyph().equals(glyph) || !ClientProgress.get().has(hint.progressKey())) continue;
            cy += 4;
            Ui.text(g, ScriptArt.text("lexicon.hints"), x, cy, Ui.alpha(Ui.GOLD, alpha), 1);
            cy += 14;
            cy += Ui.paragraph(g, Component.translatable("script.unbound.hint." + hint.key()), x, cy, width, Ui.alpha(Ui.TEXT_DIM, alpha), 1) + 6;
        }

        // A confirmed glyph gets no palette, so no guess can be made for it.
        if (!ClientLexicon.isKnown(glyph)) {
            // Pinned to the bottom unless the content runs lower. With bottom 400 and a palette
            // 120 tall it sits at 280, unless cy + 18 is larger.
            final int py = Math.max(cy + 18, bottom - this.palette.height(width));
            Ui.text(g, ScriptArt.text("palette"), x, py - 14, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
            // Passes the current guess, or null when there is none.
            this.palette.draw(g, v, x, py, width, meaning.isEmpty() ? null : meaning, true, alpha);
        }
    }

    /** The phrase list for when no rune is selected: every phrase seen that fits. */
    private void drawPhrases(final GuiGraphicsExtractor g, final Ui.View v, final int x, final int y, final int width, final int bottom, final float alpha) {
        this.phraseRows.clear();
        this.phraseIds.clear();
        // Counts seen phrases that have been read, for the "read of seen" label.
        final long read = ClientLexicon.seen().stream().filter(ClientLexicon::isRead).count();
        Ui.text(g, ScriptArt.text("lexicon.phrases"), x, y, Ui.alpha(Ui.GOLD, alpha), 2);
        Ui.textRight(g, ScriptArt.text("lexicon.phrases.count", read, ClientLexicon.seen().size()),
                x + width, y + 6, Ui.alpha(Ui.TEXT_DIM, alpha), 1);

        int cy = y + 20 + 8;
        for (final String id : ClientLexicon.seen()) {
            final Script.Phrase phrase = Script.phrase(id);
            // Rows stop once cy reaches 20 above the bottom. Later phrases are skipped, are not
            // clickable and cannot be scrolled to.
            if (phrase == null || cy >= bottom - 20) continue;
            cy = phraseRow(g, v, x, cy, width, phrase, alpha);
        }
        if (ClientLexicon.seen().isEmpty())
            Ui.paragraph(g, ScriptArt.text("lexicon.empty"), x, cy, width, Ui.alpha(Ui.TEXT_DIM, alpha), 1);

        // Prompt to pick a glyph from the grid.
        if (!ClientLexicon.metGlyphs().isEmpty())
            Ui.paragraph(g, ScriptArt.text("lexicon.select"), x, bottom - 12, width, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
    }

    /** One phrase row: its glyphs and place, then its reading or the current guesses. Returns the next row's y. */
    private int phraseRow(final GuiGraphicsExtractor g, final Ui.View v, final int x, final int y, final int width, final Script.Phrase phrase, final float alpha) {
        final boolean read = ClientLexicon.isRead(phrase.id());
        final int h = 36;
        // The hit box reaches 4 pixels past each side and 2 above the row.
        final ScriptArt.Box box = new ScriptArt.Box(x - 4, y - 2, width + 8, h);
        if (box.contains(v.mouseX(), v.mouseY()))
            g.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(), Ui.alpha(0xFF1C2238, 0.8F * alpha));

        int gx = x;
        // Sprites are 16 pixels with a 1-pixel gap. Three glyphs leave gx at x + 51, where the
        // place text starts 8 further on.
        for (final String glyph : phrase.glyphs()) {
            Ui.sprite(g, "script/glyph/" + glyph, gx, y, 16, 16, Ui.alpha(ScriptArt.colour(glyph), alpha));
            gx += 17;
        }
        final World where = Worlds.byId(phrase.world());
        final Component place = Component.translatable("script.unbound.place." + phrase.place());
        // The world's name is prefixed only when the phrase's world id resolves.
        Ui.text(g, where == null ? place.copy() : Texts.world(where).append(" · ").append(place),
                gx + 8, y + 4, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);

        final MutableComponent line;
        // A read phrase shows its reading in guillemets, drawn in gold.
        if (read) line = Component.literal("«").append(ScriptArt.phrase(phrase.id())).append("»");
        else {
            // Unread: the current guess for each glyph, or an ellipsis where there is none.
            final List<String> meanings = new ArrayList<>();
            for (final String glyph : phrase.glyphs()) {
                final String meaning = ClientLexicon.meaning(glyph);
                meanings.add(meaning.isEmpty() ? "…" : ScriptArt.concept(meaning).getString());
            }
            // For example, two guessed glyphs around one unguessed glyph read "A · … · B".
            line = Component.literal(String.join(" · ", meanings));
        }
        Ui.text(g, line, x, y + 20, Ui.alpha(read ? Ui.GOLD : Ui.TEXT_DIM, alpha), 1);
        this.phraseRows.add(box);
        this.phraseIds.add(phrase.id());
        // Each row takes 36 pixels plus a 4-pixel gap, so the next y is y + 40.
        return y + h + 4;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Converted the same way drawing does, so it matches the stored boxes.
        final Ui.View v = Ui.view(event.x(), event.y());
        final int mx = v.mouseX(), my = v.mouseY();
        // Tiles are tested first, so a tile click never reaches the palette or the phrase rows.
        // Clicking the selected tile again clears the selection. Only the part of a tile inside
        // the grid's clip (from 4 above its first row, 64, down to its bottom) can be clicked.
        for (int n = 0; n < this.tiles.size(); n++)
            if (this.tiles.get(n).contains(mx, my) && my >= 64 - 4 && my < v.height() - 30) {
                final String glyph = this.tileIds.get(n);
                this.selected = glyph.equals(this.selected) ? null : glyph;
                Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5F, 0.25F);
                return true;
            }

        if (this.selected != null) {
            // Null means the click missed the palette. An empty string is still consumed but makes
            // no guess.
            final String meaning = this.palette.click(mx, my);
            if (meaning != null) {
                // A glyph that is already known ignores the guess.
                if (!meaning.isEmpty() && !ClientLexicon.isKnown(this.selected)) {
                    ClientLexicon.guess(null, this.selected, meaning);
                    Ui.play(ModSounds.of("act.script.assign"), 1.4F, 0.6F);
                }
                return true;
            }
        }

        for (int n = 0; n < this.phraseRows.size(); n++)
            if (this.phraseRows.get(n).contains(mx, my)) {
                // Opens the phrase by id at BlockPos.ZERO, with this screen as the second
                // argument.
                this.minecraft.gui.setScreen(new InscriptionScreen(
                        new InscriptionPayload(BlockPos.ZERO, this.phraseIds.get(n), false, false), this));
                return true;
            }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double sx, final double sy) {
        // One notch of sy = 1 lowers the target by one grid row of 54 pixels. drawGlyphs clamps it
        // on the next frame.
        this.scrollTarget -= (float) sy * PITCH;
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Key code 41 with a glyph selected only clears the selection. Any other case is passed
        // on.
        if (event.key() == 41 && this.selected != null) {
            this.selected = null;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Restores the parent, which is null when the screen was opened without one.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Where a tutorial tip points: the centre of a glyph tile, or a spot on the palette. */
    public float @Nullable [] spotOf(final String type, final String id) {
        // Glyph spots come from the last frame's tiles, so the result is null until a tile is
        // drawn. Any other type is passed to the palette.
        if (type.equals("glyph")) {
            final int i = this.tileIds.indexOf(id);
            return i < 0 ? null : new float[]{this.tiles.get(i).x() + 24, this.tiles.get(i).y() + 24};
        }
        return this.palette.spot(id);
    }

    public void select(final @Nullable String glyph) {
        // Sets the selection directly, with no sound and no check that the glyph has been met.
        this.selected = glyph;
    }
}
