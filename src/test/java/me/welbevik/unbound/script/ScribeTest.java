package me.welbevik.unbound.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.welbevik.unbound.client.gui.InscriptionScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.TabletHintPayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModRingwrightKit;
import me.welbevik.unbound.registry.ModRoadMarks;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on main's script.json: the Sargasso knot's phrase and the gaze tablet. */
class ScribeTest {

    /**
     * J32: without a lens the player's right click on the Sargasso knot shows nothing; with a lit Ringwright lens in
     * the other hand it opens the inscription screen, where the player picks each glyph's meaning from the palette;
     * one GlyphGuess per glyph goes out, and once both have the right meaning the phrase is read, its glyphs become
     * known and its progress is granted.
     */
    @Test
    void j32_guessingEveryGlyphReadsThePhrase(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        Lexicon lexicon = ((LexiconHolder) bench.player).unbound$lexicon();
        BlockPos knot = new BlockPos(2, 0, 0);
        bench.level.setBlockAndUpdate(knot, ModRoadMarks.KNOT.get().defaultBlockState());
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(knot), Direction.UP, knot, false);
        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        assertFalse(lexicon.met("sun"), "no lens, nothing seen");

        bench.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModRingwrightKit.LENS.get()));
        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        client.receive();
        InscriptionScreen screen = assertInstanceOf(InscriptionScreen.class, client.mc.gui.screen());
        client.frame();
        click(screen, screen.spotOf("concept", "light"));
        client.handOn();
        assertEquals("light", lexicon.meaning("sun"));
        assertFalse(lexicon.isRead("knot_sargasso"), "one glyph still has no meaning");

        click(screen, screen.spotOf("concept", "seeing"));
        client.handOn();
        assertTrue(lexicon.isRead("knot_sargasso"));
        assertTrue(lexicon.known().contains("eye"));
        assertTrue(ProgressManager.of(bench.player).has("script/read/knot_sargasso"));
    }

    private static void click(InscriptionScreen screen, float[] at) {
        screen.mouseClicked(new MouseButtonEvent(at[0] * Ui.scale(), at[1] * Ui.scale(), 1, 0), false);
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
