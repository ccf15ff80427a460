/*
 * Builds one block type for every standalone machine, with its entity supplied by the factory
 * given to the constructor. Use, ticking and comparator reads all find the machine through the
 * block entity at the position and call into it. On the server the ticker runs serverTick; on the
 * client it only drives the refinery's effect while it works. Rotation and mirroring change only
 * FACING.
 */
package me.welbevik.unbound.block.machine;

import java.util.function.BiFunction;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.menu.PanelMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The block of a standalone machine. Each machine gives its own block entity factory; the block
 * faces its placer, opens the machine's panel and ticks it.
 */
public class MachineBlock extends Block implements EntityBlock {

    /**
     * Only the four horizontal directions; NORTH is the default until placement sets it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Called by newBlockEntity for each block entity this block creates, so the concrete machine
     * type comes from here and not from this class.
     */
    private final BiFunction<BlockPos, BlockState, ? extends MachineBlockEntity> entity;

    public MachineBlock(BiFunction<BlockPos, BlockState, ? extends MachineBlockEntity> entity,
                        BlockBehaviour.Properties properties) {
        super(properties);
        this.entity = entity;
        // The state definition is built during super() from createBlockStateDefinition, so FACING
        // already exists when the default is set here.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns back toward the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Whatever the factory returns becomes the entity, and it is always a MachineBlockEntity,
        // which the use, ticker and comparator checks below rely on.
        return entity.apply(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The panel opens on the server; both sides return SUCCESS so the hand swings.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            // The machine acts as the panel's host and supplies the menu type; if the entity is
            // missing, nothing opens, yet the use still succeeds.
            PanelMenu.open(server, machine, machine.menu());
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned for every entity type on both sides; each lambda checks the
        // entity's type itself, so any other entity is skipped.
        if (level.isClientSide()) {
            // Only the refinery smokes, and only while it works.
            return (lvl, pos, blockState, blockEntity) -> {
                if (blockEntity instanceof RefineryBlockEntity refinery && refinery.working()) {
                    ModCommon.client().refineryTick(refinery);
                }
            };
        }
        return (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof MachineBlockEntity machine) machine.serverTick();
        };
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction via) {
        // Without a machine entity at the position the comparator reads 0.
        return level.getBlockEntity(pos) instanceof MachineBlockEntity machine ? machine.signal() : 0;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the GeckoLib renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation of the current facing, which goes back through rotate:
        // under LEFT_RIGHT a NORTH machine turns half around to SOUTH, while an EAST one keeps its
        // facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
