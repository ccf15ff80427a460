package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.life.ZeroG;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// J20: an addon's data pack that adds to one of the mod's tags (the magnetic blocks of LifeTags and ZeroG) merges with
/// the mod's entries, as the host merges a tag's files from every pack.
class PackTagsTest {

    @Test
    void j20_anAddonPackAddsToTheModsTag(@TempDir Path addon) throws Exception {
        Path tag = addon.resolve("data/unbound/tags/block/magnetic.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:gold_block\"]}");
        FabricStart.start();
        MinecraftServer server = new MinecraftServer();
        new ServerLevel(server, Level.OVERWORLD);
        server.setResourceManager(new ModData(List.of(Start.hostPath(), Start.modPath(PackTagsTest.class.getClassLoader()), addon)));
        assertTrue(ZeroG.magnetic(Blocks.GOLD_BLOCK.defaultBlockState()));
        assertTrue(ZeroG.magnetic(Blocks.IRON_BLOCK.defaultBlockState()));
    }
}
