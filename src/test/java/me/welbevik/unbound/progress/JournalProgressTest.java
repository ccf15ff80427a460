package me.welbevik.unbound.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.JournalScreen;
import me.welbevik.unbound.client.gui.SettingsScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SyncProgressPayload;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JournalProgressTest {

    /**
     * J23: a new player's per-tick progress work (ServerPlayerMixin, after each tick the level gives the player)
     * hands out the Star Journal once, grants "journal" and sends the progress the journal screen reads to that player;
     * on the client the synced progress arrives and using the journal opens the journal screen.
     */
    @Test
    void j23_journalGivenOnceAndProgressSynced(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        // two of its scans (one each 20 ticks)
        for (int i = 0; i < 40; i++) bench.level.tick(() -> true);

        assertTrue(ProgressManager.of(bench.player).has("journal"));
        assertEquals(1, bench.player.getInventory().countItem(ModItems.STAR_JOURNAL.get()));
        List<SyncProgressPayload> synced = ServerBench.sent(bench.player, SyncProgressPayload.class);
        assertEquals(2, synced.size(), "one on joining, one for the journal, then none until something new is granted");
        assertTrue(synced.getLast().progress().has("journal"));
        assertFalse(ProgressManager.grant(bench.player, "journal"), "a held id is not granted twice");

        client.receive();
        assertTrue(ClientProgress.get().has("journal"));
        ModItems.STAR_JOURNAL.get().use(client.mc.level, client.mc.player, InteractionHand.MAIN_HAND);
        // on a first run the graphics level is asked for first; closing that page moves on to the journal
        if (client.mc.gui.screen() instanceof SettingsScreen first) first.onClose();
        assertInstanceOf(JournalScreen.class, client.mc.gui.screen());
    }
}
