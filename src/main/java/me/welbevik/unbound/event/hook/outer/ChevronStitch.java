package me.welbevik.unbound.event.hook.outer;

import java.util.Iterator;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsFormations;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Chevron Stitch — two arms spread out from an apex near a player. The stitch glows for a while,
 * then pulls entities standing on its arms toward the apex, and finally ties off into a knot that
 * hurts and knocks back nearby entities and places Chevronite Ore around the apex.
 */
public final class ChevronStitch {
    /** Event registry key. */
    public static final String ID = "chevron_stitch";

    /** Ticks the stitch glows before it starts pulling. */
    public static final int LIT = 60;

    /** Ticks of the pull phase; also the delay before a player's first stitch. */
    public static final int PULL = 80;
    /** Trace update interval in ticks. */
    private static final int CUE_EVERY = 40;
    /** Base delay added to the knot's ore placement time. */
    private static final int CLUSTER = 900;
    /** Chevronite ore blocks one owner may get placed per run. */
    private static final int ORE_CAP = 12;
    /** Lilac — ring and prism colour. */
    private static final int LILAC = 0xB49CF0;
    /** Bright — halo colour. */
    private static final int BRIGHT = 0xE6DAFF;
    /** Deep lilac. */
    private static final int DEEP = 0x7A3CE0;

    /** One chevron stitch — apex point and the two arms. */
    private static final class Stitch {
        /** Apex — where the two arms meet, ground level. */
        final Vec3 apex;

        /** Left arm — apex outward to the arm's end. */
        final java.util.List<Vec3> left = new java.util.ArrayList<>();

        /** Right arm. */
        final java.util.List<Vec3> right = new java.util.ArrayList<>();

        /** Game tick the stitch was sewn. */
        final long born;

        /** Owner UUID — for ore cap tracking. */
        final java.util.UUID owner;

        /** Trace bearing, radians. */
        float toward;

        /** Trace spread, milliradians. */
        int spread;

        /** Declared arm length. */
        int length;

        /** First-trace-sent flag. */
        boolean cued;

        /**
         * @param apex  apex position
         * @param born  game tick the stitch was sewn
         * @param owner owner UUID
         */
        Stitch(Vec3 apex, long born, java.util.UUID owner) {
            this.apex = apex;
            this.born = born;
            this.owner = owner;
        }
    }

    /**
     * Per-dimension state — stitches, cadence, and per-owner ore counts.
     */
    private static final class State {
        /**
         * Active stitches.
         */
        final java.util.List<Stitch> stitches = new java.util.ArrayList<>();

        /**
         * Per-player tick of the next stitch attempt.
         */
        final java.util.Map<java.util.UUID, Long> next = new java.util.HashMap<>();

        /**
         * Chevronite ore placed per owner — capped at {@link ChevronStitch#ORE_CAP} per run.
         */
        final java.util.Map<java.util.UUID, Integer> ore = new java.util.HashMap<>();

        /**
         * Most recent stitch apexes, newest first.
         */
        final java.util.List<Vec3> recent = new java.util.ArrayList<>();

        /**
         * Event start tick of the current run.
         */
        long run = Long.MIN_VALUE;
    }

    /**
     * Per-dimension state map, weakly keyed by level.
     */
    private static final java.util.Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private ChevronStitch() {
    }

    /**
     * One tick — reset on a new run, sew new stitches on schedule, run each stitch's glow and pull
     * phases, and tie the knot when a stitch ends.
     *
     * @param level   current dimension
     * @param scale   rate multiplier
     * @param players players in this dimension
     */
    public static void tick(ServerLevel level, float scale, java.util.List<ServerPlayer> players) {
        State state = STATES.computeIfAbsent(level, k -> new State());
        Events.Active run = Events.find(level, ID);
        // A reset happens only while a run of this event is active and its start tick differs from
        // the stored one. Ore counts and schedules are cleared, but stitches already sewn are kept
        // and finish normally.
        if (run != null && run.start() != state.run) {
            state.run = run.start();
            state.ore.clear();
            state.next.clear();
        }

        long now = level.getGameTime();
        RandomSource rng = level.getRandom();

        for (ServerPlayer player : players) {
            java.util.UUID id = player.getUUID();
            // A player seen for the first time gets the first attempt PULL (80) ticks later.
            long due = state.next.computeIfAbsent(id, k -> now + PULL);
            if (now >= due) {
                // The next attempt is 300–439 ticks away, divided by the scale, with the scale
                // floored at 0.3. For example, scale 2 gives 150–219 ticks, and scale 0.1 gives
                // 1000–1463. The cast truncates.
                state.next.put(id, now + (long) ((300 + rng.nextInt(140)) / Math.max(0.3F, scale)));
                sew(level, state, player, now, rng);
            }
        }

        Iterator<Stitch> it = state.stitches.iterator();
        while (it.hasNext()) {
            Stitch stitch = it.next();
            long age = now - stitch.born;
            // The cue goes out on the first tick a stitch is processed, then whenever its age is a
            // multiple of CUE_EVERY. Length 14–20 fits the 5 bits and spread 500–700 fits the 10
            // bits, so the masks drop nothing.
            if (!stitch.cued || age % CUE_EVERY == 0) {
                stitch.cued = true;
                // Length (5 bits) and spread (10 bits) are packed into one int for the cue.
                Outer.cue(level, 3, (stitch.length & 0x1F) | ((stitch.spread & 0x3FF) << 5), stitch.toward, stitch.apex.x, stitch.apex.y, stitch.apex.z, age, 0.0, 0.0);
            }

            if (age < LIT) {
                // glow is called every 8 ticks but only sounds on multiples of 24, so the glow
                // phase plays at ages 0, 24 and 48.
                if (age % 8 == 0) glow(level, stitch, age, false);
                continue;
            }
            if (age < LIT + PULL) {
                if (age == LIT) {
                    Outer.sound(level, stitch.apex, ModSounds.of("act.event.stitch.pull"), 1.4F, 0.8F);
                }
                if (age % 4 == 0) {
                    // Called every 4 ticks, but it sounds only at ages 72, 96 and 120.
                    glow(level, stitch, age, true);
                    pull(level, stitch);
                }
                continue;
            }

            // The stitch is removed through the iterator before knot runs, so it is knotted
            // exactly once.
            it.remove();
            knot(level, state, stitch, now, rng);
        }
    }

    /**
     * Try up to eight spots around the player to start a stitch whose arms are both at least half
     * their declared length.
     *
     * @param level  dimension
     * @param state  state map
     * @param near   player the stitch is placed around and aimed at
     * @param now    game tick
     * @param rng    random source
     */
    private static void sew(ServerLevel level, State state, ServerPlayer near, long now, RandomSource rng) {
        for (int i = 0; i < 8; i++) {
            BlockPos pos = Outer.around(level, near, 9.0F, 16.0F, 4, rng);
            // A rejected spot costs one of the eight tries. If all eight fail, no stitch is sewn
            // and the player still waits for the next scheduled attempt.
            if (pos == null || !Outer.wild(level.getBlockState(pos.below())) || !Outer.untouched(level, pos, 1, 1, 3))
                continue;
            Vec3 apex = Vec3.atBottomCenterOf(pos);
            // The bearing points from the apex toward the player, with ±0.3 rad of jitter.
            // atan2(dz, dx) matches arm's cos/sin use for x and z.
            float toward = (float) (Math.atan2(near.getZ() - apex.z, near.getX() - apex.x) + (rng.nextDouble() - 0.5) * 0.6);
            // Each arm is turned 0.5–0.7 rad to either side of the bearing, so the arms open
            // 1.0–1.4 rad apart toward the player.
            int spread = 500 + rng.nextInt(201);
            int length = 14 + rng.nextInt(7);

            Stitch stitch = new Stitch(apex, now, near.getUUID());
            stitch.toward = toward;
            stitch.spread = spread;
            stitch.length = length;
            stitch.left.addAll(arm(level, apex, toward - (spread / 1000.0F), length));
            stitch.right.addAll(arm(level, apex, toward + (spread / 1000.0F), length));
            // Both arms need at least length / 2 points, using integer division. For example,
            // length 15 needs 7 points per arm.
            if (stitch.left.size() < length / 2 || stitch.right.size() < length / 2) continue;
            state.stitches.add(stitch);
            // force relies on the newest apex being first. The list is kept to at most six
            // entries.
            state.recent.addFirst(apex);
            while (state.recent.size() > 6) state.recent.removeLast();
            Outer.sound(level, apex, ModSounds.of("act.event.stitch"), 1.4F, 0.7F);
            return;
        }
    }

    /**
     * Walk one chevron arm one block at a time from the apex, following the top surface until the
     * arm reaches its length or the height changes by more than three blocks.
     *
     * @param level     dimension
     * @param apex      ground point
     * @param heading   direction, radians
     * @param maxLength declared arm length
     * @return arm points in order
     */
    public static java.util.List<Vec3> arm(Level level, Vec3 apex, float heading, int maxLength) {
        java.util.List<Vec3> arm = new java.util.ArrayList<>();
        double y = apex.y;
        float dx = Mth.cos(heading);
        float dz = Mth.sin(heading);
        // Points start one block out, so the apex itself is never on the arm.
        for (int i = 1; i <= maxLength; i++) {
            double x = apex.x + dx * i;
            double z = apex.z + dz * i;
            int top = Outer.top(level, Mth.floor(x), Mth.floor(z));
            // The height is compared with the previous point, not the apex. A gradual slope can be
            // followed, and the arm stops at the first step above three blocks, so its points stay
            // contiguous.
            if (Math.abs(top - y) > 3.0) break;
            y = top;
            arm.add(new Vec3(x, top, z));
        }
        return arm;
    }

    /**
     * Amethyst resonance at the apex every 24 ticks — higher pitch during the pull phase.
     *
     * @param level    dimension
     * @param stitch   stitch
     * @param age      stitch age in ticks
     * @param intense  pull phase flag
     */
    private static void glow(ServerLevel level, Stitch stitch, long age, boolean intense) {
        if (age % 24 == 0) {
            Outer.sound(level, stitch.apex, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0F, intense ? 1.2F : 0.8F);
        }
    }

    /**
     * One pull — living entities and items standing on either arm are pushed toward the apex.
     *
     * @param level   dimension
     * @param stitch  stitch
     */
    private static void pull(ServerLevel level, Stitch stitch) {
        for (java.util.List<Vec3> arm : java.util.List.of(stitch.left, stitch.right)) {
            if (arm.isEmpty()) continue;
            Vec3 tip = arm.get(arm.size() - 1);
            // The box spans apex to tip, from 1 block below to 3 above, and is then grown by 1.5
            // on every axis.
            AABB lane = new AABB(Math.min(tip.x, stitch.apex.x), Math.min(tip.y, stitch.apex.y) - 1.0, Math.min(tip.z, stitch.apex.z), Math.max(tip.x, stitch.apex.x), Math.max(tip.y, stitch.apex.y) + 3.0, Math.max(tip.z, stitch.apex.z)).inflate(1.5);
            for (Entity body : level.getEntities((Entity) null, lane, e -> e.isAlive() && !e.isSpectator() && (e instanceof LivingEntity || e instanceof ItemEntity))) {
                Vec3 pos = body.position();
                Vec3 point = nearest(arm, pos);
                // 1.44 is 1.2 squared, so only bodies within 1.2 blocks horizontally of an arm
                // point are pulled.
                if (point == null || point.distanceToSqr(pos.x, point.y, pos.z) > 1.44) continue;
                if (Math.abs(pos.y - point.y) > 2.5) continue;
                Vec3 toward = stitch.apex.subtract(pos);
                double horiz = toward.horizontalDistance();
                // Bodies within 3 blocks of the apex are left alone. This also keeps horiz well
                // above zero for the division.
                if (horiz < 3.0) continue;
                // The horizontal speed toward the apex is 0.55. Vertical motion is never turned
                // downward and is at least 0.05.
                Outer.velocity(body, new Vec3(toward.x / horiz * 0.55, Math.max(body.getDeltaMovement().y, 0.05), toward.z / horiz * 0.55));
                body.resetFallDistance();
            }
        }
    }

    /**
     * Nearest point on an arm by horizontal distance.
     */
    private static @Nullable Vec3 nearest(java.util.List<Vec3> arm, Vec3 pos) {
        Vec3 best = null;
        double min = Double.MAX_VALUE;
        for (Vec3 point : arm) {
            // The point's own y is used, so the distance is purely horizontal.
            double d = point.distanceToSqr(pos.x, point.y, pos.z);
            if (d < min) {
                min = d;
                best = point;
            }
        }
        return best;
    }

    /**
     * Tie the knot at the apex: hurt and knock back nearby living entities, play the burst
     * effects, and place Chevronite Ore around the apex up to the owner's cap.
     *
     * @param level  dimension
     * @param state  state map
     * @param stitch stitch
     * @param now    game tick
     * @param rng    random source
     */
    private static void knot(ServerLevel level, State state, Stitch stitch, long now, RandomSource rng) {
        Vec3 apex = stitch.apex;
        // The box reaches 2 blocks from the apex on each axis.
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, new AABB(apex, apex).inflate(2.0, 2.0, 2.0), e -> e.isAlive() && !e.isSpectator())) {
            body.hurtServer(level, damage(level), 4.0F);
            Vec3 away = body.position().subtract(apex);
            // Clamping to 0.4 avoids dividing by zero for a body standing on the apex. A body 0.1
            // blocks off then moves outward at only 0.125.
            double dist = Math.max(0.4, away.horizontalDistance());
            Outer.velocity(body, new Vec3(away.x / dist * 0.5, 0.55, away.z / dist * 0.5));
        }

        Outer.emit(level, Outer.fx(BossParticle.Kind.RING, LILAC, 3.0F), apex.x, apex.y + 0.2, apex.z, 1, 0.0, 0.0, 0.0, 0.0);
        Outer.emit(level, Outer.fx(BossParticle.Kind.HALO, BRIGHT, 3.5F), apex.x, apex.y + 1.0, apex.z, 2, 0.2, 0.3, 0.2, 0.0);
        Outer.emit(level, Outer.fx(BossParticle.Kind.PRISM, LILAC, 1.4F), apex.x, apex.y + 0.8, apex.z, 18, 0.4, 0.6, 0.4, 0.18);
        Outer.sound(level, apex, ModSounds.of("act.event.stitch.knot"), 1.8F, 0.7F);
        Outer.sound(level, apex, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_PLACE), 1.4F, 0.6F);

        // The count is per owner and is cleared at the start of each run.
        int raised = state.ore.getOrDefault(stitch.owner, 0);
        BlockState ore = Outer.block("chevronite_ore").defaultBlockState();
        GasGiantsFormations fields = GasGiantsFormations.of(level);
        BlockPos base = BlockPos.containing(apex);
        int[][] cells = {{0, 0, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 1}, {0, 2, 0}};
        // want is 3–5, and cells has exactly five entries, so the index stays in range.
        int want = 3 + rng.nextInt(3);
        for (int i = 0; i < want && raised < ORE_CAP; i++) {
            // Only successful placements count toward the cap, and the loop stops as soon as the
            // cap is reached. The placement time is 900–999 ticks after the knot.
            if (fields.place(level, base.offset(cells[i][0], cells[i][1], cells[i][2]), ore, now + CLUSTER + rng.nextInt(100), ID))
                raised++;
        }
        state.ore.put(stitch.owner, raised);
    }

    /**
     * Crystal-spike damage source.
     *
     * @param level dimension
     * @return crystal-spike source, or magic fallback
     */
    private static DamageSource damage(ServerLevel level) {
        // If the crystal_spike type is not registered, the lookup is empty and magic damage is
        // used instead.
        Holder<DamageType> type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("crystal_spike"))).map(ref -> (Holder<DamageType>) ref).orElse(null);
        return type == null ? level.damageSources().magic() : new DamageSource(type);
    }

    /**
     * Force a stitch around the player and return its apex.
     *
     * @param level  dimension
     * @param player player to sew around
     * @return new apex, or null if no spot was found
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        State state = STATES.computeIfAbsent(level, k -> new State());
        int before = state.stitches.size();
        sew(level, state, player, level.getGameTime(), level.getRandom());
        // A stitch was sewn only if the list grew. In that case, sew also put its apex first in
        // recent.
        return state.stitches.size() > before ? state.recent.getFirst() : null;
    }

    /**
     * Admin inspect — raw counts.
     *
     * @param level dimension
     * @return one-line summary
     */
    static String describe(ServerLevel level) {
        State state = STATES.get(level);
        // get is used instead of computeIfAbsent, so inspecting never creates state.
        if (state == null) return "no state";
        return "stitches " + state.stitches.size() + " blocks " + GasGiantsFormations.of(level).count();
    }
}
