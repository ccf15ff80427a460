package me.welbevik.unbound.machine.lift;

import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A lift call post: marks a floor of the shaft it stands in, and calls the cabin there when used. */
public class LiftCallBlock extends Block implements EntityBlock {

    /**
     * A 6-by-6-pixel post, 14 pixels tall, centred in the block.
     */
    private static final VoxelShape POST = box(5, 0, 5, 11, 14, 11);

    public LiftCallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Calls are made on the server; the client still reports SUCCESS so the hand swings.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            LiftBlockEntity drive = Lifts.of(server).driveFor(server, pos);
            if (drive == null) {
                Notice.send(sp, Notice.Kind.DENY, Component.translatable("lift.unbound.no_drive"));
            } else {
                // The post's height is the floor's height; the drive answers a post that is above
                // its rail or not yet surveyed itself.
                drive.call(sp, pos.getY());
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return POST;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LiftCallBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                          BlockEntityType<T> type) {
        // Only the server keeps the post registry.
        if (level.isClientSide()) {
            return null;
        }
        return (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof LiftCallBlockEntity post) post.serverTick();
        };
    }
}
