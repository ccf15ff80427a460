package me.welbevik.unbound.block.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ServerBench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class FragileFloorTest {

    /** J46: a player stepping on the ash set's fragile tiles wakes them; on the level's scheduled ticks they crack and fall, the far one later. */
    @Test
    void j46_steppedFragileFloorFallsOnTheLevelsTicks() {
        ServerBench bench = new ServerBench();
        Block tiles = BuiltInRegistries.BLOCK.getValue(ModCommon.id("ash_fragile_tiles"));
        BlockPos start = new BlockPos(0, 70, 0), next = start.east();
        bench.level.setBlockAndUpdate(start, tiles.defaultBlockState());
        bench.level.setBlockAndUpdate(next, tiles.defaultBlockState());
        // the host calls stepOn as the player walks onto the plate
        tiles.stepOn(bench.level, start, bench.level.getBlockState(start), bench.player);
        for (int tick = 0; tick < 20; tick++) bench.level.tick(() -> true);
        assertEquals(3, bench.level.getBlockState(start).getValue(FragileFloorBlock.STAGE));
        assertEquals(2, bench.level.getBlockState(next).getValue(FragileFloorBlock.STAGE));
    }
}
