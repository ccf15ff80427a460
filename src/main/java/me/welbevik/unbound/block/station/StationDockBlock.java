package me.welbevik.unbound.block.station;

import me.welbevik.unbound.space.station.StationService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A station's dock console: using it opens the dock panel for the ship moored nearby. */
public class StationDockBlock extends Block {
    public StationDockBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The panel is built and sent by the server; the client only swings.
        if (player instanceof ServerPlayer server) StationService.dock(server, pos);
        return InteractionResult.SUCCESS;
    }
}
