/*
 * Runs the core block of the Edge ring: it holds a ring block entity that ticks on every side, and
 * it turns player clicks into awakening the ring, calling its boss, or showing what is still
 * missing. A click with a held item goes to useItemOn. If the item is a price material, the server
 * checks progress through EdgeRing.worthy, takes payment through EdgeRing.take, and only then
 * calls awaken or call on the ring entity. Any other click, or a failed check, ends in show, which
 * scans the ring and sends its filled links and requirement lines to the player's screen.
 */
package me.welbevik.unbound.block.edge;

import java.util.List;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The core of the Edge ring. Paying the price awakens a dormant ring, or calls
 * the boss once the ring is awake; otherwise the ring's requirements are shown.
 */
public final class EdgeCoreBlock extends Block implements EntityBlock {
    /**
     * Unlit by default. AXIS only takes horizontal axes, and rotate swaps it between X and Z.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public EdgeCoreBlock(Properties properties) {
        super(properties);
        // A fresh core is unlit and lies along X.
        registerDefaultState(stateDefinition.any().setValue(LIT, false).setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, AXIS);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EdgeRingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is returned for every level and block entity type, so ticking runs on
        // both client and server. The instanceof check skips any other entity.
        return (lvl, pos, st, be) -> {
            if (be instanceof EdgeRingBlockEntity ring) ring.tick(lvl);
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; every ring decision below is made on the server.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof EdgeRingBlockEntity ring)) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;

        // On an awake ring a nearby keeper blocks everything else. Creative sneaking calls the
        // boss for free. Once the boss is beaten, a plain press only says the ring is closed,
        // while a sneaking press falls through to show the call requirements.
        if (ring.awake()) {
            // Runs on every press of an awake ring, so the blueprint is granted as soon as the
            // threshold tablet is known.
            EdgeRing.blueprint(serverPlayer);
            if (ring.keeperNear(serverLevel)) Notice.send(player, Notice.Kind.DENY, EdgeRing.text("busy"));
            else if (player.hasInfiniteMaterials() && player.isSecondaryUseActive()) ring.call(serverLevel, serverPlayer);
            else if (ProgressManager.of(serverPlayer).has("boss/" + EdgeRing.BOSS)
                    && !player.isSecondaryUseActive()) {
                Notice.send(player, Notice.Kind.DENY, EdgeRing.text("closed"));
            }
            else show(serverPlayer, pos, ring, false);
            // Each server path returns SUCCESS, even when only a notice was sent.
            return InteractionResult.SUCCESS;
        }
        // Creative players awaken the dormant ring directly by sneaking.
        if (player.hasInfiniteMaterials() && player.isSecondaryUseActive())
            ring.awaken(serverLevel, serverPlayer);
        else show(serverPlayer, pos, ring, true);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // wake picks the price: awakening while dormant, calling the boss once awake.
        if (!(level.getBlockEntity(pos) instanceof EdgeRingBlockEntity ring)) return InteractionResult.PASS;
        boolean wake = !ring.awake();
        List<ItemStack> price = EdgeRing.price(wake);
        // The ring takes only price materials; other held items keep their normal use.
        if (price.stream().noneMatch(p -> p.is(stack.getItem())))
            return stack.getItem() instanceof BlockItem ? InteractionResult.PASS
                    : InteractionResult.TRY_WITH_EMPTY_HAND;
        // A matching item already counts as success on the client, so the client does not fall
        // back to the empty-hand path.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // The keeper check applies only to calling; a dormant ring cannot be busy.
        if (!wake && ring.keeperNear(serverLevel)) {
            Notice.send(player, Notice.Kind.DENY, EdgeRing.text("busy"));
            return InteractionResult.SUCCESS;
        }

        // Materials are only taken once the player is worthy.
        int inserted = wake ? EdgeRing.scan(level, pos, ring.axis()).open() : 0;
        if (!EdgeRing.worthy(serverPlayer, inserted, wake)) {
            refuse(serverPlayer, pos, ring, wake, EdgeRing.text("unworthy")); return InteractionResult.SUCCESS;
        }
        // take checks every cost before removing anything, so a non-null shortfall means the
        // inventory is untouched.
        var short_ = EdgeRing.take(player, price);
        if (short_ != null) {
            refuse(serverPlayer, pos, ring, wake, EdgeRing.text("short"));
            return InteractionResult.SUCCESS;
        }

        // Runs only after both checks pass and payment has been taken.
        if (wake) ring.awaken(serverLevel, serverPlayer);
        else ring.call(serverLevel, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    /**
     * Gives a refused player three answers: a hint notice with the reason, a deny sound at volume
     * 0.6 and pitch 1.2, and the requirement screen for the same wake mode.
     */
    private static void refuse(ServerPlayer player, BlockPos pos, EdgeRingBlockEntity ring,
                               boolean wake, net.minecraft.network.chat.Component reason) {
        Notice.send(player, Notice.Kind.HINT, reason);
        player.level().playSound(null, pos, ModSounds.of("act.edge.heart.deny"),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.2f);
        show(player, pos, ring, wake);
    }

    /** Sends the ring's requirements and filled links to the player's screen. */
    private static void show(ServerPlayer player, BlockPos pos, EdgeRingBlockEntity ring, boolean wake) {
        // Rescans on each call, so the screen reflects the sockets as they are now.
        EdgeRing.Scan scan = EdgeRing.scan(player.level(), pos, ring.axis());
        List<me.welbevik.unbound.network.GateWakePayload.Line> lines = EdgeRing.needs(player, scan.open(), wake).stream()
                .map(n -> new me.welbevik.unbound.network.GateWakePayload.Line(n.text(), n.met(), n.item(), n.have())).toList();
        // Each of the eight low bits is one link; e.g. gaps 0b00000101 (links 0 and 2 open) gives
        // filled 0b11111010.
        int filled = ~scan.gaps() & 0xFF;  // gap bits → filled link bits
        Services.NETWORK.sendToPlayer(player, new me.welbevik.unbound.network.EdgeRingPayload(pos, wake, filled,
                lines, player.hasInfiniteMaterials()));
    }

    /** Quarter turns swap the horizontal axis. */
    @Override
    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        // Only quarter turns change the axis. A half turn keeps it, because X and Z are both
        // symmetric under 180°.
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
                state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            default -> state;
        };
    }
}
