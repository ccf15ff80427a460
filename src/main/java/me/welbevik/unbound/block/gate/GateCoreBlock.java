/*
 * The block side of a gate: it holds the core's facing, lit and world state, creates and ticks its
 * GateBlockEntity, and turns clicks into checks, awakening or travel. An empty-hand click on the
 * server checks, in order, that the dimension maps to a world, that the frame is whole and that
 * the gate is awake, answering with a notice, a takedown, the needs list or a travel offer. An
 * item click matters only on a dormant gate in a known world when the item is in that world's
 * awakening kit. It then checks the frame, worthiness and the kit before waking the gate and
 * granting progress, and any other item click falls through.
 */
package me.welbevik.unbound.block.gate;

import java.util.List;

import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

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

import org.jspecify.annotations.Nullable;

/**
 * The core of a gate. It is awakened with the world's awakening items, and once
 * awake, used with an empty hand to travel.
 */
public final class GateCoreBlock extends Block implements EntityBlock {

    /**
     * LIT and WORLD are rewritten by the block entity as it kindles, sleeps and attunes, while
     * FACING tells GateStructure which way to look for the frame.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<GateWorld> WORLD = GateWorld.PROPERTY;

    public GateCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The defaults are north, unlit and earth; placement replaces the facing and world at
        // once.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(WORLD, GateWorld.EARTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, WORLD);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The core faces back toward the placer, so a player looking north places a core facing
        // south. WORLD is read from the level now, so it is right before the first attune, which
        // runs only every twenty ticks.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WORLD, GateWorld.of(context.getLevel()));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The same ticker is returned for any requested type, so the instanceof check skips other
        // block entities. The client half advances the opening and spawns particles, and the
        // server half also rechecks the frame.
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (!(blockEntity instanceof GateBlockEntity gate)) return;
            if (tickLevel.isClientSide()) GateBlockEntity.clientTick(tickLevel, pos, tickState, gate);
            else GateBlockEntity.serverTick(tickLevel, pos, tickState, gate);
        };
    }

    // --- Activation ----------------------------------------------------------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client this only reports success; every check and effect happens on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof GateBlockEntity gate)) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer traveller)) return InteractionResult.SUCCESS;

        World world = Worlds.of(level.dimension());
        // A dimension with no World entry has no gate rules, so the click is refused outright.
        if (world == null) {
            Notice.send(player, Notice.Kind.DENY, message("nowhere"));
            return InteractionResult.SUCCESS;
        }

        // An unfinished frame is a decoration, not a portal. Say how much it still needs.
        int missing = GateStructure.missing(level, pos, gate.facing());
        // missing counts the frame blocks still absent. Crouching with an empty main hand takes
        // the gate down through GateFrameBlock.takeBack, handing back an item of this core block.
        if (missing > 0) {
            // Crouched and empty-handed, the player takes the gate down instead.
            if (player.isSecondaryUseActive() && player.getMainHandItem().isEmpty())
                GateFrameBlock.takeBack(level, pos, player, new ItemStack(this));
            else Notice.send(player, Notice.Kind.DENY, message("unfinished", missing));
            return InteractionResult.SUCCESS;
        }

        // A dormant gate answers with what it needs.
        if (!gate.active()) {
            // A whole but dormant frame shows the player the full requirement list instead of
            // travelling.
            showNeeds(traveller, pos, world);
            return InteractionResult.SUCCESS;
        }

        // Only an awake gate with a whole frame reaches this point.
        GateTravel.offer(traveller, server, pos, gate.facing());
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // The fallback used throughout: a BlockItem returns PASS so the held block places
        // normally, and anything else returns TRY_WITH_EMPTY_HAND so useWithoutItem runs instead.
        if (!(level.getBlockEntity(pos) instanceof GateBlockEntity gate)) return stack.getItem() instanceof BlockItem
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;

        if (!gate.active()) {
            World world = Worlds.of(level.dimension());
            if (world == null) return stack.getItem() instanceof BlockItem
                    ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;

            // Only an item of this world's awakening kit wakes the gate. Any other item
            // is a plain click: blocks place as usual, and anything else falls back to
            // the empty-hand interaction.
            List<ItemStack> kit = GateRules.awakening(world);
            // The match is by item alone, with the count ignored; GateTravel.take checks the
            // amounts later.
            if (kit.stream().noneMatch(required -> required.is(stack.getItem())))
                return stack.getItem() instanceof BlockItem
                        ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;

            // On the client a kit item just reports success, leaving the real work to the server.
            if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer traveller))
                return InteractionResult.SUCCESS;

            // The frame is checked before worthiness and before any items are taken.
            int missing = GateStructure.missing(level, pos, gate.facing());
            if (missing > 0) {
                Notice.send(player, Notice.Kind.DENY, message("incomplete", missing));
                return InteractionResult.SUCCESS;
            }
            // Worthiness is checked before the kit is taken.
            if (!GateRules.worthy(traveller, world)) {
                refuse(traveller, pos, world, message("unready"));
                return InteractionResult.SUCCESS;
            }

            // take yields null when the whole kit was taken; otherwise it yields the stack that
            // fell short, whose count and name fill the message.
            ItemStack shortfall = GateTravel.take(player, kit);
            if (shortfall != null) {
                refuse(traveller, pos, world, message("lacking", shortfall.getCount(), shortfall.getHoverName()));
                return InteractionResult.SUCCESS;
            }

            // The gate is dormant here, so awaken runs in full. Progress is then granted under
            // "gate/" plus the world id, for example "gate/" + id.
            gate.awaken(server, traveller);
            ProgressManager.grant(traveller, "gate/" + world.id());
            Notice.send(player, Notice.Kind.DONE, message("awakened"));
            return InteractionResult.SUCCESS;
        }

        // Awake, the gate takes no items: travel is a right-click with an empty hand.
        return stack.getItem() instanceof BlockItem
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Refuse {@code traveller}, and show exactly what is still owed. */
    private static void refuse(ServerPlayer traveller, BlockPos pos, World world, Component message) {
        // A refusal sends a hint notice and plays the deny sound at the core, then sends the same
        // needs list a dormant gate shows.
        Notice.send(traveller, Notice.Kind.HINT, message);
        traveller.level().playSound(null, pos, ModSounds.of("act.gate.deny"), SoundSource.BLOCKS, 0.6f, 1.4f);
        showNeeds(traveller, pos, world);
    }

    /** Send the client the full list of requirements and whether each is met. */
    private static void showNeeds(ServerPlayer traveller, BlockPos pos, World world) {
        // Each need becomes one payload line carrying its text, whether it is met, its item and
        // the amount held. The hasInfiniteMaterials flag is sent along with them.
        List<GateWakePayload.Line> lines = GateRules.needs(traveller, world).stream()
                .map(need -> new GateWakePayload.Line(need.text(), need.met(), need.item(), need.have()))
                .toList();
        Services.NETWORK.sendToPlayer(traveller,
                new GateWakePayload(pos, world.id(), lines, traveller.hasInfiniteMaterials()));
    }

    /**
     * Every gate message shares one key prefix, so message("unfinished", 3) becomes
     * "message.unbound.gate.unfinished" with 3 as its argument.
     */
    static Component message(String key, Object... args) {
        return Component.translatable("message.unbound.gate." + key, args);
    }

    // --- State ---------------------------------------------------------------

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; LIT and WORLD carry over unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

}
