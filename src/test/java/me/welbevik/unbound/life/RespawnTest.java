/*
 * Checks that using a bed on the moon, as a player who joined that level, sends the no-air notice
 * and leaves the player without a respawn point.
 */
package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RespawnTest {

    /** J44: a bed on the Moon, airless by its dimension type, refuses the sleeper for want of air (RespawnSleepMixin); the spawn stays. */
    @Test
    void j44_aBedOnTheMoonIsRefusedWithoutAir() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        ServerPlayer sleeper = bench.join(moon, "Sleeper");
        BlockPos bed = new BlockPos(0, 64, 0);
        moon.setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
        // An empty-hand use on the bed's top face, sent through the game mode as a right click on
        // the block would be.
        sleeper.gameMode.useItemOn(sleeper, moon, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
        // Only the last NoticePayload sent to this player is compared, so any earlier notices do
        // not matter; getLast throws if none was sent.
        assertEquals(Respawn.noAir(), ServerBench.sent(sleeper, NoticePayload.class).getLast().text());
        assertNull(sleeper.getRespawnConfig());
    }
}
