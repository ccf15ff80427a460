/*
 * Shows one found inscription from a payload: the phrase's glyph tiles with guess chips, a fresco
 * with its native reading and unlocked hints, and a palette of concepts to guess with. Each frame,
 * extractRenderState draws the backdrop, header, fresco, glyph row and palette, and rebuilds the
 * tile and chip boxes that mouseClicked, drawTileTip and spotOf hit-test, so input always works
 * against the layout of the last drawn frame. Animation is timed from wall-clock seconds since
 * construction and from ClientLexicon's flash and wrong ages, with flags keeping one-shot sounds
 * from repeating. Guesses go to ClientLexicon.guess, carrying the payload position only when no
 * parent screen was given.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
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
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** A found inscription: its glyphs, and the tools to guess their meanings. */
public class InscriptionScreen extends Screen {
    /**
     * The opening ease runs over this many seconds; t reaches 1 once seconds / 0.45 hits 1.
     */
    private static final float OPEN_SECONDS = 0.45F;
    private static final int FRESCO_W = 192;
    private static final int FRESCO_H = 112;
    /**
     * Centre-to-centre step between small tiles; with 48 px tiles this leaves a 16 px gap, and
     * PITCH_BIG with 80 px tiles leaves the same gap.
     */
    private static final int PITCH = 64;
    private static final int PITCH_BIG = 96;
    /**
     * Vertical room kept under a tile for its chip, label and the text lines; used both in the
     * large-tile test and in centring the row.
     */
    private static final int BELOW = 158;

    private final InscriptionPayload payload;
    private final Script.@Nullable Phrase phrase;
    private final List<String> glyphs;
    /**
     * Taken at construction, so a later init (for example on resize) does not restart the opening
     * animation.
     */
    private final long openedAt = Util.getMillis();
    /**
     * init can run more than once for the same screen; this flag limits the open sound to the
     * first run.
     */
    private boolean sounded;
    private final Starfield stars = new Starfield(0x1C8EL, 1000F, 600F, 5F, 1);
    private final ScriptArt.Palette palette = new ScriptArt.Palette();
    private final ScriptArt.Runes runes = new ScriptArt.Runes();
    /**
     * Index into glyphs; can be 0 with an empty list, which is why selectedGlyph checks the range.
     */
    private int selected;
    /**
     * One flag per glyph, set the first frame its reveal starts, so each burst and chime fires
     * once per screen.
     */
    private final boolean[] burst;
    /**
     * Holds the wrong age only while it is inside the first 0.2 s of a wrong cue, and -1
     * otherwise, so the wrong sound plays on one frame per cue.
     */
    private float lastWrong = -1F;
    private boolean flashPlayed;
    /** Tile and chip rectangles, valid for the frame just drawn; rebuilt every {@link #extractRenderState}. */
    private final List<ScriptArt.Box> tiles = new ArrayList<>();
    /**
     * Chip boxes, kept index-for-index with tiles.
     */
    private final List<ScriptArt.Box> slots = new ArrayList<>();
    /** Set when another screen opened this one: closing returns to it. */
    private final @Nullable Screen parent;

    public InscriptionScreen(InscriptionPayload payload) {
        this(payload, null);
    }

    public InscriptionScreen(InscriptionPayload payload, @Nullable Screen parent) {
        super(ScriptArt.text("title"));
        this.parent = parent;
        this.payload = payload;
        // Script.phrase may give null; then glyphs stays empty and the screen draws only its
        // backdrop.
        this.phrase = Script.phrase(payload.phrase());
        this.glyphs = phrase == null ? List.of() : phrase.glyphs();
        this.burst = new boolean[glyphs.size()];
        this.selected = firstOpen(0);
        if (phrase != null) palette.mark(phrase.shows());
        // A flash cue more than 2.5 s old at opening counts as already played, so reopening a read
        // phrase does not replay the reading sounds.
        if (ClientLexicon.flashAge(payload.phrase()) > 2.5F) flashPlayed = true;
    }

    /** The id of the phrase this view is reading. */
    public String phraseId() {
        return payload.phrase();
    }

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.script.open"), 0.8F, 0.5F);
        }
    }

    /**
     * Scans glyphs cyclically starting at from and returns the first with an empty meaning; with 4
     * glyphs, from 3 and only index 1 blank, it checks 3, 0, 1 and returns 1. If none is blank it
     * returns from clamped to the last index, and 0 for an empty list.
     */
    private int firstOpen(int from) {
        for (int i = 0; i < glyphs.size(); i++) {
            int index = (from + i) % glyphs.size();
            if (ClientLexicon.meaning(glyphs.get(index)).isEmpty()) return index;
        }
        return Math.min(from, Math.max(0, glyphs.size() - 1));
    }

    private boolean read() {
        return ClientLexicon.isRead(payload.phrase());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float seconds = (Util.getMillis() - openedAt) / 1000F;
        // t eases from 0 to 1 over OPEN_SECONDS; at 0.225 s the ratio fed to the ease is 0.5.
        float t = Ui.easeOut(Mth.clamp(seconds / OPEN_SECONDS, 0F, 1F));
        float fade = 1F;
        if (phrase != null) {
            float cue = ClientLexicon.flashAge(phrase.id());
            // Only a standalone screen dims for a fresh reading: the flash ramps up over 0.3 s,
            // holds until 1.6 s, then falls to 0 by 3 s; at cue 2.3 it is 1 - 0.7 / 1.4 = 0.5, and
            // at its peak the backdrop alpha drops to 40%.
            if (cue >= 0 && cue < 3 && parent == null) {
                float flash = cue < 0.3F ? cue / 0.3F : 1 - Mth.clamp((cue - 1.6F) / 1.4F, 0F, 1F);
                fade = 1 - 0.6F * Ui.easeInOut(flash);
            }
        }
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.9F * t * fade));
        Ui.View view = Ui.begin(g, mouseX, mouseY);
        stars.draw(g, 0, 0, view.width(), view.height(), 0F, seconds * 2F, seconds * 12F, 0.5F * t * fade);
        Ui.layer(g);
        if (phrase == null) {
            // Ui.end still runs to close the Ui.begin above.
            Ui.end(g);
            return;
        }

        // Sound cues for a fresh reading and for a wrong guess.
        float cue = ClientLexicon.flashAge(phrase.id());
        // The reading sounds play once; past the 0-3 s window the cue is forced to -1, which the
        // drawing code treats as no reveal in progress, so tiles, spoken text and notes show in
        // full.
        if (cue >= 0 && cue < 3 && !flashPlayed) {
            flashPlayed = true;
            Ui.play(ModSounds.of("act.script.read"), 1.25F, 0.9F);
            Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.5F, 0.5F);
        } else if (flashPlayed && (cue < 0 || cue >= 3)) {
            cue = -1;
        }
        float wrong = ClientLexicon.wrongAge(phrase.id());
        // lastWrong < 0 means the previous frame was outside the first 0.2 s of a wrong cue, so
        // the sound fires only on entering that window.
        if (wrong >= 0 && wrong < 0.2F && wrong != lastWrong && lastWrong < 0) {
            Ui.play(ModSounds.of("act.script.wrong"), 0.5F, 0.8F);
        }
        lastWrong = wrong >= 0 && wrong < 0.2F ? wrong : -1F;

        drawHeader(g, view, t);

        int gap = 24;
        int top = 64;
        // At t = 0 the fresco starts 20 px left and the glyph row 20 px right, both sliding into
        // place as t reaches 1.
        float enter = (1 - t) * 20F;
        drawFresco(g, view, gap - Math.round(enter), top, t, seconds);

        // The glyphs sit right of the fresco; the large tiles are used only when both width and height allow them.
        int right = gap + FRESCO_W + 30;
        int avail = view.width() - right - gap;
        int paletteW = view.width() - 2 * gap;
        int paletteH = palette.height(paletteW);
        int paletteY = view.height() - 22 - paletteH;
        // At least 1, so the width test never counts a negative gap.
        int count = Math.max(1, glyphs.size());
        // Height left between the heading and the palette.
        int room = paletteY - 24 - top;
        // Example: three glyphs need 3 * 80 + 2 * 16 = 272 px of width, and room must be at least
        // 80 + 158 = 238 px.
        boolean big = count * 80 + (count - 1) * 16 <= avail && room >= 80 + BELOW;
        int size = big ? 80 : 48;
        // Centres the tile block vertically in room; with room 300 and small tiles, (300 - 206) /
        // 2 = 47 px below top.
        int at = top + Math.max(0, (room - (size + BELOW)) / 2);
        drawInscription(g, view, right + Math.round(enter), at, avail, t, seconds, cue, wrong, big);

        Ui.text(g, ScriptArt.text("palette"), gap, paletteY - 16, Ui.alpha(Ui.TEXT_FAINT, t), 1);
        Ui.textRight(g, ScriptArt.text("more"), view.width() - gap, paletteY - 16, Ui.alpha(Ui.TEXT_FAINT, 0.7F * t), 1);
        String selectedGlyph = selectedGlyph();
        // Only an unknown glyph of an unread phrase can take a guess.
        boolean open = selectedGlyph != null && !ClientLexicon.isKnown(selectedGlyph) && !read();
        // The palette gets the selected glyph's current meaning, or null, and whether a guess may
        // be placed.
        palette.draw(g, view, gap, paletteY, paletteW, selectedGlyph == null ? null : ClientLexicon.meaning(selectedGlyph), open, t);
        Ui.layer(g);
        runes.draw(g, Util.getMillis() / 1000F);
        Ui.textCentered(g, ScriptArt.text("keys"), view.width() / 2, view.height() - 14, Ui.alpha(Ui.TEXT_FAINT, 0.8F * t), 1);

        // Tooltips come last so they draw over everything else on the page.
        palette.tooltip(g, view);
        drawTileTip(g, view);
        Ui.end(g);
    }

    private @Nullable String selectedGlyph() {
        return selected >= 0 && selected < glyphs.size() ? glyphs.get(selected) : null;
    }

    // --- The page ---

    private void drawHeader(GuiGraphicsExtractor g, Ui.View view, float t) {
        // Title, world and place line, known-glyph count over all glyphs, and a gold rule whose
        // length grows with t.
        Ui.text(g, getTitle(), 24, 18, Ui.alpha(Ui.GOLD, t), 2);
        World world = phrase == null ? null : Worlds.byId(phrase.world());
        Component place = Component.translatable("script.unbound.place." + (phrase == null ? "gate" : phrase.place()));
        Ui.text(g, world == null ? place.copy() : Texts.world(world).append(" · ").append(place),
            24, 40, Ui.alpha(Ui.TEXT_DIM, t), 1);
        Ui.textRight(g, ScriptArt.text("counts", ClientLexicon.known().size(), Script.glyphs().size()),
            view.width() - 24, 22, Ui.alpha(Ui.TEXT_DIM, t), 1);
        Ui.line(g, 24, 54, 24 + (view.width() - 48) * t, 54, 1F, Ui.alpha(Ui.GOLD, 0.3F * t));
    }

    /** The fresco art, its native reading, and any unlocked hints for the selected glyph. */
    private void drawFresco(GuiGraphicsExtractor g, Ui.View view, int x, int y, float t, float seconds) {
        Ui.sprite(g, "script/fresco/" + payload.phrase(), x, y, FRESCO_W, FRESCO_H, Ui.alpha(0xFFFFFFFF, t));
        int at = y + FRESCO_H + 6;
        Ui.text(g, ScriptArt.text("fresco"), x, at, Ui.alpha(Ui.TEXT_FAINT, t), 1);
        at += 18;

        if (phrase != null && !phrase.nativeSpecies().isEmpty()) {
            Component who = Component.translatable("native.unbound." + phrase.nativeSpecies() + ".people");
            Component what = Component.translatable("script.unbound.phrase." + phrase.id() + ".native");
            // Ui.paragraph's return value advances the cursor, plus 6 px between blocks.
            at += Ui.paragraph(g, ScriptArt.text("native", who, what), x, at, FRESCO_W, Ui.alpha(0xFF8CC8FF, t), 1) + 6;
        }

        // Hints for the selected glyph that the player has unlocked.
        String selectedGlyph = selectedGlyph();
        if (selectedGlyph != null) {
            // Every hint that matches the selected glyph and whose progress key is held is stacked
            // below, in Script.hints order.
            for (Script.Hint hint : Script.hints()) {
                if (hint.glyph().equals(selectedGlyph) && ClientProgress.get().has(hint.progressKey())) {
                    at += Ui.paragraph(g, Component.translatable("script.unbound.hint." + hint.key()),
                        x, at, FRESCO_W, Ui.alpha(Ui.TEXT_DIM, t), 1) + 6;
                }
            }
        }
    }

    private void drawInscription(GuiGraphicsExtractor g, Ui.View view, int x, int y, int avail, float t, float seconds, float cue, float wrong, boolean big) {
        tiles.clear();
        slots.clear();
        int n = glyphs.size();
        int size = big ? 80 : 48;
        int pitch = big ? PITCH_BIG : PITCH;
        // Row width: 3 small glyphs give 3 * 48 + 2 * 16 = 176 px.
        int width = n * size + (n - 1) * (pitch - size);
        // Centred in the available width.
        int start = x + Math.max(0, (avail - width) / 2);
        // A wrong guess shakes the row: a fast sine of 3 px amplitude that falls linearly to 0
        // over 0.45 s.
        float jolt = wrong >= 0 && wrong < 0.45F ? Mth.sin(wrong * 70F) * 3 * (1 - wrong / 0.45F) : 0F;
        float clock = Util.getMillis() / 1000F;

        for (int i = 0; i < n; i++) {
            String glyph = glyphs.get(i);
            int tx = start + i * pitch + Math.round(jolt);
            // Tiles arrive one after another, 0.06 s apart, each easing in over 0.25 s after a 0.1
            // s delay; tile 2 at 0.4 s gives (0.4 - 0.1 - 0.12) / 0.25 = 0.72, times t.
            float arrive = t * Mth.clamp((seconds - 0.1F - i * 0.06F) / 0.25F, 0F, 1F);
            int lift = Math.round((1 - arrive) * 8);
            ScriptArt.Box tile = new ScriptArt.Box(tx, y + lift, size, size);
            tiles.add(tile);
            boolean hovered = tile.contains(view.mouseX(), view.mouseY());
            // Each tile's reveal starts 0.15 s after the previous one; -1 means no reveal is
            // running.
            float reveal = cue < 0 ? -1F : cue - i * 0.15F;
            ScriptArt.tile(g, tile.x(), tile.y(), glyph, i == selected && !read(), hovered, reveal, arrive, seconds, big);
            // For the first 0.6 s of a tile's reveal a tracing overlay draws, its progress
            // reaching 1 at 0.45 s and then fading out over the last 0.15 s.
            if (reveal >= 0 && reveal < 0.6F) {
                ScriptArt.trace(g, tile.x(), tile.y(), glyph, reveal / 0.45F, Ui.alpha(0xFFFFFFFF, 1 - Math.max(0, reveal - 0.45F) / 0.15F), big);
            }
            if (reveal >= 0 && i < burst.length && !burst[i]) {
                burst[i] = true;
                runes.burst(tile.x() + size / 2F, tile.y() + size / 2F, big ? 12 : 9, clock);
                // The chime pitch rises by 0.12 per tile, so a reveal plays as a rising run.
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.9F + i * 0.12F, 0.7F);
            }

            int chipY = y + size + 10;
            // The 30 px chip is centred under its tile.
            ScriptArt.Box chip = new ScriptArt.Box(tx + (size - 30) / 2, chipY, 30, 30);
            slots.add(chip);
            String concept = ClientLexicon.meaning(glyph);
            boolean chipHovered = chip.contains(view.mouseX(), view.mouseY());
            if (concept.isEmpty()) {
                ScriptArt.emptyChip(g, tx + (size - 30) / 2, chipY, chipHovered, arrive, seconds);
            } else {
                boolean known = ClientLexicon.isKnown(glyph);
                ScriptArt.chip(g, tx + (size - 30) / 2, chipY, concept, chipHovered, known, arrive);
                // Known meanings use the normal text colour; a guess shows red for 1.5 s after a
                // wrong cue, and a fixed colour otherwise.
                int ink = known ? Ui.TEXT : wrong >= 0 && wrong < 1.5F ? Ui.RED : 0xFFC2A2F6;
                Ui.textCentered(g, ScriptArt.concept(concept), tx + size / 2, chipY + 30 + 4,
                    Ui.alpha(ink, arrive), 1);
            }
        }

        // A sweep along the line while the phrase reveals itself.
        if (cue >= 0 && cue < 1.2F && Quality.glow()) {
            // The sweep crosses the row over 0.9 s and then fades over the next 0.3 s; it is drawn
            // only when Quality.glow allows.
            float sweep = Mth.clamp(cue / 0.9F, 0F, 1F);
            float settle = 1 - Mth.clamp((cue - 0.9F) / 0.3F, 0F, 1F);
            int lineY = y + size + 4;
            Ui.line(g, start - 8, lineY, start - 8 + (width + 16) * sweep, lineY, 2F, Ui.alpha(0xFFE0FFFF, 0.9F * settle));
            Ui.disc(g, start - 8 + (width + 16) * sweep, lineY, 3F, Ui.alpha(0xFFFFFFFF, settle), 1);
        }

        // Starts below the chip (10 px gap + 30 px chip) and its 22 px label.
        int below = y + size + 10 + 30 + 22;
        if (read()) {
            Component spoken = Component.literal("«").append(ScriptArt.phrase(payload.phrase())).append("»");
            String grey = spoken.getString();
            // The spoken line types out at 45 characters a second from 0.55 s into the cue; at cue
            // 1.0 that is round(0.45 * 45) = 20 characters, and all of it when no reveal runs.
            int shown = cue < 0 ? grey.length() : Mth.clamp(Math.round((cue - 0.55F) * 45F), 0, grey.length());
            Ui.paragraphCentered(g, Component.literal(grey.substring(0, shown)), x + avail / 2, below, avail, Ui.alpha(Ui.GOLD, t), 2);
            // Reserve the room this line takes at its real size: the note that follows must clear a wrapped line.
            int lines = Math.max(1, Ui.paragraphHeight(spoken, avail, 2) / 20);
            int notesY = below + 20 * lines + 6;

            if (cue < 0 || cue > 1.4F) {
                // Notes wait until 1.4 s into a reveal and then fade in over 0.6 s.
                float notesFade = cue < 0 ? 1F : Mth.clamp((cue - 1.4F) / 0.6F, 0F, 1F);
                int notesAt = notesY + Ui.paragraph(g, Component.translatable("script.unbound.phrase." + payload.phrase() + ".note"),
                    x, notesY, avail, Ui.alpha(Ui.TEXT_DIM, t * notesFade), 1) + 8;
                if (payload.sealed()) {
                    Ui.text(g, Component.translatable("message.unbound.script.seal.woke"), x, notesAt, Ui.alpha(Ui.CYAN, t * notesFade), 1);
                    notesAt += 16;
                }
                // Shown only when this screen was not opened from another one.
                if (payload.cache() && parent == null) {
                    Ui.text(g, Component.translatable("message.unbound.script.cache.open"), x, notesAt, Ui.alpha(Ui.GOLD, t * notesFade), 1);
                }
            }
            // A read phrase never shows the guess gloss or the wrong, cache and seal messages.
            return;
        }

        // The guesses so far, with an ellipsis for each blank glyph.
        boolean any = false;
        List<String> parts = new ArrayList<>();
        for (String glyph : glyphs) {
            String concept = ClientLexicon.meaning(glyph);
            // any turns true once one glyph has a guess or known meaning.
            any |= !concept.isEmpty();
            parts.add(concept.isEmpty() ? "…" : ScriptArt.concept(concept).getString());
        }
        Component gloss = any ? ScriptArt.text("gloss", String.join(" · ", parts)) : ScriptArt.text("nothing");
        Ui.textCentered(g, gloss, x + avail / 2, below, Ui.alpha(any ? Ui.TEXT : Ui.TEXT_DIM, t), 1);
        below += 20;
        if (wrong >= 0 && wrong < 3) {
            // The wrong message stays 3 s and fades out over its last 0.6 s.
            float fade = 1 - Mth.clamp((wrong - 2.4F) / 0.6F, 0F, 1F);
            Ui.textCentered(g, ScriptArt.text("wrong"), x + avail / 2, below, Ui.alpha(Ui.RED, t * fade), 1);
        } else if (payload.cache()) {
            // A cache's message takes precedence over the seal's.
            Ui.textCentered(g, Component.translatable("message.unbound.script.cache.silent"), x + avail / 2, below, Ui.alpha(Ui.TEXT_FAINT, t), 1);
        } else if (payload.sealed()) {
            Ui.textCentered(g, Component.translatable("message.unbound.script.seal"), x + avail / 2, below, Ui.alpha(Ui.TEXT_FAINT, t), 1);
        }
    }

    /** Tooltip for the hovered tile; kind and plural notes show only once their rule is open. */
    private void drawTileTip(GuiGraphicsExtractor g, Ui.View view) {
        // tiles were built in glyph order, so index i here is glyph i.
        for (int i = 0; i < tiles.size(); i++) {
            if (!tiles.get(i).contains(view.mouseX(), view.mouseY())) continue;
            String glyph = glyphs.get(i);
            String concept = ClientLexicon.meaning(glyph);
            Component title = concept.isEmpty() ? ScriptArt.text("unknown") : ScriptArt.concept(concept);
            List<Component> lines = new ArrayList<>();
            lines.add(ScriptArt.text(ClientLexicon.isKnown(glyph) ? "known" : concept.isEmpty() ? "tile.blank" : "guess"));
            Script.Glyph meta = Script.glyph(glyph);
            // A glyph's kind maps to the rule that teaches it; an unknown kind or a missing glyph
            // entry adds no kind line.
            String topic = meta == null ? "" : switch (meta.kind()) {
                case "name" -> "names";
                case "action" -> "actions";
                case "being" -> "beings";
                case "number" -> "numbers";
                default -> "";
            };
            if (!topic.isEmpty() && ruleOpen(topic)) lines.add(ScriptArt.text("kind." + meta.kind()));
            // A glyph counts as plural when the same glyph sits directly before or after it.
            boolean plural = (i > 0 && glyphs.get(i - 1).equals(glyph))
                    || (i + 1 < glyphs.size() && glyphs.get(i + 1).equals(glyph));
            if (plural && ruleOpen("plural")) lines.add(ScriptArt.text("kind.plural"));
            // Known glyphs get a cyan title, others gold; the tooltip wraps at 220 px.
            Ui.tooltip(g, view, title, ClientLexicon.isKnown(glyph) ? Ui.CYAN : Ui.GOLD, lines, 220);
        }
    }

    /** Open once a phrase using the rule has been read, or an unlocked hint teaches it. */
    private static boolean ruleOpen(String rule) {
        // Maps a rule to the phrases that use it; null when the rule has no entry.
        List<String> phrases = Script.rules().get(rule);
        if (phrases != null && phrases.stream().anyMatch(ClientLexicon::isRead)) return true;
        for (Script.Hint hint : Script.hints()) {
            if (hint.rule().equals(rule) && ClientProgress.get().has(hint.progressKey())) return true;
        }
        return false;
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Converts the click into the same view space the tiles were drawn in.
        Ui.View view = Ui.view(click.x(), click.y());
        int mx = view.mouseX();
        int my = view.mouseY();
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).contains(mx, my) || (i < slots.size() && slots.get(i).contains(mx, my))) {
                // A click on a tile or its chip clears that glyph's guess for button 3 and selects
                // the glyph for any other button.
                if (click.button() == 3) clear(i); else select(i);
                return true;
            }
        }
        // palette.click gives null on a miss, an empty string for a hit that carries no concept,
        // and otherwise the concept to assign.
        String concept = palette.click(mx, my);
        if (concept != null) {
            if (concept.isEmpty()) Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.2F, 0.5F);
            else assign(concept);
            return true;
        }
        return super.mouseClicked(click, doubleClick);
    }

    private void select(int index) {
        // Reselecting the current glyph is a silent no-op.
        if (index < 0 || index >= glyphs.size() || index == selected) return;
        selected = index;
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.6F, 0.25F);
    }

    private void assign(String concept) {
        String glyph = selectedGlyph();
        // The position goes along only when this screen was not opened from another one.
        if (glyph == null || ClientLexicon.isKnown(glyph) || read()) return;
        ClientLexicon.guess(parent == null ? payload.pos() : null, glyph, concept);
        Ui.play(ModSounds.of("act.script.assign"), 1.4F, 0.6F);
        // Moves to the next blank glyph after this one, wrapping; firstOpen's modulo handles
        // selected + 1 equal to the size.
        selected = firstOpen(selected + 1);
    }

    private void clear(int index) {
        if (index < 0 || index >= glyphs.size()) return;
        String glyph = glyphs.get(index);
        // Only an unconfirmed guess can be cleared, by sending an empty concept; the glyph is
        // selected either way, without the click sound.
        if (!ClientLexicon.isKnown(glyph) && !ClientLexicon.meaning(glyph).isEmpty()) {
            ClientLexicon.guess(parent == null ? payload.pos() : null, glyph, "");
            Ui.play(ModSounds.of("act.script.clear"), 0.9F, 0.4F);
        }
        this.selected = index;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        // Number row 1-9 selects a glyph directly.
        int number = code >= 30 && code <= 38 ? code - 30 : -1;
        if (number >= 0 && number < glyphs.size()) {
            select(number);
            return true;
        }
        // Either of these two codes clears the selected glyph's guess.
        if (code == 42 || code == 76) {
            clear(selected);
            return true;
        }
        if (code == 43 || code == 79) {
            // Math.max keeps the modulo off zero for an empty phrase, where select then rejects
            // the index.
            select((selected + 1) % Math.max(1, glyphs.size()));
            return true;
        }
        if (code == 80) {
            // Adding the size first keeps the operand non-negative: from 0 of 4 glyphs this gives
            // 3.
            select((selected + glyphs.size() - 1) % Math.max(1, glyphs.size()));
            return true;
        }
        return super.keyPressed(key);
    }

    /** Screen-space centre of a tile by index, or of a palette entry. */
    public float @Nullable [] spotOf(String kind, String target) {
        if (kind.equals("tile")) {
            int index = Integer.parseInt(target);
            // Uses the last drawn frame's tiles, so it gives null before the first draw or for an
            // index past the row.
            return index < tiles.size()
                    ? new float[]{tiles.get(index).x() + tiles.get(index).w() / 2F, tiles.get(index).y() + tiles.get(index).h() / 2F}
                    : null;
        }
        return palette.spot(target);
    }

    /** Select a glyph and guess a concept for it. */
    public void choose(int index, String concept) {
        // If select rejects the index, assign still applies the concept to whatever glyph is
        // already selected.
        select(index);
        assign(concept);
    }

    @Override
    public void onClose() {
        // Return to the screen that opened this one.
        if (parent != null) {
            minecraft.gui.setScreen(parent);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
