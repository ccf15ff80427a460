/*
 * Tracks with two boolean state properties whether a column sits directly above and below this
 * one, and picks the outline from them. Placement reads both vertical neighbours once; after that,
 * updateShape refreshes only the property on the side whose neighbour changed, so the flags follow
 * columns as they are stacked or broken. getShape then maps the pair to one of four outlines that
 * are built once, when the class loads.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A round column. Stacked columns join into one shaft: only the lowest has a base and only the
 * highest a capital.
 */
public class ColumnBlock extends Block {
    /** Another column stands on this one. */
    public static final BooleanProperty UP = BooleanProperty.create("up");
    /** This one stands on another column. */
    public static final BooleanProperty DOWN = BooleanProperty.create("down");

    /**
     * Coordinates are in sixteenths: the shaft is 10 wide, centred, and runs the full height of
     * the block.
     */
    private static final VoxelShape SHAFT = Block.box(3, 0, 3, 13, 16, 13);
    /**
     * Base and capital are 14 wide and 3 tall, so each flares 2 sixteenths past the shaft on every
     * side; the capital fills the top 3 sixteenths.
     */
    private static final VoxelShape BASE = Block.box(1, 0, 1, 15, 3, 15);
    private static final VoxelShape CAPITAL = Block.box(1, 13, 1, 15, 16, 15);
    /** Indexed by UP * 2 + DOWN. */
    private static final VoxelShape[] SHAPES = {
            Shapes.or(SHAFT, BASE, CAPITAL),
            Shapes.or(SHAFT, CAPITAL),
            Shapes.or(SHAFT, BASE),
            SHAFT,
    };

    public ColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both flags start false, so a column standing alone shows both base and capital.
        registerDefaultState(stateDefinition.any().setValue(UP, false).setValue(DOWN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, DOWN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, a column with another on top and nothing below has UP true and DOWN false,
        // giving index 2 + 0 = 2: shaft and base only.
        return SHAPES[(state.getValue(UP) ? 2 : 0) + (state.getValue(DOWN) ? 1 : 0)];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        return defaultBlockState()
                .setValue(UP, joins(context.getLevel().getBlockState(pos.above())))
                .setValue(DOWN, joins(context.getLevel().getBlockState(pos.below())));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // The flag is recomputed from the neighbour's new state, so breaking the column above sets
        // UP back to false and brings back this one's capital.
        if (direction == Direction.UP) return state.setValue(UP, joins(neighborState));
        if (direction == Direction.DOWN) return state.setValue(DOWN, joins(neighborState));
        // Changes on the four horizontal sides never touch either flag.
        return state;
    }

    /** Any column joins, so plain and aged columns stack into one shaft. */
    private static boolean joins(BlockState neighbor) {
        return neighbor.getBlock() instanceof ColumnBlock;
    }
}
