package me.welbevik.unbound.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J6 {@code act near <block> [radius]}: finds the nearest such block and stands the operator on footing beside it. */
class ActCommandTest {

    @Test
    void j6_actNearStandsTheOperatorBesideTheBlock() {
        CommandHost host = new CommandHost();
        BlockPos thread = new BlockPos(6, 1, 0);
        host.level.setBlockAndUpdate(thread, ModBlocks.GLOW_THREAD.get().defaultBlockState());
        for (int x = 3; x <= 9; x++) {
            for (int z = -3; z <= 3; z++) host.level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        }

        CommandHost.Ran ran = host.run("act near glow_thread 16");
        assertEquals(1, ran.result());
        assertTrue(ran.first().startsWith("near: glow_thread"), ran.first());
        assertTrue(host.player.blockPosition().distManhattan(thread) <= 2, host.player.blockPosition().toString());
        assertEquals(1, host.player.blockPosition().getY());

    }
}
