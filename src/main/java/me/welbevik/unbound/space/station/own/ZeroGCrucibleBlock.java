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

/**
 * The zero-g crucible in a station's forge chamber; using it opens the station's forge (see
 * {@link ZeroGForge#useChamber}), which does nothing on a station without one.
 */
public class ZeroGCrucibleBlock extends Block {

    public ZeroGCrucibleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server) {
            ZeroGForge.useChamber(server, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
