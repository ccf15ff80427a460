/*
 * Static helpers that give decor blocks copper-like aging. Blocks carry STAGE and WAXED in their
 * state and mark themselves with Aging. tick ages a block on random ticks, judged against nearby
 * Aging blocks and WeatheringCopper blocks. lightning resets the patina, and use handles honeycomb
 * waxing and axe scraping. copy and stages carry the stage onto item stacks. Each helper except
 * age reads STAGE and WAXED with getValue, so callers must pass states that define them.
 */
package me.welbevik.unbound.block.decor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jspecify.annotations.Nullable;

/**
 * Copper-like aging shared by decor blocks: a patina stage from 0 to 3 and a
 * waxed flag, with honeycomb and axe handling like vanilla copper.
 */
public final class Patina {
    public static final IntegerProperty STAGE = IntegerProperty.create("patina", 0, 3);
    public static final BooleanProperty WAXED = BooleanProperty.create("waxed");

    /**
     * The chance that a random tick tries to age at all; the neighbour rule below then decides.
     */
    private static final float CHANCE = 0.05688889f;

    private Patina() {
    }

    /**
     * Gives the unaged, unwaxed state.
     */
    public static BlockState fresh(BlockState state) {
        return state.setValue(STAGE, 0).setValue(WAXED, false);
    }

    /**
     * Stage 3 is final, and wax stops all aging.
     */
    public static boolean ages(BlockState state) {
        return !state.getValue(WAXED) && state.getValue(STAGE) < 3;
    }

    /**
     * Random-tick aging. Nothing happens if a less-aged block lies within
     * manhattan distance 4; otherwise the chance grows with the share of
     * more-aged neighbours.
     */
    public static void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The cheap checks run before the scan of nearby blocks.
        if (!ages(state) || random.nextFloat() >= CHANCE) {
            return;
        }
        int stage = state.getValue(STAGE);
        int f = 0;
        int n = 0;
        // This scans every position within Manhattan distance 4; the block's own position is
        // skipped.
        for (BlockPos near : BlockPos.withinManhattan(pos, 4)) {
            if (near.equals(pos)) {
                continue;
            }
            // Waxed blocks and blocks that do not age return -1 and are not counted.
            int age = age(level.getBlockState(near));
            if (age < 0) {
                continue;
            }
            if (age < stage) {
                return; // a less-aged neighbour holds this block back
            }
            // f counts more-aged blocks and n counts equally aged ones.
            if (age > stage) {
                f++;
            } else {
                n++;
            }
        }
        // With f = 2 and n = 1, r is 3/4 and r squared is 0.5625; at stage 0 that becomes
        // 0.421875. With no counted blocks nearby, r is 1.
        float r = (float) (f + 1) / (f + n + 1);
        // The first stage advances at three quarters of the rate.
        if (random.nextFloat() < r * r * (stage == 0 ? 0.75f : 1.0f)) {
            level.setBlockAndUpdate(pos, state.setValue(STAGE, stage + 1));
        }
    }

    /**
     * Lightning clears the patina on a direct hit and removes one stage
     * otherwise; waxed blocks are left unchanged.
     */
    public static boolean lightning(Level level, BlockPos pos, BlockState state, boolean surface) {
        // Returns false for blocks without patina, so the caller can handle them itself.
        if (!(state.getBlock() instanceof Aging)) {
            return false;
        }
        if (state.getValue(WAXED)) {
            // Waxed blocks keep their state; the result then equals surface.
            return surface;
        }
        int stage = state.getValue(STAGE);
        // Stage 2 drops to 0 on a direct hit and to 1 otherwise; stage 0 stays at 0.
        int to = surface ? 0 : Math.max(0, stage - 1);
        if (to != stage) {
            level.setBlockAndUpdate(pos, state.setValue(STAGE, to));
        }
        return true;
    }

    /**
     * The age is -1 for waxed Aging blocks and for blocks that do not age.
     */
    private static int age(BlockState state) {
        if (state.getBlock() instanceof Aging) {
            return state.getValue(WAXED) ? -1 : state.getValue(STAGE);
        }
        if (state.getBlock() instanceof WeatheringCopper copper) {
            // WeatheringCopper's age ordinal runs from 0 for unaffected to 3 for oxidized, the
            // same range as STAGE.
            return copper.getAge().ordinal();
        }
        return -1;
    }

    /**
     * Returns null when the item does nothing here, so the caller can fall back to its default
     * handling.
     */
    public static @Nullable InteractionResult use(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand) {
        if (stack.is(Items.HONEYCOMB)) {
            if (state.getValue(WAXED)) {
                return null;
            }
            BlockState waxed = state.setValue(WAXED, true);
            if (player instanceof ServerPlayer serverPlayer) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(serverPlayer, pos, stack);
            }
            stack.consume(1, player);
            // Flag 11 combines neighbour updates, client sync and immediate re-rendering.
            level.setBlock(pos, waxed, 11);
            level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(player, waxed));
            level.levelEvent(player, 3003, pos, 0);
            level.playSound(player, pos, SoundEvents.HONEYCOMB_WAX_ON, SoundSource.BLOCKS, 1.0f, 1.0f);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(ItemTags.AXES)) {
            BlockState to;
            int event;
            Holder<SoundEvent> sound;
            // Wax comes off before any scraping. A waxed stage-2 block first becomes unwaxed stage
            // 2, and the next swing lowers it to stage 1.
            if (state.getValue(WAXED)) {
                to = state.setValue(WAXED, false);
                event = 3004;
                sound = SoundEvents.AXE_WAX_OFF;
            } else if (state.getValue(STAGE) > 0) {
                to = state.setValue(STAGE, state.getValue(STAGE) - 1);
                event = 3005;
                sound = SoundEvents.AXE_SCRAPE;
            } else {
                // An unwaxed stage-0 block has nothing to remove, so the axe is not used.
                return null;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(serverPlayer, pos, stack);
            }
            // Each successful use costs the axe one point of durability.
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            level.setBlock(pos, to, 11);
            level.playSound(player, pos, sound.value(), SoundSource.BLOCKS, 1.0f, 1.0f);
            level.levelEvent(player, event, pos, 0);
            level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(player, to));
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /**
     * The state is written only when it is not the default. Plain, fresh drops therefore carry no
     * extra component.
     */
    public static ItemStack copy(ItemStack stack, BlockState state) {
        if (state.getValue(STAGE) > 0 || state.getValue(WAXED)) {
            stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY
                    .with(STAGE, state)
                    .with(WAXED, state));
        }
        return stack;
    }

    /**
     * Returns four stacks for stages 0 to 3; only the stage-0 stack has no state component.
     */
    public static List<ItemStack> stages(Item item) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int stage = 0; stage <= 3; stage++) {
            ItemStack stack = new ItemStack(item);
            if (stage > 0) {
                stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(STAGE, stage));
            }
            stacks.add(stack);
        }
        return stacks;
    }

    /** Marker for blocks that carry STAGE and WAXED. */
    public interface Aging {
    }
}
