package me.welbevik.unbound.natives.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.network.NativeAnswerPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestTrackPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class QuestTrackTest {

    /**
     * J24: a Lunarian (natives.json) greets the player; the quest entry of its greeting opens its one quest, taking
     * it puts the quest in the log on top, and the quest log screen's QuestTrack of a quest not taken is refused.
     */
    @Test
    void j24_aLunarianGivesItsQuestAndTheLogFollowsIt() {
        ServerBench bench = new ServerBench();
        var lunarian = (NativeCreature) ModEntities.creature("lunarian").create(bench.level, EntitySpawnReason.COMMAND);
        lunarian.finalizeSpawn(bench.level, bench.level.getCurrentDifficultyAt(BlockPos.ZERO), EntitySpawnReason.COMMAND, null);
        lunarian.setPos(1, 0, 0);
        bench.level.addFreshEntity(lunarian);

        bench.player.interactOn(lunarian, InteractionHand.MAIN_HAND, Vec3.ZERO);
        NativeDialogPayload greeting = ServerBench.sent(bench.player, NativeDialogPayload.class).getLast();
        assertEquals("greeting", greeting.node());
        assertEquals(1, greeting.quest().orElseThrow().count());
        bench.send(new NativeAnswerPayload(lunarian.getId(), "greeting", NativeAnswerPayload.QUESTS));
        NativeDialogPayload offer = ServerBench.sent(bench.player, NativeDialogPayload.class).getLast();
        bench.send(new NativeAnswerPayload(lunarian.getId(), offer.node(), 0));

        QuestLog log = Quests.log(bench.player);
        assertNotNull(log.active("lunarian/orbit_stalkers"));
        assertEquals("lunarian/orbit_stalkers", log.tracked());

        bench.send(new NativeAnswerPayload(lunarian.getId(), "", NativeAnswerPayload.CLOSED));
        bench.send(new QuestTrackPayload("nobody/nothing"));
        Quests.tick(bench.player);
        assertEquals("lunarian/orbit_stalkers", ServerBench.sent(bench.player, QuestLogPayload.class).getLast().tracked());
    }
}
