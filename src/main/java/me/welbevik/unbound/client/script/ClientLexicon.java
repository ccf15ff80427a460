package me.welbevik.unbound.client.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.network.GlyphGuessPayload;
import me.welbevik.unbound.network.LexiconPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.script.Script;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Client-side mirror of the player's lexicon: phrases seen and read, glyphs known, and the
 * player's own guesses. {@link #revision()} increases on every change.
 */
public final class ClientLexicon {
    private ClientLexicon() {}

    private static final Set<String> SEEN = new LinkedHashSet<>();
    private static final Map<String, String> GUESSES = new LinkedHashMap<>();
    private static final Set<String> KNOWN = new LinkedHashSet<>();
    private static final Set<String> READ = new LinkedHashSet<>();

    private static int revision;
    private static String flash = "";
    private static long flashAt;
    private static String wrong = "";
    private static long wrongAt;

    public static void apply(LexiconPayload payload) {
        if (payload.full()) {
            SEEN.clear();
            GUESSES.clear();
            KNOWN.clear();
            READ.clear();
        }
        SEEN.addAll(payload.seen());
        for (String entry : payload.guesses()) {
            int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            String glyph = entry.substring(0, eq);
            String meaning = entry.substring(eq + 1);
            if (meaning.isEmpty()) GUESSES.remove(glyph);
            else GUESSES.put(glyph, meaning);
        }
        for (String glyph : payload.known()) {
            KNOWN.add(glyph);
            GUESSES.remove(glyph); // a known glyph drops any guess for it
        }
        READ.addAll(payload.read());
        if (!payload.flash().isEmpty()) {
            flash = payload.flash();
            flashAt = Util.getMillis();
        }
        if (!payload.wrong().isEmpty()) {
            wrong = payload.wrong();
            wrongAt = Util.getMillis();
        }
        revision++;
    }

    /**
     * Sets or clears (empty meaning) a guess locally and sends it to the server
     * ({@link GlyphGuessPayload}). Known glyphs are left untouched.
     */
    public static void guess(@Nullable BlockPos context, String glyph, String meaning) {
        if (KNOWN.contains(glyph)) return;
        if (meaning.isEmpty()) GUESSES.remove(glyph);
        else GUESSES.put(glyph, meaning);
        revision++;
        Services.NETWORK.sendToServer(new GlyphGuessPayload(Optional.ofNullable(context), glyph, meaning));
    }

    public static int revision() {
        return revision;
    }

    public static Set<String> seen() {
        return Collections.unmodifiableSet(SEEN);
    }

    public static Set<String> read() {
        return Collections.unmodifiableSet(READ);
    }

    public static Set<String> known() {
        return Collections.unmodifiableSet(KNOWN);
    }

    public static boolean isKnown(String glyph) {
        return KNOWN.contains(glyph);
    }

    public static boolean isRead(String phrase) {
        return READ.contains(phrase);
    }

    /** A glyph's meaning: the true concept if known, the player's guess if only guessed, "" otherwise. */
    public static String meaning(String glyph) {
        if (KNOWN.contains(glyph)) {
            Script.Glyph g = Script.glyph(glyph);
            return g == null ? "" : g.concept();
        }
        return GUESSES.getOrDefault(glyph, "");
    }

    public static boolean guessed(String glyph) {
        return !KNOWN.contains(glyph) && GUESSES.containsKey(glyph);
    }

    /** The distinct glyphs of all seen phrases, in first-encounter order. */
    public static Set<String> metGlyphs() {
        Set<String> met = new LinkedHashSet<>();
        for (String phraseId : SEEN) {
            Script.Phrase phrase = Script.phrase(phraseId);
            if (phrase != null) met.addAll(phrase.glyphs());
        }
        return met;
    }

    /** Concepts available for the client's current progress and seen phrases. */
    public static Set<String> concepts() {
        return Script.concepts(ClientProgress.get(), SEEN);
    }

    // ---- feedback -----------------------------------------------------------

    /** Seconds since the phrase was last read correctly, or negative if it isn't the latest. */
    public static float flashAge(String phraseId) {
        if (!phraseId.equals(flash)) return -1f;
        return (Util.getMillis() - flashAt) / 1000f;
    }

    /**
     * Seconds since a glyph of the most recently read phrase was activated, delayed by 0.18 s per
     * glyph position so the flash travels through the phrase; negative if the glyph isn't in it.
     */
    public static float glyphFlash(String glyph) {
        if (flash.isEmpty()) return -1f;
        Script.Phrase phrase = Script.phrase(flash);
        if (phrase == null) return -1f;
        int position = phrase.glyphs().indexOf(glyph);
        if (position < 0) return -1f;
        return (Util.getMillis() - flashAt) / 1000f - position * 0.18f;
    }

    /** Seconds since the phrase was last read wrong, or negative if it isn't the latest. */
    public static float wrongAge(String phraseId) {
        if (!phraseId.equals(wrong)) return -1f;
        return (Util.getMillis() - wrongAt) / 1000f;
    }

    /** Drops everything. */
    public static void clear() {
        SEEN.clear();
        GUESSES.clear();
        KNOWN.clear();
        READ.clear();
        flash = "";
        wrong = "";
        revision++;
    }
}
