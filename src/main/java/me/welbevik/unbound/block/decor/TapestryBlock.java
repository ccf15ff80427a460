/*
 * A flat, one-pixel-thick wall decoration that hangs on the block behind its woven side. Placement
 * chooses the facing from the clicked face or the player's view, and refuses the spot if no wall
 * would hold it. An update from the wall side removes the tapestry once that wall stops holding
 * it.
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

/** A woven tapestry of one world, hung flat against a wall. It comes down with its wall. */
public class TapestryBlock extends Block {
    /** The woven side, facing away from the wall. */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** One pixel of cloth against the south wall, for a tapestry facing north. */
    private static final Map<Direction, VoxelShape> SHAPES = ModBlock.rotateHorizontal(Block.box(0, 0, 15, 16, 16, 16));

    public TapestryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here before any state can carry it; setting an unregistered
        // property on a state throws.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looked up by facing, so the one-pixel slab sits flush against whichever wall holds the
        // tapestry.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        // For a tapestry facing north, the wall is the block to its south, and that block's north
        // face, the one touching the cloth, must be sturdy.
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Hangs on the clicked wall; a click on a floor or ceiling hangs it on the wall ahead.
        Direction face = context.getClickedFace();
        // Clicking a floor while looking east gives facing west, so the cloth hangs on a wall to
        // the east with its woven side toward the player.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        BlockState placed = defaultBlockState().setValue(FACING, facing);
        // Returning null cancels the placement when no wall would hold the tapestry.
        return placed.canSurvive(context.getLevel(), context.getClickedPos()) ? placed : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // Only changes on the wall side are checked; when the wall no longer holds it, turning to
        // air takes the tapestry down.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into a rotation for the current facing, so mirroring reuses the rotate
        // logic.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
