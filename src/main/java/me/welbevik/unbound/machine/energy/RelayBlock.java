package me.welbevik.unbound.machine.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A relay: an energy node that only carries, linking beams to other nodes. A pole stands on its
 * block; a through relay (the bushing) is a whole block set into a wall, with a beam end on either
 * side along its facing.
 */
public class RelayBlock extends Block implements EntityBlock {

    /** Any of the six directions, since a bushing may sit in a floor or a ceiling as well. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /** A 6 by 6 pixel post, the full height of the block; its top is where the wires meet. */
    private static final VoxelShape POLE = Block.box(5, 0, 5, 11, 16, 11);

    private final boolean through;

    public RelayBlock(boolean through, BlockBehaviour.Properties properties) {
        super(properties);
        this.through = through;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Whether beams pass through this block, ending on both sides along {@link #FACING}. */
    public boolean through() {
        return through;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A through relay runs along the line the player looks, so it pierces the wall it is set
        // into; every other relay turns its front back toward the player.
        Direction facing = through
                ? context.getNearestLookingDirection().getOpposite()
                : context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return through ? Shapes.block() : POLE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // drawn by the GeckoLib renderer
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RelayBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                          BlockEntityType<T> type) {
        // Only the server keeps the relay on its grid; the client has nothing to tick.
        if (level.isClientSide()) {
            return null;
        }
        return (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof RelayBlockEntity relay) relay.serverTick();
        };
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
