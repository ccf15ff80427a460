package me.welbevik.unbound.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpawnGateTest {

    /**
     * J42: the host's natural spawner, run in one of the mod's worlds, has the spawn gate take its census: no
     * monster of ours is missing on the Moon (its biome lists none), so the monsters have no room around the player;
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

    /**
     * J42: Mercury's biome lists the cinder walker, so its level's ticks spawn walkers on their own on the world's own
     * ground around a player there, until the walkers' limit stands around the player and SpawnGate closes the category
     * (the walkers then close in or stroll, so where they stand is checked by the ground alone, and those within the
     * census radius, 128 blocks, are counted as the gate closes: one that strolls out of it makes room for another).
     */
    @Test
    void j42_creaturesSpawnOnTheirOwnNearAPlayerUntilTheGateCloses() {
        ServerBench bench = new ServerBench();
        ServerLevel mercury = bench.server.getLevel(Worlds.MERCURY.dimension());
        // the ground the layers of mercury.json make
        int ground = mercury.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0);
        ServerPlayer walker = bench.join(mercury, "Walker");
        walker.setPos(0.5, ground, 0.5);
        walker.getAbilities().invulnerable = true;
        for (int i = 0; i < 100 && SpawnGate.room(mercury, walker, MobCategory.MONSTER); i++) mercury.tick(() -> true);
        List<Creature> spawned = StreamSupport.stream(mercury.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof Creature c && c.kind().id().equals("cinder_walker")
                        && Math.hypot(c.getX() - walker.getX(), c.getZ() - walker.getZ()) <= CreatureCensus.NEAR).map(e -> (Creature) e).toList();
        // as many as its spawn rule's limit (two-thirds of its weight 10)
        assertEquals(6, spawned.size());
        assertTrue(spawned.stream().allMatch(c -> c.getY() == ground));
        assertFalse(SpawnGate.room(mercury, walker, MobCategory.MONSTER));
    }

    /**
     * J42: the lunarian's spawn egg, used by a player on the ground, stands a lunarian on the clicked face; left
     * alone, it strolls away from there.
     */
    @Test
    void j42_aCreatureFromItsEggStrolls() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        ServerPlayer player = bench.join(moon, "Walker");
        BlockPos ground = new BlockPos(0, moon.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0) - 1, 0);
        player.setPos(Vec3.atBottomCenterOf(ground.above().east(2)));
        ItemStack eggs = new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("lunarian_spawn_egg")), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, eggs);
        player.gameMode.useItemOn(player, moon, eggs, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        Creature lunarian = moon.getEntitiesOfClass(Creature.class, new AABB(ground.above())).getFirst();
        Vec3 spawned = lunarian.position();
        for (int i = 0; i < 4000 && lunarian.position().distanceTo(spawned) < 2; i++) moon.tick(() -> true);
        assertTrue(lunarian.position().distanceTo(spawned) >= 2);
    }
}
