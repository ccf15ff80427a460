package me.welbevik.unbound.natives.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestTrackPayload;
import me.welbevik.unbound.network.ServerBench;

import org.junit.jupiter.api.Test;

class QuestTrackTest {

    /**
     * J24 (the part that runs without a native species): the quest log screen's QuestTrack for a quest the
     * player has not taken is refused, nothing is tracked, and the log is pushed to the screen again at once so
     * it drops the stale pick.
     */
    @Test
    void j24_refusedTrackPushesTheLogAgain() {
        ServerBench bench = new ServerBench();
        Quests.tick(bench.player); // the first push
        Quests.tick(bench.player); // nothing new, nothing sent
        assertEquals(1, ServerBench.sent(bench.player, QuestLogPayload.class).size());

        bench.send(new QuestTrackPayload("nobody/nothing"));
        Quests.tick(bench.player);
        assertEquals(2, ServerBench.sent(bench.player, QuestLogPayload.class).size());
        assertEquals("", ServerBench.sent(bench.player, QuestLogPayload.class).getLast().tracked());
    }
}
