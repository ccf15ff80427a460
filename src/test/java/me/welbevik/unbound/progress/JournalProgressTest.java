package me.welbevik.unbound.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SyncProgressPayload;
import me.welbevik.unbound.registry.ModItems;

import org.junit.jupiter.api.Test;

class JournalProgressTest {

    /**
     * J23: a new player's per-tick progress work (run by ServerPlayerMixin after each player tick) hands out the
     * Star Journal once, grants "journal" and sends the progress the journal screen reads to that player.
     */
    @Test
    void j23_journalGivenOnceAndProgressSynced() {
        ServerBench bench = new ServerBench();
        ProgressManager.tick(bench.player);
        ProgressManager.tick(bench.player);

        assertTrue(ProgressManager.of(bench.player).has("journal"));
        assertEquals(1, bench.player.getInventory().countItem(ModItems.STAR_JOURNAL.get()));
        List<SyncProgressPayload> synced = ServerBench.sent(bench.player, SyncProgressPayload.class);
        assertEquals(1, synced.size(), "one sync until something new is granted");
        assertTrue(synced.getFirst().progress().has("journal"));
        assertFalse(ProgressManager.grant(bench.player, "journal"), "a held id is not granted twice");
    }
}
