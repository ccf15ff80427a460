package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FallTest {

    /**
     * J44: a lunarian dropped from the same height onto stone, its level ticking it until it lands, is hurt less by the
     * fall on the Moon, whose low gravity lightens the fall, than in the overworld.
     */
    @Test
    void j44_aFallOnTheMoonHurtsLessThanInTheOverworld() {
        ServerBench bench = new ServerBench();
        float overworld = healthAfterFall(bench.level);
        float moon = healthAfterFall(bench.server.getLevel(Worlds.MOON.dimension()));
        assertTrue(moon > overworld);
    }

    /** The health left to a lunarian after a fall of twelve blocks onto stone high above the level's own ground. */
    private static float healthAfterFall(ServerLevel level) {
        BlockPos stone = new BlockPos(0, 100, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        Creature lunarian = ModEntities.creature("lunarian").create(level, EntitySpawnReason.COMMAND);
        lunarian.setPos(0.5, stone.getY() + 13, 0.5);
        level.addFreshEntity(lunarian);
        for (int tick = 0; tick < 400 && !lunarian.onGround(); tick++) level.tick(() -> true);
        assertTrue(lunarian.onGround());
        return lunarian.getHealth();
    }
}
