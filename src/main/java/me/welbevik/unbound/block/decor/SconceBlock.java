/*
 * Hangs on a wall with a horizontal FACING that points away from that wall, using one outline
 * turned for each direction. Placement picks the facing from the clicked face or the player's
 * look, and refuses the placement unless the wall's face toward the sconce is sturdy; canSurvive
 * applies the same check. updateShape checks it again only when the neighbour behind changes, and
 * turns the sconce into air when the check fails.
 */
package me.welbevik.unbound.block.decor;

import java.util.Map;

import me.welbevik.unbound.mc.block.ModBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A light bracket hung on a wall. It falls when the wall behind it goes. */
public class SconceBlock extends Block {
    /** The way the sconce points, away from its wall. */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Back plate and cup, for a sconce on a south wall pointing north. */
    private static final Map<Direction, VoxelShape> SHAPES = ModBlock.rotateHorizontal(Block.box(5, 3, 10, 11, 13, 16));

    public SconceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        // The wall is the block opposite FACING, and the face tested is its side pointing back
        // along FACING toward the sconce; for a sconce facing north, the wall is to the south and
        // its north face must be sturdy.
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Set on a wall it points out of that wall; set on a floor or ceiling it hangs on the
        // wall the player faces.
        Direction face = context.getClickedFace();
        // Clicking a floor while looking east gives a west-facing sconce, whose wall must then be
        // the block to the east.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        BlockState placed = defaultBlockState().setValue(FACING, facing);
        // Returning null cancels the placement when there is no sturdy wall behind.
        return placed.canSurvive(context.getLevel(), context.getClickedPos()) ? placed : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // Changes on any other side cannot remove the support, so they skip the survival check.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating FACING also moves which neighbour counts as the wall, since canSurvive derives
        // it from FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
