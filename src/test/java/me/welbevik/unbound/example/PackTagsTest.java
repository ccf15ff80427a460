package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.life.Rooms;
import me.welbevik.unbound.network.ServerBench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// J20: an addon's data pack adds a block to the mod's `#unbound:airtight` tag (LifeTags.AIRTIGHT), and the mod's air
/// code reads the tag as the server loaded it from every pack: a room closed by that block holds air.
class PackTagsTest {

    /// A one-cell room of stone closed on one side by cobweb, which lets air through until the addon tags it airtight.
    @Test
    void j20_aRoomClosedByABlockAnAddonTagsAirtightHoldsAir(@TempDir Path addon) throws Exception {
        Path tag = addon.resolve("data/unbound/tags/block/airtight.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:cobweb\"]}");
        ServerBench bench = new ServerBench();
        ServerLevel level = bench.level;
        bench.server.setResourceManager(new ModData(List.of(Start.hostPath(), Start.modPath(PackTagsTest.class.getClassLoader()), addon)));
        BlockPos cell = new BlockPos(0, 100, 0);
        for (Direction side : Direction.values()) level.setBlockAndUpdate(cell.relative(side), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(cell.above(), Blocks.COBWEB.defaultBlockState());
        assertTrue(Rooms.of(level).around(level, cell, 100).sealed());
    }
}
