package me.welbevik.unbound.block.epilogue;

import me.welbevik.unbound.space.epilogue.Overlook;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The basin of light on the overlook: once the Starless is beaten, it gives its keepsake. */
public final class LightBasinBlock extends Block {
    public LightBasinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The overlook decides whether the basin answers this player.
        if (player instanceof ServerPlayer server) Overlook.basin(server, pos);
        return InteractionResult.SUCCESS;
    }
}
