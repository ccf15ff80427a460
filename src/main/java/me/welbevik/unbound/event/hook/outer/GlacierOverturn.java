/*
 * Runs a level-wide glacier event that pushes grounded mobs and items across glacier ice toward
 * the nearest trough block, and spawns timed "swells" near players that burst into reward drops.
 * tick drives everything from per-level State, resetting per-run reward counts when a new event
 * run starts. It handles item and mob drift every 2 ticks, trough grip every 10 ticks, swell
 * scheduling per player, and then warning effects or popping for each pending swell. Dropped
 * rewards that sit on a trough long enough are swallowed. force, trough and describe let callers
 * trigger or inspect the event for one player.
 */
package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle.Kind;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GlacierOverturn {

    public static final String ID = "glacier_overturn";

    /**
     * Largest ring radius, in blocks, that flow searches for a trough.
     */
    public static final int REACH = 22;
    public static final double SPEED = 0.05;

    /**
     * Ticks between a swell appearing and popping.
     */
    private static final int WARN = 40;
    /**
     * Per-owner limits on stardust and heart_ice picks within one event run; once reached, that
     * reward's weight drops to 0.
     */
    private static final int DUST_CAP = 14;
    private static final int HEART_CAP = 2;

    private static final int ICE = 0x8ec8ff;
    private static final int DEEP = 0x3c78e0;

    /**
     * dx and dz form a unit vector from the queried column toward the found trough block, and
     * distance is how far away that block is.
     */
    public record Flow(double dx, double dz, double distance) {
    }

    private record Swell(Vec3 at, long pop, UUID owner) {
    }

    /**
     * Per-level event memory, keyed by player UUID where a map is per player. finds holds only
     * reward items from pop, mapped to ticks spent on a trough; being weak, despawned items fall
     * out by themselves. flows caches flow results per 2×2 column cell. run is the start time of
     * the event run the counters belong to.
     */
    private static final class State {
        final Map<UUID, Long> next = new HashMap<>();
        final Map<UUID, Integer> grip = new HashMap<>();
        final Map<UUID, Integer> dust = new HashMap<>();
        final Map<UUID, Integer> heart = new HashMap<>();
        final List<Swell> swells = new ArrayList<>();
        final Map<ItemEntity, Integer> finds = new WeakHashMap<>();
        final List<Vec3> recent = new ArrayList<>();
        final Map<Long, Flow> flows = new HashMap<>();
        long run = Long.MIN_VALUE;
    }

    private static final Flow NONE = new Flow(0, 0, -1);

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private GlacierOverturn() {
    }

    public static boolean glacier(BlockState state) {
        return state.is(Outer.block("sputnik_ice")) || state.is(Outer.block("nitrogen_ice"));
    }

    public static boolean trough(BlockState state) {
        return state.is(Outer.block("sputnik_trough"));
    }

    /**
     * Searches outward ring by ring and returns the first trough hit, so the result is roughly the
     * nearest one. Each ring samples about one point per 1.5 blocks of circumference, with at
     * least 6 points: radius 1 gives 6 and radius 10 gives (int)(62.83/1.5) = 41. The golden-ratio
     * offset rotates each ring's starting angle so that sample gaps don't line up across rings.
     */
    public static @Nullable Flow flow(Level level, int x, int z) {
        Block trough = Outer.block("sputnik_trough");
        for (int radius = 1; radius <= REACH; radius++) {
            // Returns null when no trough is found within REACH, or when the hit rounds onto the
            // queried column itself.
            int count = Math.max(6, (int) (Mth.TWO_PI * radius / 1.5));
            double offset = (radius * 0.618) % 1;
            for (int i = 0; i < count; i++) {
                double angle = Mth.TWO_PI * (i + offset) / count;
                int ax = x + Mth.floor(Math.cos(angle) * radius + 0.5);
                int az = z + Mth.floor(Math.sin(angle) * radius + 0.5);
                if (Outer.ground(level, ax, az).is(trough)) {
                    double dx = ax - x;
                    double dz = az - z;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    return distance < 1.0E-3 ? null : new Flow(dx / distance, dz / distance, distance);
                }
            }
        }
        return null;
    }

    public static void tick(ServerLevel level, float intensity, List<ServerPlayer> players) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        long now = level.getGameTime();

        Events.@Nullable Active active = Events.find(level, ID);
        // A changed start time means a new run, so reward caps and swell timers begin again.
        // Without an active event the old counters are kept.
        if (active != null && active.start() != state.run) {
            state.run = active.start();
            state.dust.clear();
            state.heart.clear();
            state.next.clear();
        }

        RandomSource random = level.getRandom();

        // Drops the flow cache every 2 seconds so that placed or broken troughs are noticed.
        if (now % 40 == 0) {
            state.flows.clear();
        }

        if (now % 2 == 0) {
            carry(level, state, intensity, players);
        }
        if (now % 10 == 0) {
            for (ServerPlayer player : players) {
                grip(level, state, player);
            }
        }

        for (ServerPlayer player : players) {
            // A player seen for the first time gets a first swell 60 ticks later. After that the
            // gap is (100..169)/intensity ticks, with intensity floored at 0.3. For example,
            // intensity 1 gives 100–169 ticks, and intensity 0.1 gives 333–563.
            long due = state.next.getOrDefault(player.getUUID(), now + 60);
            state.next.putIfAbsent(player.getUUID(), due);
            if (now < due) {
                continue;
            }
            int gap = (int) ((100 + random.nextInt(70)) / Math.max(0.3F, intensity));
            state.next.put(player.getUUID(), now + gap);
            swell(level, state, player, now, random);
        }

        // Swells added above are already in the list, so a new one warns on this same tick, with
        // 40 ticks remaining. Warnings then repeat every 5 ticks, 8 in all, before the pop.
        Iterator<Swell> swells = state.swells.iterator();
        while (swells.hasNext()) {
            Swell swell = swells.next();
            if (now >= swell.pop()) {
                swells.remove();
                pop(level, state, swell, random);
            } else if ((swell.pop() - now) % 5 == 0) {
                warn(level, swell, now);
            }
        }
    }

    /**
     * Entities near several players are gathered once, so each one is pushed only once per call.
     */
    private static void carry(ServerLevel level, State state, float intensity, List<ServerPlayer> players) {
        double push = SPEED * intensity;
        List<Entity> seen = new ArrayList<>();
        for (ServerPlayer player : players) {
            for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(28, 8, 28),
                    entity -> entity instanceof ItemEntity
                            || (entity instanceof LivingEntity living && !(entity instanceof ServerPlayer)
                            && living.isAlive()))) {
                if (!seen.contains(entity)) {
                    seen.add(entity);
                }
            }
        }
        for (Entity entity : seen) {
            if (!entity.onGround()) {
                continue;
            }
            BlockPos under = entity.getBlockPosBelowThatAffectsMyMovement();
            BlockState standing = level.getBlockState(under);

            // Only reward items gain count on a trough, 2 per call. Because carry runs every 2
            // ticks, this tracks game ticks, so 40 means about 2 seconds on a trough before the
            // item is swallowed.
            if (entity instanceof ItemEntity item && trough(standing)) {
                Integer count = state.finds.get(item);
                if (count == null) {
                    continue;
                }
                count = count + 2;
                state.finds.put(item, count);
                if (count >= 40) {
                    swallow(level, item);
                    state.finds.remove(item);
                }
                continue;
            }

            if (!glacier(standing)) {
                continue;
            }

            // Halving x and z makes each 2×2 block cell share one cached flow.
            long column = BlockPos.asLong(under.getX() >> 1, 0, under.getZ() >> 1);
            Flow flow = state.flows.computeIfAbsent(column, key -> {
                Flow resolved = flow(level, under.getX(), under.getZ());
                return resolved == null ? NONE : resolved;
            });
            if (flow == NONE) {
                continue;
            }

            // Items have their horizontal speed replaced, for example 0.05×1×1.4 = 0.07
            // blocks/tick at intensity 1. Mobs get 0.55× the push added on top of their own
            // motion, so they can walk against it.
            Vec3 current = entity.getDeltaMovement();
            if (entity instanceof ItemEntity) {
                entity.setDeltaMovement(flow.dx() * push * 1.4, current.y, flow.dz() * push * 1.4);
            } else {
                entity.setDeltaMovement(current.add(flow.dx() * push * 0.55, 0, flow.dz() * push * 0.55));
            }
        }
    }

    private static void swallow(ServerLevel level, ItemEntity item) {
        Vec3 at = item.position();
        Outer.emit(level, Outer.fx(Kind.WISP, ICE, 0.9F), at.x, at.y + 0.2, at.z, 6, 0.25, 0.1, 0.25, 0.01);
        Outer.emit(level, Outer.fx(Kind.HALO, DEEP, 1.6F), at.x, at.y + 0.1, at.z, 1, 0, 0, 0, 0);
        Outer.sound(level, at, ModSounds.of("act.event.overturn.swallow"), 0.8F, 0.7F);
        item.discard();
    }

    /**
     * grip rises by 10 per check while the player stands on a trough. Off a trough, positive grip
     * falls by 20 and negative grip (cooldown after an ejection) climbs back toward 0. Since grip
     * starts at 0 and steps by 10, the exact checks at 10, 30, 60 and 100 fire once per buildup.
     */
    private static void grip(ServerLevel level, State state, ServerPlayer player) {
        UUID id = player.getUUID();
        BlockPos under = player.getBlockPosBelowThatAffectsMyMovement();
        boolean held = player.onGround() && trough(level.getBlockState(under));
        int now = state.grip.getOrDefault(id, 0);
        int grip = held ? now + 10 : now < 0 ? Math.min(0, now + 10) : Math.max(0, now - 20);
        state.grip.put(id, grip);
        if (!held || grip <= 0) {
            return;
        }

        Vec3 at = player.position();
        Outer.emit(level, Outer.fx(Kind.FROST, ICE, 0.7F), at.x, at.y + 0.1, at.z, grip >= 30 ? 5 : 2, 0.45, 0.02, 0.45, 0);

        if (grip == 10) {
            Outer.sound(level, at, ModSounds.layer(SoundEvents.POWDER_SNOW_STEP), 0.8F, 0.5F);
        }
        if (grip < 30) {
            return;
        }
        if (grip == 30) {
            Outer.sound(level, at, ModSounds.of("act.event.overturn.grip"), 1, 0.6F);
        }

        // Slowness lasts 20 ticks and is refreshed every 10-tick check, so it holds steadily while
        // grip is 30 or more.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1, false, false, true));
        Outer.chill(player, 30, 0.05F);

        if (grip == 60) {
            player.hurtServer(level, level.damageSources().freeze(), 1.5F);
        }

        // After 10 consecutive checks (about 5 seconds), the player is flung away from the trough
        // direction found at an offset point, or along +x if none is found. Grip then drops to
        // -100, which gives 10 checks of immunity.
        if (grip >= 100) {
            Flow flow = flow(level, under.getX() + 2, under.getZ() + 2);
            double fx = flow == null ? 1 : -flow.dx();
            double fz = flow == null ? 0 : -flow.dz();
            Outer.velocity(player, new Vec3(fx * 0.35, 0.16, fz * 0.35));
            Outer.emit(level, Outer.fx(Kind.WISP, ICE, 1.6F), at.x, at.y + 0.2, at.z, 10, 0.4, 0.2, 0.4, 0.06);
            Outer.sound(level, at, ModSounds.layer(SoundEvents.POWDER_SNOW_BREAK), 1, 0.7F);
            state.grip.put(id, -100);
        }
    }

    /**
     * Tries up to 14 random spots. A spot is accepted only when it is over glacier ice and at
     * least 7 blocks from a trough, so that the reward has room to drift. If every try fails,
     * nothing happens until the next scheduled time.
     */
    private static void swell(ServerLevel level, State state, ServerPlayer player, long now, RandomSource random) {
        for (int attempt = 0; attempt < 14; attempt++) {
            BlockPos pos = Outer.around(level, player, 6, 16, 6, random);
            if (pos == null || !glacier(level.getBlockState(pos.below()))) {
                continue;
            }
            Flow flow = flow(level, pos.getX(), pos.getZ());
            if (flow == null || flow.distance() < 7) {
                continue;
            }
            Vec3 at = Vec3.atBottomCenterOf(pos);
            state.swells.add(new Swell(at, now + WARN, player.getUUID()));
            remember(state, at);
            Outer.sound(level, at, ModSounds.of("act.event.overturn.swell"), 1.2F, 0.7F);
            return;
        }
    }

    private static void warn(ServerLevel level, Swell swell, long now) {
        Vec3 at = swell.at();
        // progress runs from 0 at 40 ticks remaining to 0.875 at 5 remaining, so the effects grow
        // toward the pop.
        float progress = 1 - (swell.pop() - now) / (float) WARN;
        Outer.ring(level, Outer.fx(Kind.GLEAM, ICE, 0.8F), at, 1.2 + 1.6 * progress, 10, 0.12, now * 0.1);
        Outer.emit(level, Outer.fx(Kind.HALO, DEEP, 2 + progress * 2), at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
        Outer.emit(level, Outer.fx(Kind.WISP, ICE, 0.7F), at.x, at.y + 0.1, at.z, 2, 0.6, 0.05, 0.6, 0.02);
        Outer.emit(level, Outer.fx(Kind.SHAFT, DEEP, 2.5F + progress * 2.5F), at.x, at.y + 1.5 + progress * 2, at.z, 1, 0, 0, 0, 0);
    }

    private static void pop(ServerLevel level, State state, Swell swell, RandomSource random) {
        Vec3 at = swell.at();
        UUID owner = swell.owner();
        int dust = state.dust.getOrDefault(owner, 0);
        int heart = state.heart.getOrDefault(owner, 0);

        // Weighted pick: with both caps open the odds are 50:30:8 out of 88. Counters increase on
        // the pick even when no item entity results.
        String reward = Outer.pick(random,
                "stardust", dust < DUST_CAP ? 50 : 0,
                "nitrogen_ice", 30,
                "heart_ice", heart < HEART_CAP ? 8 : 0);
        if (reward.equals("stardust")) {
            state.dust.put(owner, dust + 1);
        } else if (reward.equals("heart_ice")) {
            state.heart.put(owner, heart + 1);
        }

        ItemEntity drop = Outer.pop(level, at.add(0, 0.4, 0), reward, 1, Outer.toss(random, 0.32));
        if (drop != null) {
            // Registering the drop is what later lets a trough swallow it. Other items are ignored
            // there.
            state.finds.put(drop, 0);
        }

        Outer.emit(level, Outer.fx(Kind.WISP, ICE, 1.6F), at.x, at.y + 0.3, at.z, 10, 0.4, 0.4, 0.4, 0.04);
        Outer.emit(level, Outer.fx(Kind.FROST, 0xe6f4ff, 1.4F), at.x, at.y + 0.4, at.z, 12, 0.3, 0.5, 0.3, 0.12);
        Outer.emit(level, Outer.fx(Kind.RING, ICE, 1.6F), at.x, at.y + 0.1, at.z, 1, 0, 0, 0, 0);
        Outer.sound(level, at, ModSounds.of("act.event.overturn.find"), 1, 0.8F);
        Outer.sound(level, at, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 0.6F, 1.3F);
    }

    /**
     * Keeps the 6 newest swell points, newest first.
     */
    private static void remember(State state, Vec3 point) {
        state.recent.addFirst(point);
        while (state.recent.size() > 6) {
            state.recent.removeLast();
        }
    }

    /**
     * Schedules a swell at once without changing the player's timer. If no spot is found, it
     * returns the newest earlier swell point, or null if there is none.
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        swell(level, state, player, level.getGameTime(), level.getRandom());
        return state.recent.isEmpty() ? null : state.recent.getFirst();
    }

    /**
     * Returns the surface position of the trough that flow finds from the player's column.
     */
    static @Nullable Vec3 trough(ServerLevel level, ServerPlayer player) {
        Flow flow = flow(level, player.getBlockX(), player.getBlockZ());
        if (flow == null) {
            return null;
        }
        double x = player.getBlockX() + 0.5 + flow.dx() * flow.distance();
        double z = player.getBlockZ() + 0.5 + flow.dz() * flow.distance();
        return new Vec3(x, Outer.top(level, Mth.floor(x), Mth.floor(z)), z);
    }

    static String describe(ServerLevel level, ServerPlayer player) {
        // A level that has never ticked this event has no State, and it isn't created here.
        State state = STATES.get(level);
        if (state == null) {
            return "no state";
        }
        Flow flow = flow(level, player.getBlockX(), player.getBlockZ());
        return "grip " + state.grip.getOrDefault(player.getUUID(), 0)
                + " finds " + state.finds.size()
                + " dust " + state.dust.getOrDefault(player.getUUID(), 0)
                + " flow " + (flow == null ? "none"
                : String.format(Locale.ROOT, "%.2f,%.2f d%.1f", flow.dx(), flow.dz(), flow.distance()));
    }
}
