package me.welbevik.unbound.block.airlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A door whose frame is {@link #WIDE} cells wide and {@link #TALL} cells tall:
 * a heart block carrying the block entity, plus invisible
 * {@link AirlockPartBlock}s filling the remaining cells. Right-click on any
 * cell toggles all of them.
 */
public final class AirlockBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** The door's frame spans this many cells along its partner axis. */
    public static final int WIDE = 2;
    /** The door's frame spans this many cells vertically. */
    public static final int TALL = 3;
    /** Ticks an opened door waits before letting itself close. */
    public static final int STAYS_OPEN = 60;

    // A thin slab centred in the cell, lying across the facing axis.
    private static final VoxelShape ALONG_X = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape ALONG_Z = Block.box(6, 0, 0, 10, 16, 16);

    public AirlockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The partner axis — the direction the frame extends sideways from the heart. */
    public static Direction side(Direction facing) {
        // Clockwise of facing: a door facing SOUTH extends WEST, which is to the left of a player
        // who placed it while looking north.
        return facing.getClockWise();
    }

    /**
     * All cells the door occupies: {@link #WIDE} columns along {@link #side}
     * and {@link #TALL} rows upward, starting at the heart.
     */
    public static List<BlockPos> cells(BlockPos heart, Direction facing) {
        // Row-major with the heart first, so list index = y * WIDE + s, the same numbering as
        // AirlockPartBlock.INDEX: 0 is the heart and 5 the top cell on the far side. Only
        // positions are computed; nothing here checks what blocks stand there.
        List<BlockPos> result = new ArrayList<>(WIDE * TALL);
        for (int y = 0; y < TALL; y++) {
            for (int s = 0; s < WIDE; s++) {
                result.add(heart.relative(side(facing), s).above(y));
            }
        }
        return result;
    }

    /**
     * Nothing solid while the door is open, so it can be walked through;
     * otherwise a thin slab across the facing axis.
     */
    public static VoxelShape shape(BlockState state) {
        if (state.getValue(OPEN)) return Shapes.empty();
        // FACING along Z puts the door plane across X, hence ALONG_X, and the reverse for an X
        // facing.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // State changes only on the server, and the client sees them through the block update.
        // Both sides still report SUCCESS.
        if (level instanceof ServerLevel serverLevel) {
            toggle(serverLevel, pos, !state.getValue(OPEN));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Set the door's state, playing a sound and notifying the BE so it can
     * arm its autoclose timer. Does nothing if the door is already in that state.
     */
    public static void toggle(ServerLevel level, BlockPos any, boolean open) {
        // The position passed in must be the heart. The state read here must be an AirlockBlock,
        // and the cells are laid out from it, so a part position makes this a no-op. Parts resolve
        // their heart through AirlockPartBlock.heart first.
        BlockState state = level.getBlockState(any);
        if (!(state.getBlock() instanceof AirlockBlock) || state.getValue(OPEN) == open) return;

        for (BlockPos cell : cells(any, state.getValue(FACING))) {
            BlockState there = level.getBlockState(cell);
            // Cells may hold other blocks if the frame was partly replaced. Only the door's own
            // blocks are changed, and the property check keeps setValue from throwing on states
            // without OPEN.
            if (!there.hasProperty(OPEN)) continue;
            if (there.getBlock() instanceof AirlockBlock || there.getBlock() instanceof AirlockPartBlock) {
                level.setBlock(cell, there.setValue(OPEN, open), Block.UPDATE_ALL);
            }
        }
        // Only the heart carries the block entity, so the auto-close timer is armed or cleared
        // there.
        if (level.getBlockEntity(any) instanceof AirlockBlockEntity airlock) airlock.opened(open);
        // Played one cell above the heart, in the middle row of the three-tall frame.
        level.playSound(null, any.above(), open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.9F, 0.8F);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos heart, boolean moving) {
        super.affectNeighborsAfterRemoval(state, level, heart, moving);
        // Only AirlockPartBlocks are removed, and removeBlock gives no drops. A removed part's own
        // hook then finds no AirlockBlock at the heart, so the two removal hooks never call each
        // other back.
        for (BlockPos cell : cells(heart, state.getValue(FACING))) {
            if (level.getBlockState(cell).getBlock() instanceof AirlockPartBlock) {
                level.removeBlock(cell, false);
            }
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirlockBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // No ticker on the client, so the auto-close timer only ever runs on the server.
        if (level.isClientSide()) return null;
        return (serverLevel, pos, blockState, be) -> {
            if (be instanceof AirlockBlockEntity airlock) airlock.tick();
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation it implies for this facing, so FACING stays
        // horizontal.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
