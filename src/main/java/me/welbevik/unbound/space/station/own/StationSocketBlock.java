package me.welbevik.unbound.space.station.own;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The station's node block. Where a socket of the layout lies behind it, a station kit used on it
 * installs the kit's module (see {@link OwnModules#install}); used with anything else, it says
 * whether the socket is free.
 *
 * <p>Callers match this class exactly, so the block is not meant to be subclassed.
 */
public class StationSocketBlock extends Block {

    public StationSocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof StationKitItem kit)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only reports success; the server checks and consumes the kit.
        if (player instanceof ServerPlayer server) {
            OwnModules.install(server, pos, kit.module(), stack);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server) {
            OwnModules.hint(server, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
