/*
 * Hands each use of the hangar console to OwnHangar.use on the server, keyed by the console's
 * position; the block itself keeps no state.
 */
package me.welbevik.unbound.space.station.own;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The hangar console: stores the docked ship or brings a parked one out (see {@link OwnHangar#use}). */
public class StationHangarBlock extends Block {

    public StationHangarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is not a ServerPlayer, so the hangar logic runs once, on the
        // server.
        if (player instanceof ServerPlayer server) {
            OwnHangar.use(server, pos);
        }
        // Both sides report SUCCESS, whatever OwnHangar decides.
        return InteractionResult.SUCCESS;
    }
}
