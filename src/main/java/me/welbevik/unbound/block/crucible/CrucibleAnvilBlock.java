/*
 * The block players use to wake the forge. The awake flag lives in the block entity, and the LIT
 * property makes it visible. On the server, bare-handed use while asleep either wakes it at once
 * (creative and sneaking) or sends the price card. Use while awake sends a hint chosen by the
 * player's progress. Holding an item that is part of the price checks worthiness, takes the price
 * and wakes the entity; failures refuse and send the card again.
 */
package me.welbevik.unbound.block.crucible;

import java.util.List;

import me.welbevik.unbound.network.CruciblePayload;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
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

// The Crucible forge. While asleep, using it shows the price needed to wake it; paying
// that price (or sneaking in creative) wakes it. Once awake, using it gives a hint.

public final class CrucibleAnvilBlock extends Block
        implements EntityBlock, CrucibleProbe {

    /** Glowing once it stands awake. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Set at placement to face the placer, and kept consistent by rotate and mirror.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Three boxes in sixteenths of a block: a full-width base up to y 5 spanning z 2 to 14, a
     * narrower waist from 3 to 13 between y 5 and 9, and a full-width top from y 9 to 16 spanning
     * z 1 to 15.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            box(0, 0, 2, 16, 5, 14),
            box(3, 5, 4, 13, 9, 12),
            box(0, 9, 1, 16, 16, 15));

    public CrucibleAnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every new block starts unlit and facing north; getStateForPlacement replaces the facing
        // when a player places it.
        registerDefaultState(stateDefinition.any()
                .setValue(LIT, false)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, otherwise the setValue calls in the constructor
        // would be rejected by the state definition.
        builder.add(LIT, FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal direction is the one the player looks along, so the opposite points back
        // at them: a player looking north gets a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every state, whatever FACING holds.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity holds the awake flag that the use methods read and change.
        return new CrucibleAnvilBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned on both sides and for any type; the entity's tick splits server
        // work from client particles itself, and the instanceof check skips any other entity.
        return (tickLevel, tickPos, tickState, entity) -> {
            if (entity instanceof CrucibleAnvilBlockEntity anvil) {
                anvil.tick(tickLevel);
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all effects happen on the server path below.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof CrucibleAnvilBlockEntity anvil)) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;

        // Bare-handed use depends on whether it is awake or asleep.
        if (!anvil.awake()) {
            // Creative players can wake it directly by sneaking.
            if (player.hasInfiniteMaterials() && player.isSecondaryUseActive()) {
                // Skips the price entirely, but it is reached only while the entity is asleep.
                anvil.awaken(serverLevel, serverPlayer);
                return InteractionResult.SUCCESS;
            }
            // Otherwise show the forge's price card.
            show(serverPlayer, pos, true);
            return InteractionResult.SUCCESS;
        }

        // Awake: the hint depends on whether the player has beaten the last giant.
        boolean victor = ProgressManager.of(serverPlayer).has("boss/last_giant");
        Notice.send(player, Notice.Kind.HINT, Crucible.text(victor ? "awake.victor" : "awake.down"));
        // A null player in playSound means every nearby player hears it, the user included.
        level.playSound(null, pos, ModSounds.of("act.crucible.threshold"), SoundSource.BLOCKS, 0.6f, 1.4f);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity entity = level.getBlockEntity(pos);
        // Items matter only while asleep; once awake, or if the entity is missing, use falls
        // through to useWithoutItem and its hint.
        if (!(entity instanceof CrucibleAnvilBlockEntity anvil) || anvil.awake()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        List<ItemStack> price = Crucible.price();
        // Matching is by item type alone, so any stack of a price item opens the payment path
        // whatever its size; whether the full price is held is left to Crucible.take.
        boolean priced = price.stream().anyMatch(entry -> entry.is(stack.getItem()));
        if (!priced) {
            // Blocks pass so they can still be placed; other items fall back to the empty-hand use.
            return stack.getItem() instanceof BlockItem ? InteractionResult.PASS
                    : InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client a price item just reports success and does nothing.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // Checked before anything is taken, so an unworthy player keeps their items.
        if (!Crucible.worthy(serverPlayer)) {
            refuse(serverPlayer, pos, Crucible.text("unworthy"));
            return InteractionResult.SUCCESS;
        }
        // A non-null result means the player could not pay the full price.
        if (Crucible.take(player, price) != null) {
            refuse(serverPlayer, pos, Crucible.text("short"));
            return InteractionResult.SUCCESS;
        }
        // Reached only after a successful take, so the forge wakes only once the price is paid.
        anvil.awaken(serverLevel, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    /** Refuses with a hint and a sound, then shows the price card. */
    private static void refuse(ServerPlayer player, BlockPos pos, Component reason) {
        Notice.send(player, Notice.Kind.HINT, reason);
        // Denial sound at the forge; the card is sent afterwards so it shows the player's current
        // holdings.
        player.level().playSound(null, pos, ModSounds.of("act.crucible.threshold.deny"), SoundSource.BLOCKS, 0.6f, 1.2f);
        show(player, pos, true);
    }

    /** Sends the forge's card: each requirement and whether this player meets it. */
    private static void show(ServerPlayer player, BlockPos pos, boolean hint) {
        // Each need becomes one card line with its text, whether it is met, its item and how much
        // the player has.
        List<GateWakePayload.Line> lines = Crucible.needs(player).stream()
                .map(need -> new GateWakePayload.Line(need.text(), need.met(), need.item(), need.have()))
                .toList();
        // Every caller passes true for hint; the packet also carries whether the player has
        // infinite materials.
        Services.NETWORK.sendToPlayer(player, new CruciblePayload(pos, hint, lines, player.hasInfiniteMaterials()));
    }

    @Override
    public List<Component> probe(BlockState state) {
        // Reads LIT from the block state rather than the entity, matching what awaken lights.
        return List.of(Crucible.text(state.getValue(LIT) ? "probe.awake" : "probe.asleep"));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns the facing with the rotation: NORTH under CLOCKWISE_90 becomes EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation for the current facing: LEFT_RIGHT turns a north-facing
        // block 180 degrees to south and leaves an east-facing one as is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
