package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.util.stream.StreamSupport;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.registry.ModDungeonSets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PlaceStructureTest {

    /**
     * J46: the ash deep dungeon, placed in its world by the host's `place structure` as the start's console serves it,
     * stands with its set's bricks (its plug fills the hollow under the world's crust around its rooms); the settled
     * village is placed through its own generator.
     */
    @Test
    void j46_deepDungeonStandsWithItsSetsBlocks() {
        CommandHost host = new CommandHost();
        CommandDispatcher<CommandSourceStack> dispatcher = host.server.getCommands().getDispatcher();
        Start.execute(host.server, dispatcher);
        Start.place(dispatcher);
        ServerLevel ash = host.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("unbound:ash")));
        // The stand-in lays no terrain: the crust is the top of the world's layers, where its generator answers they end.
        for (BlockPos pos : BlockPos.betweenClosed(-64, -1, -64, 80, -1, 80)) ash.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        assertEquals(1, host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(),
                "/execute in unbound:ash run place structure unbound:ash_deep_dungeon"));
        assertTrue(StreamSupport.stream(BlockPos.betweenClosed(-64, ash.getMinY(), -64, 80, -2, 80).spliterator(), false)
                .anyMatch(pos -> ash.getBlockState(pos).is(ModDungeonSets.block("ash_bricks"))));
        // the Mars village finds its site on the level ground and starts from its pool (its template is art: empty)
        assertEquals(1, host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(),
                "/execute in unbound:mars run place structure unbound:mars_village"));
    }
}
