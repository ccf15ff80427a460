package me.welbevik.unbound.api.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.addon.CreatureHooks;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J22 creature API: boss summons and defeats are told, with only the fighters still online. */
class CreatureApiTest {

    @Test
    void j22_bossEventsNameTheSummonerAndTheOnlineFighters() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        ServerPlayer caller = new ServerPlayer(server, level, "Caller");
        ServerPlayer fighter = new ServerPlayer(server, level, "Fighter");
        List<String> told = new ArrayList<>();
        CreatureEvents.BOSS_SUMMONED.register((boss, summoner) -> { if (boss == fighter) told.add("summoned by " + summoner.getScoreboardName()); });
        CreatureEvents.BOSS_DEFEATED.register((boss, fighters, killer) -> {
            if (boss == fighter) told.add("defeated by " + fighters.stream().map(ServerPlayer::getScoreboardName).toList() + " " + killer);
        });
        // a stand-in "boss": the hooks take any living entity
        CreatureHooks.summoned(fighter, caller);
        CreatureHooks.defeated(fighter, level, List.of(caller.getUUID(), UUID.randomUUID()), null);
        assertEquals(List.of("summoned by Caller", "defeated by [Caller] null"), told);
        // a player is no boss
        assertFalse(Bosses.isBoss(caller));
        assertNull(Bosses.rank(caller));
    }
}
