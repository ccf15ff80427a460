package me.welbevik.unbound.block.gate;

import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One block of a ring's shell, found around a {@linkplain GateCoreBlock core}.
 */
public final class GateFrameBlock extends Block {
    /** Whether the frame is lit. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** The world the frame belongs to, taken from the level it is placed in. */
    public static final EnumProperty<GateWorld> WORLD = GateWorld.PROPERTY;

    /**
     * Unlit and EARTH until placement sets the world from the level.
     */
    public GateFrameBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()//
                .setValue(LIT, false)//
                .setValue(WORLD, GateWorld.EARTH));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, WORLD);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The world comes from the level the block is placed in, never from the item.
        return defaultBlockState().setValue(WORLD, GateWorld.of(context.getLevel()));
    }

    /**
     * With an empty main hand, a frame that is not part of a complete ring either gives a hint or, when sneaking, is taken back into
     * the inventory.
     */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
            final BlockHitResult hit) {
        // PASS when something is held or the frame belongs to a complete ring, so frames of a
        // built ring are never picked up or hinted at.
        if (!player.getMainHandItem().isEmpty() || GateStructure.ringOf(level, pos) != null) {
            return InteractionResult.PASS;
        }
        // Only the server acts, but SUCCESS is returned on both sides so the client shows the
        // interaction.
        if (level instanceof ServerLevel) {
            if (player.isSecondaryUseActive()) {
                takeBack(level, pos, player, new ItemStack(this));
            } else {
                Notice.send(player, Notice.Kind.HINT, GateCoreBlock.message("loose"));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Removes the block and puts the given stack into the player's inventory, unless the player has infinite materials. */
    static void takeBack(final Level level, final BlockPos pos, final Player player, final ItemStack back) {
        // removeBlock drops nothing, so the stack is handed back by hand below.
        level.removeBlock(pos, false);
        level.playSound(null, pos, SoundEvents.DEEPSLATE_TILES_BREAK, SoundSource.BLOCKS, 1, 0.9f);
        if (player.hasInfiniteMaterials()) {
            return;
        }
        // First pass tops up matching stacks, second fills empty slots, both skipping the selected slot; whatever is left goes back the
        // usual way.
        final var inventory = player.getInventory();
        // `inventory.add` shrinks `back` as it goes, so both loops stop as soon as it is used up.
        for (var allowStarted = 0; allowStarted < 2 && !back.isEmpty(); allowStarted++) {
            for (var slot = 0; slot < Inventory.INVENTORY_SIZE && !back.isEmpty(); slot++) {
                final var held = inventory.getItem(slot);
                final var stackable = allowStarted == 0 ? !held.isEmpty() && ItemStack.isSameItemSameComponents(held, back)
                        : held.isEmpty();
                // The selected slot is skipped in both passes. Each filled slot is sent to the
                // client right away.
                if (slot != inventory.getSelectedSlot() && stackable && inventory.add(slot, back) && player instanceof ServerPlayer server) {
                    server.connection.send(inventory.createInventoryUpdatePacket(slot));
                }
            }
        }
        // Gets only what the two passes could not place, which may be nothing.
        inventory.placeItemBackInInventory(back, Prediction.SERVER_ONLY);
    }
}
