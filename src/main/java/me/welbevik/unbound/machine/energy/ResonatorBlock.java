/*
 * Block for a relay that holds one of four foci, stored as the FOCUS state property. When a player
 * uses a different focus item on it, the server swaps that focus into the state. Unless the player
 * has infinite materials, the held item is traded for the old focus. The crystal then flashes and
 * chimes, and the block entity is told to retune. Other items, and the focus already fitted, fall
 * through to the relay's own handling.
 */
package me.welbevik.unbound.machine.energy;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A Relay wearing a focus. */
public final class ResonatorBlock extends RelayBlock {

    public static final IntegerProperty FOCUS = IntegerProperty.create("focus", 0, 3);

    /**
     * Indexed by FOCUS: entry i is the item for focus value i.
     */
    private static final List<Identifier> FOCI = List.of(
        Identifier.withDefaultNamespace("quartz"),
        ModCommon.id("moonstone"),
        ModCommon.id("fire_opal"),
        ModCommon.id("methane_ice")
    );

    public ResonatorBlock(BlockBehaviour.Properties settings) {
        super(false, settings);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(FOCUS, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FOCUS);
    }

    public static Item focusItem(int focus) {
        // Out-of-range values are clamped rather than throwing, so -1 maps to the first item and 7
        // to the last.
        return BuiltInRegistries.ITEM.getValue(FOCI.get(Math.clamp(focus, 0, FOCI.size() - 1)));
    }

    /** Index of the focus {@code stack} shines as, or {@code -1} if it is no focus at all. */
    public static int focusOf(ItemStack stack) {
        for (int i = 0; i < FOCI.size(); i++) {
            // An empty stack matches no focus and yields -1.
            if (!stack.isEmpty() && stack.is(focusItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        int focus = focusOf(stack);
        if (focus < 0 || focus == state.getValue(FOCUS)) {
            // Non-focus items and the focus already fitted get the inherited relay behaviour.
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        if (level instanceof ServerLevel server) {
            // The old focus is read before setBlock so that its item can be handed back.
            int was = state.getValue(FOCUS);
            server.setBlock(pos, state.setValue(FOCUS, focus), Block.UPDATE_ALL);
            // Players with infinite materials keep the held item and get no old focus back.
            if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
                player.getInventory().placeItemBackInInventory(new ItemStack(focusItem(was)), Prediction.SERVER_ONLY);
            }
            Vec3 crystal = Vec3.atLowerCornerOf(pos).add(RelayBlockEntity.CRYSTAL);
            // The tint uses focus plus one, which matches the grade RelayBlockEntity reports. For
            // example, switching quartz (0) to moonstone (1) flashes color(2) and plays the link
            // sound at pitch 0.8 + 0.25 = 1.05.
            Beams.lit(server, crystal, Beams.color(focus + 1), 1.2f);
            server.playSound(null, pos, ModSounds.of("net.place"), SoundSource.BLOCKS, 1.0f, 1.2f);
            server.playSound(null, pos, ModSounds.of("net.link"), SoundSource.BLOCKS, 0.8f, 0.8f + 0.25f * focus);
            if (server.getBlockEntity(pos) instanceof RelayBlockEntity node) {
                node.retuned();
            }
        }
        // The client also returns SUCCESS when the focus differs, without changing anything.
        return InteractionResult.SUCCESS;
    }
}
