/*
 * Runs a timed world event per server level that spawns wandering funnels near players, moves and
 * draws each funnel every tick, and applies its effects. tick is the entry point. It finds the
 * active event and rebuilds the level's State whenever the event's start time changes. It then
 * spawns funnels and walks each live one through move, draw and, once it has spun up, zap, pull
 * and sputter. spots reads the same State to report where the funnels stand. State lives in a weak
 * map keyed by level, so it is shared by every call for that level.
 */
package me.welbevik.unbound.event.hook.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The Magnetic Tornado: wandering funnels that shock the living, charge worn suit tanks, pull in dropped items and shed dust. */
public final class MagneticTornado {

    /**
     * Key passed to Events.find; without a matching active event, tick does nothing.
     */
    public static final String ID = "magnetic_tornado";

    // CONSTANTS
    private static final double CORE = 2.6; // lightning reach
    /**
     * Horizontal radius for item pulling, used both for the search box and the circular distance
     * check in pull.
     */
    private static final double PULL = 10.0; // item pull reach
    /**
     * Full funnel height in blocks. draw scales it by ramp, and it also tops the zap search box
     * and sets how fast the core strands widen.
     */
    private static final int HEIGHT = 34; // full funnel height
    /**
     * Added to the suit's charge on each shock; nothing here caps the sum.
     */
    private static final int CHARGE = 40; // charge a suit tank gains per shock
    /**
     * Checked against State.made, which is cleared only when a new event starts, so the cap holds
     * for the whole event.
     */
    private static final int PER_PLAYER = 4; // tornadoes born per player per event, at most
    /**
     * Matched against a funnel's age, so clumps fall at ages 160, 320 and so on, but only on ticks
     * where ramp is above 0.5.
     */
    private static final long SPUTTER = 160L; // ~8s between dropped clumps
    /**
     * Packed RGB colours handed to Ground.fx for the particles.
     */
    private static final int VIOLET = 0xA88CFF;
    private static final int CYAN = 0x7FDCFF;
    private static final int DEEP = 0x6A4CE0;
    private static final int WHITE = 0xF0ECFF;

    // STATE
    private static final class Tornado {
        /**
         * Position in blocks and per-tick velocity; move advances the position by twice the
         * velocity.
         */
        double x, z, vx, vz;
        /**
         * Game time at spawn; age is now minus born.
         */
        final long born;
        /**
         * Set between 900 and 1399 ticks in spawn.
         */
        final int life; // ticks before it lets go
        /**
         * Random angle added to the core spin so that funnels do not turn in step.
         */
        final float phase;

        Tornado(double x, double z, double vx, double vz, long born, int life, float phase) {
            this.x = x; this.z = z; this.vx = vx; this.vz = vz;
            this.born = born; this.life = life; this.phase = phase;
        }
    }

    /**
     * Per-level bookkeeping, rebuilt whenever the event's start time changes.
     */
    private static final class State {
        final List<Tornado> tornadoes = new ArrayList<>();
        /**
         * Keyed by entity network id. Entries older than 200 ticks are pruned every 200 ticks.
         */
        final Map<Integer, Long> zapped = new HashMap<>(); // entity -> last shock
        final Map<UUID, Integer> made = new HashMap<>(); // born per player
        /**
         * Long.MIN_VALUE differs from any real event start, so the first tick always resets.
         */
        long start = Long.MIN_VALUE; // reset sentinel
    }

    /**
     * Weak keys let a level's State be collected once the level itself is gone.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private MagneticTornado() {}

    // TICK
    static void tick(ServerLevel level, float level01, List<ServerPlayer> players) {
        var event = Events.find(level, ID);
        if (event == null) return;
        var state = STATES.computeIfAbsent(level, l -> new State());
        // A different start means a new event instance, so funnels, cooldowns and per-player
        // counts from the old one are all dropped.
        if (state.start != event.start()) {
            state.start = event.start();
            state.tornadoes.clear();
            state.zapped.clear();
            state.made.clear();
        }
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        // Spawning stops once 600 or fewer ticks remain, so late funnels are not cut off by the
        // event ending.
        long left = event.end() - now;

        // BIRTH near each player, and never more than two close by
        for (var player : players) {
            int born = state.made.getOrDefault(player.getUUID(), 0);
            // The spawn chance per player per tick is 0.03 times level01. For example, 1.0 gives
            // 3% and 0.5 gives 1.5%, and nothing spawns at 0.4 or below.
            if (left > 600L && level01 > 0.4f && born < PER_PLAYER
                && count(state, player) < 2 && random.nextFloat() < 0.03f * level01) {
                spawn(state, player, now, random);
                state.made.put(player.getUUID(), born + 1);
            }
        }

        // EVERY TORNADO, still walking
        var iterator = state.tornadoes.iterator();
        while (iterator.hasNext()) {
            var tornado = iterator.next();
            long age = now - tornado.born;
            // A funnel goes once its age passes life or its column's chunk is not loaded. The
            // iterator's remove is used so the list can shrink mid-loop.
            if (age > tornado.life || !Loaded.chunkAt(level, Mth.floor(tornado.x), Mth.floor(tornado.z))) {
                fade(level, tornado);
                iterator.remove();
                continue;
            }
            // Moving first means the ground height, drawing and effects all use this tick's
            // position.
            move(tornado, random);
            int base = Ground.ground(level, Mth.floor(tornado.x), Mth.floor(tornado.z));
            // SPINNING UP, and sputtering out
            float ramp = Mth.clamp(Math.min(age / 60f, (tornado.life - age) / 60f), 0f, 1f);

            // ramp climbs from 0 to 1 over the first 60 ticks and falls over the last 60. With
            // life 1000, age 30 gives 0.5 and age 970 gives 30/60 = 0.5.
            draw(level, tornado, base, now, ramp, random);

            // The harmful and pulling effects run only past half strength. That is from about age
            // 31 up to 31 ticks before the end.
            if (ramp > 0.5f) {
                // Uses global game time, so every funnel shocks on the same ticks, once per 10.
                if (now % 10L == 0L) zap(level, state, tornado, base, now, random);
                pull(level, tornado, base);
                // SOMETHING CLUMPS LOOSE AND FLOATS AWAY
                if ((now - tornado.born) % SPUTTER == 0L) sputter(level, tornado, base, random);
            }

            // Low hum on every 40th game tick; the other sound is a 1-in-14 random twinkle at 1 to
            // 8 blocks up.
            if (now % 40L == 0L)
                Ground.sound(level, tornado.x, base + 2.0, tornado.z,
                        ModSounds.of("act.event.tornado"), 2.0f, 0.55f);
            if (random.nextInt(14) == 0)
                Ground.sound(level, tornado.x, base + 1.0 + random.nextInt(8), tornado.z,
                        ModSounds.layer(SoundEvents.FIREWORK_ROCKET_TWINKLE), 1.0f, 0.5f + random.nextFloat() * 0.3f);
        }
        // drop stale zap cooldowns
        if (now % 200L == 0L) state.zapped.values().removeIf(when -> now - when > 200L);
    }

    // where the funnels stand, one above the ground
    static List<Vec3> spots(ServerLevel level, boolean raining) {
        var state = STATES.get(level);
        List<Vec3> spots = new ArrayList<>();
        // With no State for the level yet, the list comes back empty.
        if (state == null) return spots;
        for (var tornado : state.tornadoes)
            spots.add(new Vec3(tornado.x,
                    Ground.ground(level, Mth.floor(tornado.x), Mth.floor(tornado.z)) + 1.0, tornado.z));
        return spots;
    }

    // HELPERS
    private static int count(State state, ServerPlayer player) {
        int n = 0;
        for (var tornado : state.tornadoes) {
            double dx = tornado.x - player.getX(), dz = tornado.z - player.getZ();
            // Compares squared horizontal distance with 6400, counting funnels within 80 blocks;
            // tick spawns only while fewer than two are counted.
            if (dx * dx + dz * dz < 80 * 80) n++;
        }
        return n;
    }

    private static void spawn(State state, ServerPlayer player, long now, RandomSource random) {
        float bearing = random.nextFloat() * Mth.TWO_PI;
        float reach = 28f + random.nextFloat() * 16f;
        double x = player.getX() + Mth.cos(bearing) * reach;
        // The spawn point is 28 to 44 blocks from the player at a random bearing.
        double z = player.getZ() + Mth.sin(bearing) * reach;
        // HEADED ROUGHLY BACK TOWARD THE PLAYER
        float angle = bearing + Mth.PI + (random.nextFloat() - 0.5f) * 1.6f;
        // Heading is the bearing plus PI, aimed back at the player, with up to 0.8 radians of
        // jitter either way. With move's doubling, speed comes to 0.1 to 0.18 blocks per tick.
        float speed = 0.05f + random.nextFloat() * 0.04f;
        state.tornadoes.add(new Tornado(x, z, Mth.cos(angle) * speed, Mth.sin(angle) * speed,
                now, 900 + random.nextInt(500), random.nextFloat() * Mth.TWO_PI));
    }

    private static void move(Tornado tornado, RandomSource random) {
        // A DRUNKARD'S ARC, never straight
        double turn = (random.nextDouble() - 0.5) * 0.06;
        // Rotates the velocity by up to 0.03 radians either way, which changes direction but keeps
        // speed.
        double cos = Math.cos(turn), sin = Math.sin(turn);
        double nx = tornado.vx * cos - tornado.vz * sin, nz = tornado.vx * sin + tornado.vz * cos;
        tornado.vx = nx; tornado.vz = nz;
        tornado.x += nx * 2.0;
        tornado.z += nz * 2.0;
    }

    private static void draw(ServerLevel level, Tornado tornado, int base, long now, float ramp, RandomSource random) {
        // At least 4 blocks tall even at ramp 0; for example, ramp 0.5 gives round(17.0) = 17.
        int height = Math.max(4, Math.round(HEIGHT * ramp));
        float spin = now * 0.33f + tornado.phase;

        // THE FUNNEL: fume puffs, wider and bigger further up
        for (int i = 0; i < 3; i++) {
            // The product of two uniform draws leans toward 0, so most puffs sit low. t also
            // widens and enlarges the puffs higher up.
            double t = random.nextDouble() * random.nextDouble();
            double altitude = t * height;
            double reach = (0.5 + t * 1.8) * random.nextDouble();
            float swirl = random.nextFloat() * Mth.TWO_PI;
            double x = tornado.x + Mth.cos(swirl) * reach;
            double z = tornado.z + Mth.sin(swirl) * reach;
            // The velocity (-sin, cos) is perpendicular to the radius, giving each puff a sideways
            // swirl.
            Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, i == 0 ? CYAN : DEEP, 1.6f + (float) t * 1.6f),
                    x, base + 0.6 + altitude, z, -Mth.sin(swirl) * 0.18, 0.06, Mth.cos(swirl) * 0.18);
        }
        // THE CORE, two strands of motes rising the whole funnel
        for (int strand = 0; strand < 2; strand++)
            for (int i = 0; i < 12; i++) {
                // Twelve motes are spaced evenly up the current height, and the quarter step from
                // now % 4 makes them creep upward. For example, height 34, i 0 and now % 4 = 2
                // give 1 + 0.5 * 34 / 12 ≈ 2.42.
                double altitude = 1 + (i + (float) (now % 4) / 4) * height / 12.0;
                // The radius grows against the full HEIGHT, not the ramped height, reaching 0.9 +
                // 2.0 = 2.9 at altitude 34.
                double reach = 0.9 + altitude / HEIGHT * 2.0;
                // The two strands are PI apart, and spin adds 0.33 radians per tick.
                float angle = spin + i * 0.7f + strand * Mth.PI;
                Ground.fly(level, Ground.fx(BossParticle.Kind.MOTE, strand == 0 ? VIOLET : CYAN, 2.2f),
                        tornado.x + Mth.cos(angle) * reach, base + altitude,
                        tornado.z + Mth.sin(angle) * reach, 0, 0, 0);
            }
        // THE OUTSIDE, loose sparks along the funnel
        for (int i = 0; i < 2; i++) {
            double altitude = 1 + random.nextDouble() * height;
            Ground.fly(level, Ground.fx(BossParticle.Kind.SPARK, i == 0 ? CYAN : WHITE, 1.6f),
                    tornado.x + (random.nextDouble() - 0.5) * 1.6, base + altitude,
                    tornado.z + (random.nextDouble() - 0.5) * 1.6, 0, 0, 0);
        }
        // THE MOUTH of it on the ground, and a ring where it lives
        float angle = random.nextFloat() * Mth.TWO_PI;
        Ground.fly(level, Ground.fx(BossParticle.Kind.SPARK, VIOLET, 1.3f),
                tornado.x, base + 1.1, tornado.z, Mth.cos(angle) * 0.3, 0.1, Mth.sin(angle) * 0.3);
        // A ground ring every 16 ticks; on top of that, a random arc fires on about 1 tick in 10.
        if (now % 16L == 0L)
            Ground.emit(level, Ground.fx(BossParticle.Kind.RING, VIOLET, 2.2f),
                    tornado.x, base + 1.08, tornado.z, 1, 0, 0, 0, 0);
        if (random.nextInt(10) == 0) arc(level, tornado, base, random);
    }

    // A BOLT reaching out of the cloud, and grounding
    private static void arc(ServerLevel level, Tornado tornado, int base, RandomSource random) {
        float angle = random.nextFloat() * Mth.TWO_PI;
        double reach = 3.0 + random.nextDouble() * 3.0;
        var top = new Vec3(tornado.x, base + 4.0 + random.nextDouble() * 8.0, tornado.z);
        var end = new Vec3(tornado.x + Mth.cos(angle) * reach, base + 1.0, tornado.z + Mth.sin(angle) * reach);
        int segments = 9;
        for (int i = 0; i <= segments; i++) {
            var point = top.lerp(end, i / (double) segments);
            // The bolt's two ends stay unjittered so it stays anchored to cloud and ground, while
            // the inner points scatter up to 0.225 each way.
            double jitter = (i == 0 || i == segments) ? 0.0 : 0.45;
            Ground.fly(level, Ground.fx(BossParticle.Kind.SPARK, i % 2 == 0 ? WHITE : CYAN, 1.2f),
                    point.x + (random.nextDouble() - 0.5) * jitter, point.y + (random.nextDouble() - 0.5) * jitter,
                    point.z + (random.nextDouble() - 0.5) * jitter, 0, 0, 0);
        }
        Ground.sound(level, end, ModSounds.of("act.event.tornado.arc"), 1.4f, 1.4f);
    }

    private static void zap(ServerLevel level, State state, Tornado tornado, int base, long now, RandomSource random) {
        // The square box covers the whole funnel height; the distance check below trims it to a
        // circle of radius CORE.
        var box = new AABB(tornado.x - CORE, base - 1, tornado.z - CORE,
                tornado.x + CORE, base + HEIGHT, tornado.z + CORE);
        for (var victim : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dx = victim.getX() - tornado.x, dz = victim.getZ() - tornado.z;
            double reach = Math.sqrt(dx * dx + dz * dz);
            if (reach > CORE) continue;

            Ground.emit(level, Ground.fx(BossParticle.Kind.SPARK, CYAN, 1.4f),
                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(), 8, 0.3, 0.5, 0.3, 0.15);
            Ground.sound(level, victim.getX(), victim.getY() + 1.0, victim.getZ(),
                    ModSounds.of("act.event.tornado.zap"), 1.2f, 1.2f);
            ItemStack plates = Suit.torso(victim);
            // A worn suit with a tank takes the charge instead of damage, skipping the cooldown,
            // so it gains CHARGE on every zap tick.
            if (Suit.worn(victim) && Suit.hasTank(plates)) {
                Suit.setCharge(plates, Suit.charge(plates) + CHARGE);
                continue;
            }
            // per-entity shock cooldown
            var last = state.zapped.get(victim.getId());
            // A 20-tick cooldown per entity, so overlapping funnels on one tick hurt once.
            if (last != null && now - last < 20L) continue;
            state.zapped.put(victim.getId(), now);
            victim.hurtServer(level, level.damageSources().lightningBolt(), 2.0f);
            // Scaling dx and dz by 0.6 / reach gives a horizontal push of 0.6 outward at any
            // distance. Below 0.1 the push is skipped, so a near-zero divisor cannot blow it up.
            double push = reach < 0.1 ? 0.0 : 0.6 / reach;
            Ground.shove(victim, dx * push, 0.3, dz * push);
        }
    }

    // PULL dropped items in toward the eye, swirling them near the core
    private static void pull(ServerLevel level, Tornado tornado, int base) {
        var box = new AABB(tornado.x - PULL, base - 2, tornado.z - PULL,
                tornado.x + PULL, base + 12, tornado.z + PULL);
        for (var item : level.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            double dx = tornado.x - item.getX(), dz = tornado.z - item.getZ();
            double reach = Math.sqrt(dx * dx + dz * dz);
            // Items almost exactly at the eye are skipped, since the direction would divide by
            // nearly zero.
            if (reach > PULL || reach < 0.01) continue;
            var motion = item.getDeltaMovement();
            // Items held within 1.8 blocks are lifted at 0.16 or more per tick until they pass
            // base + 7, where this branch throws them outward.
            if (item.getY() > base + 7) {
                // too high: fling it outward and up
                item.setDeltaMovement(-dx / reach * 0.35, 0.15, -dz / reach * 0.35);
            } else if (reach < 1.8) {
                // SUCKED CLOSE: spinning up the funnel
                item.setDeltaMovement(motion.x * 0.8 - dz / reach * 0.12, Math.max(motion.y, 0.16),
                        motion.z * 0.8 + dx / reach * 0.12);
            } else {
                // Farther items gain 0.04 toward the eye each tick, building up over successive
                // ticks.
                item.setDeltaMovement(motion.x + dx / reach * 0.04, motion.y, motion.z + dz / reach * 0.04);
            }
            // Flags the changed motion to be sent to clients.
            item.needsSync = true;
        }
    }

    // SOMETHING CLUMPS: dust and the odd lump of iridium comes loose and floats off
    private static void sputter(ServerLevel level, Tornado tornado, int base, RandomSource random) {
        float roll = random.nextFloat();
        // Roughly 55% stardust, 35% iridium_dust and 10% raw_iridium.
        String clump = roll < 0.55f ? "stardust" : roll < 0.9f ? "iridium_dust" : "raw_iridium";
        Ground.pop(level, tornado.x, base + 1.2, tornado.z, Ground.item(clump), 1, 0.35, 0.4);
        Ground.emit(level, Ground.fx(BossParticle.Kind.RING, VIOLET, 1.6f),
                tornado.x, base + 1.1, tornado.z, 1, 0, 0, 0, 0);
    }

    private static void fade(ServerLevel level, Tornado tornado) {
        // The ground is looked up again because the funnel may be removed before tick computes
        // base for it.
        int base = Ground.ground(level, Mth.floor(tornado.x), Mth.floor(tornado.z));
        Ground.emit(level, Ground.fx(BossParticle.Kind.MOTE, VIOLET, 1.5f),
                tornado.x, base + 6, tornado.z, 20, 1.2, 4.0, 1.2, 0.05);
    }
}
