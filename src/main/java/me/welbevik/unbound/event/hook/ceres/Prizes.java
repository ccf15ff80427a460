/*
 * Keeps, per level, a list of planted crystal blocks and a per-player tally of items already
 * handed out for each event. add records a crystal, and tick, on every fifth game tick, drops
 * expired entries and checks the rest. When a loaded crystal's block no longer matches, its entry
 * is removed, and if the position is still among the event's formations, the nearest non-spectator
 * player within 8 blocks gets a random amount of the prize item, capped by what left reports for
 * that event. count charges that amount, and reset clears one event's tally for every player while
 * keeping the crystals. State lives in weak maps keyed by level and by player, so entries go away
 * once those objects are collected.
 */
package me.welbevik.unbound.event.hook.ceres;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.hook.VentsFormations;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Crystals planted by events: when such a block is broken, the nearest player receives
 * a few items, limited by a per-player budget for each event.
 */
public final class Prizes {
    /**
     * The position is packed with BlockPos.asLong. min and max bound the random payout, and limit
     * is the per-player budget that is passed to left.
     */
    private record Prize(long pos, Block block, String item, int min, int max,
            long until, String event, int limit) {}

    private static final class State {
        final List<Prize> prizes = new ArrayList<>();
        /**
         * For each player, the total given per event id. count fills it and left reads it.
         */
        final Map<ServerPlayer, Map<String, Integer>> given = new WeakHashMap<>();
    }

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private Prizes() {}

    private static State of(ServerLevel level) {
        return STATES.computeIfAbsent(level, l -> new State());
    }

    /** Plants a crystal. The prize is tracked until {@code until} or until its block is gone. */
    public static void add(ServerLevel level, BlockPos pos, Block block, String item, int min, int max,
            long until, String event, int limit) {
        // Entries are not merged, so planting twice at one position adds two entries that are
        // checked and paid separately.
        of(level).prizes.add(new Prize(pos.asLong(), block, item, min, max, until, event, limit));
    }

    /** What the budget of an event still holds for one player. */
    public static int left(ServerLevel level, ServerPlayer player, String event, int limit) {
        Map<String, Integer> spent = of(level).given.get(player);
        // Clamped at zero, so a tally above the limit, such as 16 spent against a limit of 14,
        // yields 0 rather than a negative budget.
        return Math.max(0, limit - (spent == null ? 0 : spent.getOrDefault(event, 0)));
    }

    /** Records an amount given to a player against the event's budget. */
    public static void count(ServerLevel level, ServerPlayer player, String event, int amount) {
        of(level).given.computeIfAbsent(player, p -> new HashMap<>()).merge(event, amount, Integer::sum);
    }

    static void tick(ServerLevel level) {
        State state = STATES.get(level);
        // Work happens only on ticks divisible by 5. A missing state or an empty list returns
        // before anything is read.
        if (state == null || state.prizes.isEmpty() || level.getGameTime() % 5 != 0) return;
        long now = level.getGameTime();
        // formation positions are read once per event per tick
        Map<String, Set<Long>> catalogs = new HashMap<>();
        // Walking backwards lets remove(i) drop an entry without skipping the one after it.
        for (int i = state.prizes.size() - 1; i >= 0; i--) {
            Prize prize = state.prizes.get(i);
            if (now >= prize.until()) { state.prizes.remove(i); continue; }
            BlockPos pos = BlockPos.of(prize.pos());
            // Unloaded crystals stay tracked and are rechecked later. The expiry test above still
            // removes them once their time passes.
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockState(pos).is(prize.block())) continue;
            state.prizes.remove(i);
            // only pay out if the position is still listed among the event's formations
            Set<Long> planted = catalogs.computeIfAbsent(prize.event(), key -> {
                var positions = new HashSet<Long>();
                VentsFormations.of(level).positions(key).forEach(p -> positions.add(p.asLong()));
                return positions;
            });
            // A position no longer listed pays nothing, but its entry has already been dropped.
            ServerPlayer breaker = planted.contains(prize.pos())
                    ? nearest(level, Vec3.atCenterOf(pos), 8)
                    : null;
            ModCommon.LOGGER.debug("Prize of {} at {}: block gone, listed {}, taker {}",
                    prize.event(), pos, planted.contains(prize.pos()),
                    breaker == null ? "none" : breaker.getName().getString());
            if (breaker == null) continue;
            // Picks a random amount from min to max inclusive. For example, min 2 and max 3 give 2
            // + nextInt(2), so 2 or 3, which is then capped by the remaining budget. Math.max(1,
            // …) keeps the nextInt bound positive when max is below min, and that case yields min.
            int amount = Math.min(prize.min() + level.getRandom().nextInt(Math.max(1, prize.max() - prize.min() + 1)),
                    left(level, breaker, prize.event(), prize.limit()));
            if (amount <= 0) continue; // budget for this event is used up
            count(level, breaker, prize.event(), amount);
            Vec3 center = Vec3.atCenterOf(pos);
            // The drop is launched from the block centre toward the breaker's eyes at 0.22 blocks
            // per tick.
            Vec3 toward = breaker.getEyePosition().subtract(center).normalize().scale(0.22);
            Item item = RockFx.item(prize.item());
            // The budget is charged and the sparks still play even when the item id resolves to
            // nothing.
            if (item != null) {
                ItemEntity drop = new ItemEntity(level, center.x, center.y, center.z,
                        new ItemStack(item, amount), toward.x, toward.y, toward.z);
                drop.setPickUpDelay(4);
                level.addFreshEntity(drop);
            }
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPARK, 0xE8F4FF, 1.0f),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
        }
    }

    /** The nearest crystal planted by the given event. */
    public static @Nullable BlockPos nearest(ServerLevel level, String event, Vec3 from) {
        State state = STATES.get(level);
        if (state == null) return null;
        BlockPos best = null;
        // Entries past their until time but not yet removed by tick can still be returned.
        for (Prize prize : state.prizes) {
            BlockPos pos = BlockPos.of(prize.pos());
            if (!prize.event().equals(event)) continue;
            if (best == null || Vec3.atCenterOf(pos).distanceToSqr(from)
                    < Vec3.atCenterOf(best).distanceToSqr(from)) best = pos;
        }
        return best;
    }

    /** Number of crystals currently tracked. */
    static int size(ServerLevel level) {
        State state = STATES.get(level);
        return state == null ? 0 : state.prizes.size();
    }

    /** Clears every player's budget for an event; planted crystals stay. */
    public static void reset(ServerLevel level, String event) {
        State state = STATES.get(level);
        // Tallies for other events are left as they are.
        if (state != null) state.given.values().forEach(budget -> budget.remove(event));
    }

    public static @Nullable ServerPlayer nearest(ServerLevel level, Vec3 pos, double max) {
        ServerPlayer best = null;
        // Starting from max squared admits only players within max blocks. Because the test uses
        // <=, a later player at an equal distance replaces an earlier one.
        double bestDist = max * max;
        for (ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(pos);
            if (dist <= bestDist && !player.isSpectator()) { best = player; bestDist = dist; }
        }
        return best;
    }
}
