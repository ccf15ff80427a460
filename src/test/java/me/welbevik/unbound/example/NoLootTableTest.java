package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModComets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoLootTableTest {

    /**
     * The comet vent is built with noLootTable: broken by the player it drops nothing, even where an addon's data
     * pack gives `blocks/comet_vent` a table, as the host asks a block so built for none.
     */
    @Test
    void blockBuiltWithNoLootTableDropsNothing(@TempDir Path addon) throws Exception {
        Path table = addon.resolve("data/unbound/loot_table/blocks/comet_vent.json");
        Files.createDirectories(table.getParent());
        Files.writeString(table, "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"unbound:comet_crust\"}]}]}");
        ServerBench bench = new ServerBench();
        bench.server.setResourceManager(new ModData(List.of(Start.hostPath(), Start.modPath(NoLootTableTest.class.getClassLoader()), addon)));
        BlockPos pos = new BlockPos(1, 0, 1);
        bench.level.setBlockAndUpdate(pos, ModComets.COMET_VENT.get().defaultBlockState());
        assertTrue(bench.player.gameMode.destroyBlock(pos));
        assertTrue(bench.level.getBlockState(pos).isAir());
        assertEquals(0, bench.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE).size());
    }
}
