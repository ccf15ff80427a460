package me.welbevik.unbound.creature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;

import org.junit.jupiter.api.Test;

class SpawnGateTest {

    /**
     * J42: the host's natural spawner, run in one of the mod's worlds, has the spawn gate take its census: no
     * creature of ours is missing on the Moon (its biome lists none), so no category has room around the player;
     * the overworld stays open.
     */
    @Test
    void j42_naturalSpawningInOurWorldsIsGated() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = new ServerLevel(bench.server, Worlds.MOON.dimension());
        ServerPlayer walker = bench.join(moon, "Walker");
        for (ServerLevel level : List.of(moon, bench.level)) {
            NaturalSpawner.spawnForChunk(level, level.getChunk(0, 0), new NaturalSpawner.SpawnState(), List.of(MobCategory.MONSTER));
        }
        assertFalse(SpawnGate.room(moon, walker, MobCategory.MONSTER));
        assertTrue(SpawnGate.room(bench.level, bench.player, MobCategory.MONSTER));
    }
}
