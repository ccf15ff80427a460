package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPOutputStream;

import me.welbevik.unbound.block.dungeon.TreasuryBlockEntity;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.registry.ModDungeonSets;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceStructureTest {

    /**
     * J46: the ash deep dungeon, placed in its world by the host's `place structure` as the start's console serves it,
     * stands with its set's bricks (its plug fills a hollow in the world's ground around its rooms); the settled
     * village is placed through its own generator.
     */
    @Test
    void j46_deepDungeonStandsWithItsSetsBlocks() {
        CommandHost host = new CommandHost();
        CommandDispatcher<CommandSourceStack> dispatcher = host.server.getCommands().getDispatcher();
        Start.execute(host.server, dispatcher);
        Start.place(dispatcher);
        ServerLevel ash = host.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("unbound:ash")));
        // a cave in the ground the world's layers lay, above the dungeon's rooms
        for (BlockPos pos : BlockPos.betweenClosed(-64, -8, -64, 80, -8, 80)) ash.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        assertEquals(1, host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(),
                "/execute in unbound:ash run place structure unbound:ash_deep_dungeon"));
        assertTrue(StreamSupport.stream(BlockPos.betweenClosed(-64, -8, -64, 80, -8, 80).spliterator(), false)
                .anyMatch(pos -> ash.getBlockState(pos).is(ModDungeonSets.block("ash_bricks"))));
        // the Mars village finds its site on the level ground and starts from its pool (its template is art: empty)
        assertEquals(1, host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(),
                "/execute in unbound:mars run place structure unbound:mars_village"));
    }

    /**
     * J46: an addon's settled structure, whose template (as the host saves one) holds a treasury with its loot id, placed
     * by `place structure` stands with the treasury keeping that id; the addon's loot table that names an item no mod
     * registers is left out, and the server starts.
     */
    @Test
    void j46_addonTemplateKeepsItsTreasurysLootId(@TempDir Path addon) throws Exception {
        Path data = addon.resolve("data/bartest");
        Files.createDirectories(data.resolve("worldgen/structure"));
        Files.writeString(data.resolve("worldgen/structure/vault.json"), "{\"type\": \"unbound:settled\", \"biomes\": \"unbound:mercury\","
                + " \"start_pool\": \"bartest:vault\", \"size\": 1, \"start_height\": {\"absolute\": 0}, \"max_distance_from_center\": 16}");
        Files.createDirectories(data.resolve("worldgen/template_pool"));
        Files.writeString(data.resolve("worldgen/template_pool/vault.json"), "{\"elements\": [{\"weight\": 1, \"element\": {\"element_type\":"
                + " \"minecraft:single_pool_element\", \"location\": \"bartest:vault\", \"projection\": \"rigid\"}}]}");
        Files.createDirectories(data.resolve("loot_table"));
        Files.writeString(data.resolve("loot_table/vault.json"),
                "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"bartest:gold_bar\"}]}]}");
        Files.createDirectories(data.resolve("structure"));
        // a template as the host saves one (gzip NBT), one tag a line: size [1, 1, 1], palette [{Name: the treasury}],
        // blocks [{pos: [0, 0, 0], state: 0, nbt: {loot: "bartest:vault"}}]
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(data.resolve("structure/vault.nbt"))))) {
            out.writeByte(10); out.writeUTF("");
            ints(out, "size", 1);
            out.writeByte(9); out.writeUTF("palette"); out.writeByte(10); out.writeInt(1);
            out.writeByte(8); out.writeUTF("Name"); out.writeUTF("unbound:dungeon_treasury"); out.writeByte(0);
            out.writeByte(9); out.writeUTF("blocks"); out.writeByte(10); out.writeInt(1);
            ints(out, "pos", 0);
            out.writeByte(3); out.writeUTF("state"); out.writeInt(0);
            out.writeByte(10); out.writeUTF("nbt");
            out.writeByte(8); out.writeUTF("loot"); out.writeUTF("bartest:vault"); out.writeByte(0);
            out.writeByte(0); out.writeByte(0);
        }
        CommandHost host = new CommandHost(new ModData(List.of(Start.hostPath(), Start.modPath(PlaceStructureTest.class.getClassLoader()), addon)));
        Start.execute(host.server, host.server.getCommands().getDispatcher());
        Start.place(host.server.getCommands().getDispatcher());
        assertEquals(1, host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(),
                "/execute in unbound:mercury run place structure bartest:vault"));
        ServerLevel mercury = host.server.getLevel(Worlds.MERCURY.dimension());
        assertEquals(List.of("bartest:vault"), ChunkPos.rangeClosed(new ChunkPos(-4, -4), new ChunkPos(4, 4))
                .flatMap(chunk -> mercury.blockEntitiesIn(chunk).stream())
                .map(blockEntity -> blockEntity instanceof TreasuryBlockEntity treasury ? treasury.loot() : "").toList());
    }

    /** A list of three equal ints, as a template writes a size or a position. */
    private static void ints(DataOutputStream out, String name, int value) throws Exception {
        out.writeByte(9); out.writeUTF(name); out.writeByte(3); out.writeInt(3);
        for (int i = 0; i < 3; i++) out.writeInt(value);
    }
}
