package me.welbevik.unbound.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import me.welbevik.unbound.network.GlyphGuessPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;

import org.junit.jupiter.api.Test;

/** Runs on the two-glyph script in src/test/resources/assets/unbound/script.json. */
class ScribeTest {

    /**
     * J32: the lexicon screen sends one GlyphGuess per glyph; once every glyph of a seen phrase has the right
     * meaning the phrase is read, its glyphs become known and its progress is granted.
     */
    @Test
    void j32_guessingEveryGlyphReadsThePhrase() {
        ServerBench bench = new ServerBench();
        Lexicon lexicon = ((LexiconHolder) bench.player).unbound$lexicon();
        lexicon.see("dawn");

        bench.send(new GlyphGuessPayload(Optional.empty(), "sun", "light"));
        assertEquals("light", lexicon.meaning("sun"));
        assertFalse(lexicon.isRead("dawn"), "one glyph still has no meaning");

        bench.send(new GlyphGuessPayload(Optional.empty(), "eye", "seeing"));
        assertTrue(lexicon.isRead("dawn"));
        assertTrue(lexicon.known().contains("eye"));
        assertTrue(ProgressManager.of(bench.player).has("script/read/dawn"));
    }

    /** The rules a guess rests on: unknown glyphs and concepts change nothing, a blank glyph leaves the verdict open. */
    @Test
    void guessRules() {
        Lexicon lexicon = new Lexicon();
        lexicon.see("dawn");
        assertTrue(lexicon.met("sun"));
        assertFalse(lexicon.met("moon"));
        assertTrue(lexicon.guess("sun", "seeing"));
        assertFalse(lexicon.guess("sun", "seeing"), "the same guess again is no change");
        assertEquals(null, Scribe.check(lexicon, Script.phrase("dawn")), "eye is still blank");
        lexicon.guess("eye", "seeing");
        assertEquals(Boolean.FALSE, Scribe.check(lexicon, Script.phrase("dawn")));
    }
}
