/*
 * Implements a hanging panel that stacks downward. It stays up under the same block or under a
 * sturdy downward face. It takes its horizontal axis from a curtain above, or else from the
 * placer's facing turned clockwise. END marks the panel with no curtain below it, and only END
 * panels use the shortened shape. updateShape keeps END in step with the block below and turns the
 * panel into air when the block above can no longer hold it.
 */
package me.welbevik.unbound.block.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A thin hanging panel that needs a sturdy ceiling or another curtain above
 * it. The lowest panel of a run is marked END and has a shorter shape.
 */
public final class CurtainBlock extends Block {
    /**
     * Only X or Z; the panel always hangs vertically.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty END = BooleanProperty.create("end");

    /**
     * Panels are 2 pixels thick, centred on the block; ALONG_X spans the full X width and sits
     * between z 7 and 9.
     */
    private static final VoxelShape ALONG_X = Block.box(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    private static final VoxelShape ALONG_Z = Block.box(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);
    /**
     * END shapes start at y 5, leaving the lower 5 pixels of the lowest panel open.
     */
    private static final VoxelShape END_X = Block.box(0.0, 5.0, 7.0, 16.0, 16.0, 9.0);
    private static final VoxelShape END_Z = Block.box(7.0, 5.0, 0.0, 9.0, 16.0, 16.0);

    public CurtainBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // END defaults to true because a lone panel is also the bottom of its run.
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X)
                .setValue(END, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, END);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean alongX = state.getValue(AXIS) == Direction.Axis.X;
        if (state.getValue(END)) {
            return alongX ? END_X : END_Z;
        }
        return alongX ? ALONG_X : ALONG_Z;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState ceiling = level.getBlockState(above);
        // is(this) matches only this exact block instance; any other block must give a sturdy
        // downward face to hold the panel.
        return ceiling.is(this) || ceiling.isFaceSturdy(level, above, Direction.DOWN);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        LevelReader level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState above = level.getBlockState(pos.above());
        // Continuing a run keeps its orientation. Otherwise, a player facing north gets EAST after
        // the clockwise turn, so axis X, and the panel spans across their view.
        Direction.Axis axis = above.is(this)
                ? above.getValue(AXIS)
                : context.getHorizontalDirection().getClockWise().getAxis();
        BlockState placed = defaultBlockState()
                .setValue(AXIS, axis)
                .setValue(END, !level.getBlockState(pos.below()).is(this));
        // Returning null cancels the placement when nothing above holds the panel.
        return placed.canSurvive(level, pos) ? placed : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // Only a change above can remove support; returning air breaks the panel.
        if (direction == Direction.UP && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (direction == Direction.DOWN) {
            // A change below recomputes END: placing a curtain under this one clears it, and
            // removing that curtain sets it again.
            return state.setValue(END, !neighborState.is(this));
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Half turns and no rotation leave a horizontal axis unchanged; only quarter turns swap X
        // and Z.
        if (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90) {
            return state;
        }
        return state.setValue(AXIS,
                state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
    }
}
