/*
 * Lets a server-side block break disturb nearby fauna by hooking the start of
 * Block.playerWillDestroy and passing the block's centre, its state and the player to
 * SpaceFauna.disturbed.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.fauna.SpaceFauna;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every block a player breaks on the server may disturb the fauna around it.
 */
@Mixin(Block.class)
public abstract class BlockBreakMixin {

    /**
     * require = 0 lets the game load even when no injection point is found; in that case breaks
     * simply never reach SpaceFauna.
     */
    @Inject(method = "playerWillDestroy", at = @At("HEAD"), require = 0)
    private void fauna$rouse(Level level, BlockPos pos, BlockState state,
                             Player player, CallbackInfoReturnable<BlockState> info) {
        // Client levels are skipped, so fauna are only disturbed on the server.
        if (level instanceof ServerLevel serverLevel) {
            // atCenterOf moves the block corner to its middle, e.g. (10, 64, -3) becomes (10.5,
            // 64.5, -2.5).
            SpaceFauna.disturbed(serverLevel, Vec3.atCenterOf(pos), state, player);
        }
    }
}
