/*
 * Fills the non-heart cells of an airlock frame. Each cell keeps the door's facing and open flag
 * plus its own index, and heart() turns that index back into the heart's position. Clicks and
 * removals are sent to the heart, so AirlockBlock.toggle and the heart's own removal act on the
 * whole frame, while the collision shape comes from AirlockBlock.shape using the same properties.
 */
package me.welbevik.unbound.block.airlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible filler cell of an {@link AirlockBlock}: shares the door's
 * collision shape and forwards interaction and removal to the heart.
 */
public final class AirlockPartBlock extends Block {
    /**
     * Position of this cell within the frame: {@code row * WIDE + side},
     * giving {@code 1..5}; {@code 0} is the heart itself.
     */
    public static final IntegerProperty INDEX = IntegerProperty.create("index", 1, 5);

    public AirlockPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AirlockBlock.FACING, Direction.NORTH)
                .setValue(AirlockBlock.OPEN, false).setValue(INDEX, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The properties are AirlockBlock's own, so its shape() and toggle's hasProperty(OPEN)
        // check work on these cells unchanged.
        builder.add(AirlockBlock.FACING, AirlockBlock.OPEN, INDEX);
    }

    public static BlockPos heart(BlockPos pos, BlockState state) {
        int index = state.getValue(INDEX);
        // The column offset is index % WIDE and the row offset is index / WIDE. For index 5 that
        // is column 1 and row 2, so it steps back one cell along the side axis and down two.
        return pos.relative(AirlockBlock.side(state.getValue(AirlockBlock.FACING)), -(index % AirlockBlock.WIDE))
                .below(index / AirlockBlock.WIDE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return AirlockBlock.shape(state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel) {
            // The new state is the inverse of this cell's flag, and toggle does nothing if the
            // heart already has that state.
            AirlockBlock.toggle(serverLevel, heart(pos, state), !state.getValue(AirlockBlock.OPEN));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
        BlockPos heart = heart(pos, state);
        // Once the heart has been replaced this check fails, so the heart clearing its parts does
        // not call back into it.
        if (level.getBlockState(heart).getBlock() instanceof AirlockBlock) {
            level.destroyBlock(heart, true);
        }
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean wantsBlocker) {
        // Pick-block gives whatever block stands at the heart, normally the door itself.
        return new ItemStack(level.getBlockState(heart(pos, state)).getBlock());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
