/*
 * Handles the loom heddle block. An unawakened heddle either shows the requirements board or, when
 * a price item is used on it, checks readiness and takes the payment before calling awaken on its
 * entity. Creative players awaken it by sneaking with an empty hand. Once awake, a click gives
 * only a hint. The ticker forwards every tick to the entity, and FACING follows rotation and
 * mirroring.
 */
package me.welbevik.unbound.block.loom;

import java.util.List;

import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.network.LoomPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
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

import org.jspecify.annotations.Nullable;

/**
 * Ткацкий станок: пробуждается платой, если игрок выполнил требования;
 * иначе показывает табло требований.
 */
public final class LoomHeddleBlock extends Block implements EntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * A horizontal facing that only rotate and mirror change here.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public LoomHeddleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to unlit, facing north.
        registerDefaultState(stateDefinition.any().setValue(LIT, false).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LoomHeddleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned on both sides and for any type, and the lambda ticks only entities
        // that are heddles.
        return (lvl, pos, st, be) -> {
            if (be instanceof LoomHeddleBlockEntity heddle) heddle.tick(lvl);
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof LoomHeddleBlockEntity heddle
                && player instanceof ServerPlayer online) {
            // Item uses on an awake heddle fall through to this method, so they also end at this
            // hint.
            if (heddle.awake()) {
                // Станок уже пробуждён: только подсказка.
                Notice.send(player, Notice.Kind.HINT, Loom.text("awake.hint"));
                return InteractionResult.SUCCESS;
            }
            // Sneaking with infinite materials awakens the heddle without the price or readiness
            // check.
            if (player.hasInfiniteMaterials() && player.isSecondaryUseActive()) {
                heddle.awaken(server, online);
            } else {
                show(online, pos);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND hands the click to useWithoutItem, which shows the hint or the
        // board.
        if (!(level.getBlockEntity(pos) instanceof LoomHeddleBlockEntity heddle) || heddle.awake()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        List<ItemStack> price = Loom.price();
        // Any one price item in hand starts the payment, which then takes the whole price.
        boolean inPrice = price.stream().anyMatch(item -> item.is(stack.getItem()));
        if (!inPrice) {
            // Не предмет платы: блоки ставятся, прочее — как пустой рукой.
            return stack.getItem() instanceof BlockItem ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client this falls through to SUCCESS with no checks, and the server makes the
        // decision.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer online) {
            // Readiness is checked before take, so an unready player loses nothing.
            if (!Loom.worthy(online)) {
                refuse(online, pos, Loom.text("unworthy"));
                return InteractionResult.SUCCESS;
            }
            // take returns null once the full price has been taken. Any shortfall leaves the
            // inventory untouched.
            if (Loom.take(player, price) != null) {
                refuse(online, pos, Loom.text("short"));
                return InteractionResult.SUCCESS;
            }
            // Reached only after payment, or with infinite materials, where take takes nothing.
            heddle.awaken(server, online);
        }
        return InteractionResult.SUCCESS;
    }

    /** Отказ: подсказка, звук и табло требований. */
    private static void refuse(ServerPlayer player, BlockPos pos, Component reason) {
        // Each refusal both explains and reopens the board, so the player sees which rows are
        // missing.
        Notice.send(player, Notice.Kind.HINT, reason);
        player.level().playSound(null, pos, ModSounds.of("act.loom.heddle.deny"), SoundSource.BLOCKS, 0.6F, 1.2F);
        show(player, pos);
    }

    /** Отправляет игроку табло требований. */
    static void show(ServerPlayer player, BlockPos pos) {
        // Each requirement row becomes one payload line, keeping its text, met flag, item and held
        // count.
        List<GateWakePayload.Line> lines = Loom.needs(player).stream()
                .map(need -> new GateWakePayload.Line(need.text(), need.met(), need.item(), need.have()))
                .toList();
        // The payload carries the heddle position, a flag set to true, the lines and whether the
        // player has infinite materials.
        Services.NETWORK.sendToPlayer(player, new LoomPayload(pos, true, lines, player.hasInfiniteMaterials()));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; LIT is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that maps the current facing, reusing rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
