package me.welbevik.unbound.block.station;

import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A station's order board: using it shows the orders of the station it stands in. */
public class StationBoardBlock extends Block {
    public StationBoardBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // StationOrders finds the station around the board and ignores a board standing alone.
        if (player instanceof ServerPlayer server) StationOrders.open(server, pos);
        return InteractionResult.SUCCESS;
    }
}
