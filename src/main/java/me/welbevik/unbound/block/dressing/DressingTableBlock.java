/*
 * A horizontally facing block with a block entity that opens a per-player wardrobe menu on use,
 * hosted by that entity. On the server, using the table builds a Wardrobe from the player and the
 * table's entity and opens it through PanelMenu with the dressing-table menu type. The server-only
 * ticker hands each tick to the entity's serverTick, which is where IN_USE is kept. The block
 * itself draws nothing, and rotation and mirroring only move FACING.
 */
package me.welbevik.unbound.block.dressing;

import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The dressing table: using it opens the player's own {@link Wardrobe}, their suit layers, at
 * the table. The table glows while anyone has it open.
 */
public final class DressingTableBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Set by the block entity while any player's wardrobe is open here. */
    public static final BooleanProperty IN_USE = BooleanProperty.create("in_use");

    public DressingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Tables start out of use, so a freshly placed one stays dark until the block entity sets
        // IN_USE.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(IN_USE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be listed here, or setting them on a state throws.
        builder.add(FACING, IN_USE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a table facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DressingTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Each player gets a wardrobe of their own suit; the table only hosts it.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof DressingTableBlockEntity table) {
            // A fresh Wardrobe is built on every use, tied to this player and this table's block
            // entity, then opened with the dressing-table menu type.
            PanelMenu.open(server, new Wardrobe(server, table), ModMenus.DRESSING_TABLE.get());
        }
        // SUCCESS is returned on both sides, even when the block entity is missing, so the click
        // is always consumed.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients read IN_USE from the state, so only the server ticks.
        if (level.isClientSide()) return null;
        // The ticker is generic, so the entity is type-checked before serverTick; a position
        // holding some other entity is skipped.
        return (lvl, pos, blockState, blockEntity) -> {
            if (lvl instanceof ServerLevel server && blockEntity instanceof DressingTableBlockEntity table) {
                table.serverTick(server);
            }
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the GeckoLib renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; IN_USE is kept as it was.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
