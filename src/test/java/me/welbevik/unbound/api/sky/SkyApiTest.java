package me.welbevik.unbound.api.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.sky.AddonSky;
import me.welbevik.unbound.sky.SkyMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J21 sky API: a completed constellation is told to SkyEvents with its id and telescope. */
class SkyApiTest {

    @Test
    void j21_completedConstellationIsToldWithItsTelescope() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer watcher = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD), "Watcher");
        List<String> told = new ArrayList<>();
        SkyEvents.CONSTELLATION_COMPLETED.register((player, id, telescope) -> { if (player == watcher) told.add(id + " " + telescope); });
        // what ProgressManager.completeConstellation does after the first grant
        AddonSky.completed(watcher, SkyMap.constellation("orion"), key -> true);
        assertEquals(List.of("unbound:orion REFRACTOR"), told);
    }
}
