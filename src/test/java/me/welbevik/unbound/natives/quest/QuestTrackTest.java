package me.welbevik.unbound.natives.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.DialogScreen;
import me.welbevik.unbound.client.gui.QuestLogScreen;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.NativeAnswerPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestTrackPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.sdl.SDLKeycode;

class QuestTrackTest {

    /**
     * J24: a Lunarian (natives.json; made as the host's /summon makes one) greets the player's right click;
     * on the dialog screen the player clicks the quest board entry, then takes the offered quest with its number key:
     * the quest is in the log on top, and the quest log key opens the log. A QuestTrack of a quest not taken is refused.
     */
    @Test
    void j24_aLunarianGivesItsQuestAndTheLogFollowsIt(@TempDir Path game) throws Exception {
        ServerBench bench = new ServerBench();
        NativeCreature lunarian = lunarian(bench);
        ClientBench client = new ClientBench(bench, game.toFile());

        bench.player.interactOn(lunarian, InteractionHand.MAIN_HAND, Vec3.ZERO);
        NativeDialogPayload greeting = ServerBench.sent(bench.player, NativeDialogPayload.class).getLast();
        assertEquals(1, greeting.quest().orElseThrow().count());
        client.receive();
        DialogScreen dialog = assertInstanceOf(DialogScreen.class, client.mc.gui.screen());
        client.frame();
        // the pointer in the answers' column, moved down until a click lands on the first row, the quest board entry
        double x = client.mc.window.getGuiScaledWidth() * 0.6;
        for (double y = 0; y < client.mc.window.getGuiScaledHeight(); y += 2) {
            if (dialog.mouseClicked(new MouseButtonEvent(x, y, 1, 0), false)) break;
        }
        assertEquals(NativeAnswerPayload.QUESTS, answer(client).option());

        client.receive();
        dialog.keyPressed(new KeyEvent(SDLKeycode.SDLK_1, 0, 0));
        answer(client);
        QuestLog log = Quests.log(bench.player);
        assertNotNull(log.active("lunarian/orbit_stalkers"));
        assertEquals("lunarian/orbit_stalkers", log.tracked());

        client.mc.gui.setScreen(null);
        client.handOn();
        bench.send(new QuestTrackPayload("nobody/nothing"));
        Quests.tick(bench.player);
        assertEquals("lunarian/orbit_stalkers", ServerBench.sent(bench.player, QuestLogPayload.class).getLast().tracked());
        ModKeys.QUESTS.setDown(true);
        client.mc.tick();
        assertInstanceOf(QuestLogScreen.class, client.mc.gui.screen());
    }

    /** J24: the lunarian's quest counts the stalkers the player kills: one killed by the player's hit moves it to 1. */
    @Test
    void j24_aKilledStalkerCountsForTheKillQuest() {
        ServerBench bench = new ServerBench();
        Quest quest = QuestBook.get("lunarian/orbit_stalkers");
        assertTrue(Quests.take(bench.player, lunarian(bench), quest));
        var stalker = ModEntities.creature("selenite_stalker").create(bench.level, EntitySpawnReason.COMMAND);
        bench.level.addFreshEntity(stalker);
        stalker.hurtServer(bench.level, bench.level.damageSources().playerAttack(bench.player), 1000F);
        assertEquals(List.of(1), Quests.progress(bench.player, quest, Quests.log(bench.player).active(quest.key())));
    }

    /** A Lunarian beside the bench's player. */
    private static NativeCreature lunarian(ServerBench bench) {
        var lunarian = (NativeCreature) ModEntities.creature("lunarian").create(bench.level, EntitySpawnReason.COMMAND);
        lunarian.finalizeSpawn(bench.level, bench.level.getCurrentDifficultyAt(BlockPos.ZERO), EntitySpawnReason.COMMAND, null);
        lunarian.setPos(1, 0, 0);
        bench.level.addFreshEntity(lunarian);
        return lunarian;
    }

    /** The pressed answer shows for a moment, then the next frame sends it; handed on to the server. */
    private static NativeAnswerPayload answer(ClientBench client) throws InterruptedException {
        Thread.sleep(150);
        client.frame();
        return (NativeAnswerPayload) client.handOn();
    }
}
