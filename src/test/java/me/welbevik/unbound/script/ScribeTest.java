package me.welbevik.unbound.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import me.welbevik.unbound.network.GlyphGuessPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.TabletHintPayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Runs on main's script.json: the Sargasso knot's phrase and the gaze tablet. */
class ScribeTest {

    /**
     * J32: the lexicon screen sends one GlyphGuess per glyph; once every glyph of a seen phrase has the right
     * meaning the phrase is read, its glyphs become known and its progress is granted.
     */
    @Test
    void j32_guessingEveryGlyphReadsThePhrase() {
        ServerBench bench = new ServerBench();
        Lexicon lexicon = ((LexiconHolder) bench.player).unbound$lexicon();
        lexicon.see("knot_sargasso");

        bench.send(new GlyphGuessPayload(Optional.empty(), "sun", "light"));
        assertEquals("light", lexicon.meaning("sun"));
        assertFalse(lexicon.isRead("knot_sargasso"), "one glyph still has no meaning");

        bench.send(new GlyphGuessPayload(Optional.empty(), "eye", "seeing"));
        assertTrue(lexicon.isRead("knot_sargasso"));
        assertTrue(lexicon.known().contains("eye"));
        assertTrue(ProgressManager.of(bench.player).has("script/read/knot_sargasso"));
    }

    /** J32 TabletHint: a carried tablet's seen line sells one of its unknown glyphs for its supply, once. */
    @Test
    void j32_aTabletHintTeachesOneGlyphOnce() {
        ServerBench bench = new ServerBench();
        Lexicon lexicon = Scribe.of(bench.player);
        lexicon.see("gaze");
        bench.player.getInventory().add(Tablets.stack("gaze"));
        bench.player.getInventory().add(new ItemStack(ModItems.STARDUST.get(), Script.tabletHint() * 2));

        bench.send(new TabletHintPayload("gaze", 0));
        assertEquals(1, lexicon.known().size());
        assertEquals(Script.tabletHint(), bench.player.getInventory().countItem(ModItems.STARDUST.get()));
        bench.send(new TabletHintPayload("gaze", 0));
        assertEquals(1, lexicon.known().size(), "one hint per line");
    }

    /** The rules a guess rests on: unknown glyphs and concepts change nothing, a blank glyph leaves the verdict open. */
    @Test
    void guessRules() {
        Lexicon lexicon = new Lexicon();
        lexicon.see("knot_sargasso");
        assertTrue(lexicon.met("sun"));
        assertFalse(lexicon.met("moon"));
        assertTrue(lexicon.guess("sun", "seeing"));
        assertFalse(lexicon.guess("sun", "seeing"), "the same guess again is no change");
        assertEquals(null, Scribe.check(lexicon, Script.phrase("knot_sargasso")), "eye is still blank");
        lexicon.guess("eye", "seeing");
        assertEquals(Boolean.FALSE, Scribe.check(lexicon, Script.phrase("knot_sargasso")));
    }
}
