/*
 * Runs a horizontally facing block with an AWAKE flag that players press to wake it, with the gate
 * set by each player's own progress. Both use handlers lead, on the server only, to press. press
 * finds which roads' wing keys the player lacks, then counts and takes 128 of each of three items
 * (creative skips both checks and the toll), then calls wake. wake sets AWAKE, wakes a nearby core
 * block, opens the heart puzzle, plays effects and grants "focus/heart" to qualifying players
 * within 64 blocks. Once AWAKE is set, later presses only report status or credit the presser.
 */
package me.welbevik.unbound.block.focus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The heart of the Focus. It can only be woken once all three lenses are lit, and then for a
 * toll of 128 of each of three materials. Waking it also wakes the central crystal, opens the
 * heart puzzle and credits nearby players who have lit every lens.
 */
public final class FocusHeartBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * False on placement and set true only by wake; press branches on it, so the toll is taken at
     * most once per heart block.
     */
    public static final BooleanProperty AWAKE = BooleanProperty.create("awake");

    /** Reach of the waking around the heart. */
    private static final double AROUND = 64.0D;

    public FocusHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts facing north and asleep; placement overrides only FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(AWAKE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, AWAKE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces back toward the placer, e.g. a player looking east places it facing west.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Game logic runs only on the server; the client still returns SUCCESS so the interaction
        // is consumed on both sides.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            press(server, pos, state, sp);
        }
        return InteractionResult.SUCCESS;
    }

    /** Pressing with anything in hand works too, unless sneaking. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // A sneaking player does not press from here; the result passes the interaction on instead
        // of consuming it.
        if (player.isSecondaryUseActive()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            press(server, pos, state, sp);
        }
        return InteractionResult.SUCCESS;
    }

    /** The roads whose lenses the player has not yet lit. */
    public static List<String> missing(Progress progress) {
        // Walks Focus.ROADS in order and keeps each road whose wing key is absent, so the list
        // keeps ROADS order and is empty once every wing is held.
        List<String> missing = new ArrayList<>();
        for (String road : Focus.ROADS) if (!progress.has(Focus.wingKey(road))) missing.add(road);
        return missing;
    }

    public static void press(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        // Progress is read once per press; later grants go through ProgressManager rather than
        // this object.
        Progress progress = ProgressManager.of(player);
        boolean creative = player.isCreative();
        // Creative players count as having every lens, so they reach either wake or the awake
        // report.
        List<String> missing = creative ? List.of() : missing(progress);

        // Once awake, the heart only reports.
        if (state.getValue(AWAKE)) {
            // An awake heart still shows the lens checklist to a player who lacks lenses, and does
            // not credit them.
            if (!missing.isEmpty()) {
                lenses(player, missing);
            } else if (!progress.has("focus/heart")) {
                // awake already, but this player was not yet credited
                ProgressManager.grant(player, "focus/heart");
                Notice.send(player, Notice.Kind.DONE, Focus.text("heart.joined"));
            } else {
                Notice.send(player, Notice.Kind.HINT, Focus.text("heart.awake"));
            }
            return;
        }

        // Asleep and lenses missing: only the checklist and a low beacon-off sound, with the
        // inventory untouched.
        if (!missing.isEmpty()) {
            lenses(player, missing);
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 1f, 0.5f);
            return;
        }

        // The toll: 128 of each material, skipped in creative.
        List<Supplier<Item>> tolls = List.of(ModItems.STARDUST, ModItems.VOID_SHARD, ModItems.DEEP_EMBER);
        // Counts per toll, in the same order as tolls, so the deny message can show each count in
        // place.
        int[] have = new int[tolls.size()];
        boolean short_ = false;
        for (int i = 0; i < tolls.size(); i++) {
            Item item = tolls.get(i).get();
            // A maximum of 0 with simulate true only counts matching stacks and removes nothing.
            have[i] = ContainerHelper.clearOrCountMatchingItems(player.getInventory(), s -> s.is(item), 0, true);
            // Set if any one material falls short, e.g. counts 200, 127 and 300 make it true.
            short_ |= have[i] < 128;
        }
        // Creative players are counted but never denied; their counts go unused.
        if (short_ && !creative) {
            Notice.send(player, Notice.Kind.DENY,
                    Focus.text("heart.toll", 128, have[0], have[1], have[2]));
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.BLOCKS, 1f, 0.5f);
            return;
        }
        // Removal starts only after all three counts reached 128, so a player is never charged for
        // part of the toll.
        if (!creative) {
            for (Supplier<Item> supplier : tolls) {
                Item item = supplier.get();
                // Exactly 128 of each item are taken, since at least that many were counted just
                // above.
                ContainerHelper.clearOrCountMatchingItems(player.getInventory(), s -> s.is(item),
                        128, false);
            }
        }
        // Reached both after payment and for creative players, who pay nothing.
        wake(level, pos, state, player);
    }

    /** Tells the seeker what still stands between them and the heart. */
    private static void lenses(ServerPlayer player, List<String> missing) {
        // Sends a deny notice with the number of missing lenses, then a chat checklist over every
        // road in ROADS order, ending with the toll line.
        Notice.send(player, Notice.Kind.DENY, Focus.text("heart.lenses", missing.size()));
        // and laid out for them, road by road
        player.sendSystemMessage(Focus.text("heart.need").withStyle(ChatFormatting.GOLD));
        for (String road : Focus.ROADS) {
            // A road counts as lit when it is not in missing; lit roads get a green tick and grey
            // name, missing ones a red cross and white name.
            boolean lent = !missing.contains(road);
            player.sendSystemMessage(Component.literal(lent ? " ✔ " : " ✖ ")
                    .withStyle(lent ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(Focus.text("heart.lens." + road)
                            .withStyle(lent ? ChatFormatting.GRAY : ChatFormatting.WHITE)));
        }
        player.sendSystemMessage(Component.literal(" • ").withStyle(ChatFormatting.GOLD)
                .append(Focus.text("heart.toll_line", 128)));
    }

    /** Wakes the heart and its crystal, opens the heart puzzle and credits nearby players. */
    public static void wake(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        // Has none of press's lens or toll checks, so any caller wakes the heart outright.
        level.setBlock(pos, state.setValue(AWAKE, true), Block.UPDATE_ALL);

        // The central crystal wakes with the heart, if there is one.
        BlockPos crystal = FocusCoreBlock.find(level, pos);
        // Effects and the 64-block credit range are measured from the crystal's centre when one is
        // found, else from the heart's own centre.
        Vec3 centre = crystal != null ? Vec3.atCenterOf(crystal) : Vec3.atCenterOf(pos);
        if (crystal != null) {
            // Only the crystal's AWAKE value changes; its other properties are kept.
            level.setBlock(crystal, level.getBlockState(crystal).setValue(FocusCoreBlock.AWAKE, true), Block.UPDATE_ALL);
        }
        // The heart puzzle is opened at the heart's position, not the crystal's.
        Puzzles.open(level, pos, "heart");

        // The same colour animateTick falls back to.
        int color = 0xFFB070;
        Moments.play(level, "focus/heart", centre, color, 0, null, player, 200);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, color, 4f), centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);

        level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.BLOCKS, 3f, 0.5f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.END_PORTAL_SPAWN), SoundSource.BLOCKS, 2f, 0.7f);

        // Players nearby who have lit all three lenses are credited as well.
        for (ServerPlayer near : level.players()) {
            // Squared distance against 64 × 64 = 4096 avoids a square root; a player 70 blocks
            // away is skipped.
            if (near.distanceToSqr(centre) > AROUND * AROUND) continue;
            // Creative players nearby are credited whatever their lenses; others need every wing
            // key. The waker is credited only through this loop, and one who is out of range can
            // still be credited later by pressing the awake heart.
            if (!near.isCreative() && !missing(ProgressManager.of(near)).isEmpty()) continue;
            ProgressManager.grant(near, "focus/heart");
            Notice.send(near, Notice.Kind.DONE, Focus.text("heart.woke"));
        }
        ModCommon.LOGGER.debug("{} woke the heart of the Focus at {}", player.getScoreboardName(), pos.toShortString());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A particle appears on about 1 tick in 5 while asleep and 1 in 2 while awake.
        if (random.nextInt(state.getValue(AWAKE) ? 2 : 5) != 0) return;
        // Skips 0 to 2 entries of ROADS to pick one road's colour; if ROADS has too few entries
        // the fallback colour is used.
        int color = Focus.ROADS.stream().skip(random.nextInt(3)).findFirst()
                .map(Focus::color).orElse(0xFFB070);
        // Spawns over the top face, inset 0.2 from each edge, drifting slowly upward.
        level.addParticle(new BossParticle(BossParticle.Kind.MOTE, color, 0.5f),
                pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 1.05,
                pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.025, 0);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; AWAKE is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
