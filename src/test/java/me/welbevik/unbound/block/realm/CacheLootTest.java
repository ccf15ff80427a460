/*
 * Checks that a drift cache pays out only on the first of two empty-handed clicks. Both clicks go
 * through the player's game mode at the block's top face. Afterwards every item entity in the
 * level is gathered, and exactly one void crystal must be found.
 */
package me.welbevik.unbound.block.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModRealmSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CacheLootTest {

    /** The drift cache, opened twice by the player's click, pays its table (`caches/interrift`) the first time only. */
    @Test
    void cachePaysFromItsTableOnce() {
        ServerBench bench = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        bench.level.setBlockAndUpdate(pos, ModRealmSpace.DRIFT_CACHE.get().defaultBlockState());
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        for (int click = 0; click < 2; click++) {
            bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        }
        // AABB.INFINITE gathers drops anywhere in the level, so a second payout landing away from
        // the cache would still push the count past one.
        List<ItemEntity> paid = bench.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE);
        assertEquals(1, paid.size());
        assertEquals(ModRealmSpace.VOID_CRYSTAL.get().asItem(), paid.getFirst().getItem().getItem());
    }
}
