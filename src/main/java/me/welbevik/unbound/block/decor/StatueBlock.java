package me.welbevik.unbound.block.decor;

import java.util.List;
import java.util.Map;

import me.welbevik.unbound.mc.block.ModBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A statue facing its placer. With upper boxes in the decor list it stands two blocks tall: the
 * top half is placed and removed with the bottom, and only the bottom drops the statue.
 */
public class StatueBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** The upper half of a two-block statue. */
    public static final BooleanProperty TOP = BooleanProperty.create("top");

    private final Map<Direction, VoxelShape> lower;
    private final Map<Direction, VoxelShape> upper;
    private final boolean tall;

    /** Boxes are given for a statue facing north, each half in its own block's sixteenths. */
    public StatueBlock(BlockBehaviour.Properties properties, List<double[]> lower, List<double[]> upper) {
        super(properties);
        this.lower = ModBlock.rotateHorizontal(FacingDecorBlock.shape(lower));
        this.upper = ModBlock.rotateHorizontal(FacingDecorBlock.shape(upper));
        this.tall = !upper.isEmpty();
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TOP, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TOP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return (state.getValue(TOP) ? upper : lower).get(state.getValue(FACING));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // A tall statue needs free room above it inside the world.
        if (tall && (level.isOutsideBuildHeight(pos.above())
                || !level.getBlockState(pos.above()).canBeReplaced(context))) {
            return null;
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (tall) level.setBlock(pos.above(), state.setValue(TOP, true), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        if (!tall) return state;
        // Each half goes when its other half is gone; the bottom drops the statue then.
        boolean top = state.getValue(TOP);
        if (direction == (top ? Direction.DOWN : Direction.UP)
                && !(neighborState.is(this) && neighborState.getValue(TOP) != top)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A creative player taking the top half takes the bottom with it, without a drop.
        if (tall && player.isCreative() && state.getValue(TOP)) {
            BlockPos below = pos.below();
            BlockState bottom = level.getBlockState(below);
            if (bottom.is(this) && !bottom.getValue(TOP)) {
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The top half is carried by the bottom, so one statue drops once.
        return state.getValue(TOP) ? List.of() : super.getDrops(state, params);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
