/*
 * Runs a per-level storm of fire bombs while the event with this id is active. Each tick, every
 * listed player whose timer is due and whose throw count is under the cap gets a bomb aimed at
 * free ground near them. Live bombs either advance along their arc or detonate once their flight
 * time is up. All state sits in a weak map keyed by level and is reset whenever the event's start
 * value changes, which also reseeds the shared heading. spots and origin expose live landing
 * points and arc origins to other code.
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
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Volcanic Eruption: fire bombs arc in from a shared heading and strike hard — blast damage
 * and knockback, ignition, a crust of sulfur around a basalt crater, and sometimes a lump of
 * basalt or ore.
 *
 * <p>Each player has a capped budget of bombs aimed near them.</p>
 *
 * @see Ground
 * @see Events
 */
public final class VolcanicEruption {
    /** The Volcanic Eruption inner event's registered id. */
    public static final String ID = "volcanic_eruption";

    /** One projectile arcing from its launch point to its strike point. */
    private static final class Bomb {
        final Vec3 from;
        final Vec3 to;
        final int flight;
        final long launched;
        final boolean lump;

        Bomb(Vec3 from, Vec3 to, int flight, long launched, boolean lump) {
            this.from = from;
            this.to = to;
            this.flight = flight;
            this.launched = launched;
            this.lump = lump;
        }

        /**
         * Linear path from launch to strike plus a vertical bulge of 26·t·(1−t), which is zero at
         * both ends and peaks at 6.5 blocks when t is 0.5; callers pass t in 0..1.
         */
        Vec3 at(float t) {
            return from.add(to.subtract(from).scale(t)).add(0, 26 * t * (1 - t), 0);
        }
    }

    /** Per-level state: live bombs, per-player throw budget and the storm's shared heading. */
    private static final class State {
        final List<Bomb> bombs = new ArrayList<>();
        /**
         * Game tick at which each player may next receive a bomb.
         */
        final Map<UUID, Long> next = new HashMap<>();
        /**
         * Successful launches per player, compared against PER_PLAYER; cleared only when the event
         * restarts.
         */
        final Map<UUID, Integer> thrown = new HashMap<>();
        /**
         * Past strike points, filled through InnerPlanets.remember and reported by spots only when
         * warnings are requested.
         */
        final List<Vec3> recent = new ArrayList<>();
        /**
         * Starts at Long.MIN_VALUE so the first tick sees a mismatch and resets for any other
         * start value.
         */
        long start = Long.MIN_VALUE;
        float heading;
    }

    /**
     * A WeakHashMap lets an entry drop once its level is no longer strongly referenced elsewhere.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
    /**
     * Radius in blocks shared by damage, knockback and the flight warning ring.
     */
    private static final double BLAST = 3.2;
    private static final int PER_PLAYER = 70;
    private static final int LAVA = 0xFF7A30;
    private static final int CORE = 0xFFD080;
    private static final int SMOKE = 0x3A2A24;
    private static final int RUNE = 0xFF4A20;

    private VolcanicEruption() {
    }

    /** Advance the running event: launch new bombs and fly/strike the arriving ones. */
    static void tick(ServerLevel level, float rate, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, ID);
        if (event == null) {
            return;
        }
        State state = STATES.computeIfAbsent(level, l -> new State());
        if (state.start != event.start()) {
            state.start = event.start();
            state.bombs.clear();
            state.next.clear();
            state.thrown.clear();
            long h = Ground.mix(event.start());
            // The low 16 bits of the mixed start map onto 0..2π; for example 0x4000 gives 0.25 of
            // a turn, or π/2.
            state.heading = ((h & 0xffffL) / 65536f) * (float) (Math.PI * 2);
        }
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        for (ServerPlayer player : players) {
            // A player seen for the first time waits 60 ticks before their first bomb.
            long due = state.next.computeIfAbsent(player.getUUID(), u -> now + 60);
            int thrown = state.thrown.getOrDefault(player.getUUID(), 0);
            // A rate below 0.35 pauses launching, but bombs already in the air still fly and
            // strike below.
            if (now < due || thrown >= PER_PLAYER || rate < 0.35f) {
                continue;
            }
            // The base gap of 60–119 ticks is divided by the rate, floored at 0.4; a base of 90
            // becomes 180 at rate 0.5 and 45 at rate 2. The timer advances even when launch finds
            // no spot, and only successful launches count toward the cap.
            state.next.put(player.getUUID(), now + Math.round((60 + random.nextInt(60)) / Math.max(0.4f, rate)));
            Bomb bomb = launch(level, state, player, now, random);
            if (bomb != null) {
                state.bombs.add(bomb);
                state.thrown.put(player.getUUID(), thrown + 1);
            }
        }
        Iterator<Bomb> iterator = state.bombs.iterator();
        while (iterator.hasNext()) {
            Bomb bomb = iterator.next();
            long age = now - bomb.launched;
            // A bomb strikes on the first tick its age reaches its flight, then it leaves the live
            // list and its strike point joins the recent ones.
            if (age >= bomb.flight) {
                impact(level, bomb, random);
                iterator.remove();
                InnerPlanets.remember(state.recent, bomb.to);
                continue;
            }
            fly(level, bomb, age, random);
        }
    }

    /** The live bombs' landing spots, plus recent strike points when {@code warnings} is set. */
    static List<Vec3> spots(ServerLevel level, boolean warnings) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state != null) {
            for (Bomb bomb : state.bombs) {
                out.add(bomb.to);
            }
            if (warnings) {
                out.addAll(state.recent);
            }
        }
        return out;
    }

    /** The arc origin for a strike point, or null if that bomb is no longer arcing. */
    static @Nullable Vec3 origin(ServerLevel level, Vec3 impact) {
        State state = STATES.get(level);
        if (state != null) {
            for (Bomb bomb : state.bombs) {
                // Uses exact Vec3 equality, so the caller must pass a landing point exactly as
                // spots returned it.
                if (bomb.to.equals(impact)) {
                    return bomb.from;
                }
            }
        }
        return null;
    }

    /**
     * Launch one bomb toward a free spot near {@code player}. The origin lies 60 blocks out
     * along the storm's heading and 42 blocks above the strike point.
     */
    private static @Nullable Bomb launch(ServerLevel level, State state, ServerPlayer player, long now, RandomSource random) {
        // Up to six candidate columns are tried; null means all were rejected.
        for (int attempt = 0; attempt < 6; attempt++) {
            Vec3 around = Ground.around(player, random, 5, 24);
            int x = Mth.floor(around.x);
            int z = Mth.floor(around.z);
            int gy = Ground.ground(level, x, z);
            // Rejects columns that Ground.nearPlayer flags within 3.5 blocks, or whose
            // surroundings Ground.untouched rejects.
            if (Ground.nearPlayer(level, x + 0.5, z + 0.5, 3.5)
                    || !Ground.untouched(level, new BlockPos(x, gy, z), 3, 2, 3)) {
                continue;
            }
            // The target is the centre of the column, one block above its ground height.
            Vec3 to = new Vec3(x + 0.5, gy + 1.0, z + 0.5);
            // Jitters the shared heading by up to ±0.25 radians so bombs fan out slightly.
            float heading = state.heading + (random.nextFloat() - 0.5f) * 0.5f;
            Vec3 from = to.add(Mth.cos(heading) * 60.0, 42.0, Mth.sin(heading) * 60.0);
            Ground.sound(level, from, ModSounds.of("act.event.eruption.launch"), 3.0f, 0.5f);
            // Flight lasts 50–69 ticks, and one bomb in three carries a lump.
            return new Bomb(from, to, 50 + random.nextInt(20), now, random.nextInt(3) == 0);
        }
        return null;
    }

    /** One tick of a bomb flying: lava trail, sparks, smoke, arrival warning ring, whistle. */
    private static void fly(ServerLevel level, Bomb bomb, long age, RandomSource random) {
        // t runs from 0 up to just under 1, because the strike fires before age reaches flight.
        Vec3 pos = bomb.at(age / (float) bomb.flight);
        Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, LAVA, 1.5f), pos.x, pos.y, pos.z, 0, 0, 0);
        Ground.fly(level, Ground.fx(BossParticle.Kind.MOTE, CORE, 3.4f), pos.x, pos.y, pos.z, 0, 0, 0);
        Ground.fly(level, Ground.fx(BossParticle.Kind.EMBER, LAVA, 1.8f), pos.x, pos.y, pos.z,
                (random.nextDouble() - 0.5) * 0.1, 0.05, (random.nextDouble() - 0.5) * 0.1);
        // The previous tick's position, clamped at age 0, so the three smoke puffs fill the gap at
        // 0, 1/3 and 2/3 along it.
        Vec3 past = bomb.at((float) Math.max(0, age - 1) / bomb.flight);
        for (int i = 0; i < 3; i++) {
            Vec3 t = past.lerp(pos, i / 3.0);
            Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, SMOKE, 1.4f + random.nextFloat() * 0.5f),
                    t.x + (random.nextDouble() - 0.5) * 0.3, t.y, t.z + (random.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
        }
        // Every fourth tick, marks the landing spot with a rune and twelve runes on the blast
        // radius, rotating 0.03 radians per tick of age.
        if (age % 4 == 0) {
            Ground.emit(level, Ground.fx(BossParticle.Kind.RUNE, RUNE, 3.6f), bomb.to.x, bomb.to.y + 0.1, bomb.to.z, 1, 0, 0, 0, 0);
            for (int p = 0; p < 12; p++) {
                float a = p * (float) (Math.PI * 2) / 12 + age * 0.03f;
                Ground.emit(level, Ground.fx(BossParticle.Kind.RUNE, LAVA, 1.4f), bomb.to.x + Mth.cos(a) * BLAST,
                        bomb.to.y + 0.12, bomb.to.z + Mth.sin(a) * BLAST, 1, 0, 0, 0, 0);
            }
        }
        // Plays once, 22 ticks before impact; since flight is at least 50, that tick always comes.
        if (age == bomb.flight - 22) {
            Ground.sound(level, pos, ModSounds.layer(SoundEvents.FIRECHARGE_USE), 2.0f, 0.5f);
        }
    }

    /** Detonate a bomb: crater, blast damage/knockback, ignition, and a basalt scar. */
    private static void impact(ServerLevel level, Bomb bomb, RandomSource random) {
        Vec3 c = bomb.to;
        Ground.emit(level, Ground.fx(BossParticle.Kind.RING, LAVA, 2.6f), c.x, c.y + 0.3, c.z, 1, 0, 0, 0, 0);
        Ground.emit(level, Ground.fx(BossParticle.Kind.EMBER, LAVA, 1.6f), c.x, c.y + 0.5, c.z, 26, 0.8, 0.5, 0.8, 0.32);
        Ground.emit(level, Ground.fx(BossParticle.Kind.FUME, SMOKE, 2.2f), c.x, c.y + 1.0, c.z, 10, 1.2, 0.6, 1.2, 0.04);
        Ground.emit(level, Ground.fx(BossParticle.Kind.SPARK, CORE, 1.4f), c.x, c.y + 0.5, c.z, 10, 0.6, 0.4, 0.6, 0.2);
        Ground.sound(level, c, ModSounds.of("act.event.eruption.impact"), 2.2f, 0.7f + random.nextFloat() * 0.15f);
        Ground.sound(level, c, ModSounds.layer(SoundEvents.LAVA_POP), 1.5f, 0.6f);

        // The box is a cube with half-side BLAST, and the distance check below trims it to a
        // sphere.
        AABB area = new AABB(c, c).inflate(BLAST);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            double dist = living.position().distanceTo(c);
            if (dist > BLAST) {
                continue;
            }
            // fall is 1 at the centre and 0 at the edge; at a distance of 1.6, fall is 0.5 and
            // damage is 2 + 3.5 = 5.5.
            float fall = (float) (1.0 - dist / BLAST);
            living.hurtServer(level, level.damageSources().explosion(null, null), 2f + fall * 7f);
            if (dist < 2.5) {
                living.igniteForSeconds(3.0f);
            }
            Vec3 away = living.position().subtract(c);
            // Skips normalising a near-zero vector, so an entity at the exact centre gets only the
            // vertical push.
            if (away.lengthSqr() < 0.0001) {
                away = Vec3.ZERO;
            } else {
                away = away.normalize().scale(0.9 * fall);
            }
            // The upward push ranges from 0.3 at the edge to 0.5 at the centre.
            Ground.shove(living, away.x, 0.3 + fall * 0.2, away.z);
        }

        // The strike point sits one above ground height, so this is the ground block itself.
        BlockPos centre = BlockPos.containing(c.x, c.y - 1, c.z);
        // Damage and effects happen regardless; only the block scar needs untouched surroundings.
        if (!Ground.untouched(level, centre, 2, 1, 2)) {
            return;
        }
        Block basalt = Ground.block("venus_basalt");
        Block crust = Ground.block("sulfur_crust");
        Ground.replace(level, centre, basalt);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The disc of radius √5 holds 20 cells besides the centre, each taking crust with
                // a 35% chance, about 7 on average.
                if (dx == 0 && dz == 0 || dx * dx + dz * dz > 5 || random.nextFloat() >= 0.35f) {
                    continue;
                }
                int gy = Ground.ground(level, centre.getX() + dx, centre.getZ() + dz);
                // Only lays crust where the ground is within one block of the crater's height.
                if (Math.abs(gy - centre.getY()) <= 1) {
                    Ground.replace(level, new BlockPos(centre.getX() + dx, gy, centre.getZ() + dz), crust);
                }
            }
        }
        if (bomb.lump) {
            // The lump starts on the block directly above the basalt crater.
            lump(level, centre.above(), random);
        }
    }

    /** A small ore or basalt lump raised on the fresh crater. */
    private static void lump(ServerLevel level, BlockPos base, RandomSource random) {
        // Gives up if any entity is inside a box around the lump.
        if (Ground.occupied(level, new AABB(base).inflate(0.6, 1.0, 0.6))) {
            return;
        }
        Block basalt = Ground.block("venus_basalt");
        float roll = random.nextFloat();
        // A roll gives 35% bismuth ore, 35% brimstone ore and 30% basalt.
        Block log = roll < 0.35f ? Ground.block("bismuth_ore") : roll < 0.7f ? Ground.block("brimstone_ore") : basalt;
        place(level, base, log);
        // Half the time a basalt block is stacked on top.
        if (random.nextBoolean()) {
            place(level, base.above(), basalt);
        }
        for (BlockPos cap : new BlockPos[]{base.north(), base.south(), base.east(), base.west()}) {
            // Each side gets basalt with a 40% chance, and only over a block whose top face is
            // sturdy.
            if (random.nextFloat() < 0.4f && level.getBlockState(cap.below()).isFaceSturdy(level, cap.below(), Direction.UP)) {
                place(level, cap, basalt);
            }
        }
    }

    /**
     * Places only into air, or into a replaceable state that Ground.wild accepts, with no entity
     * in the cell; UPDATE_ALL notifies neighbours and clients.
     */
    private static void place(ServerLevel level, BlockPos pos, Block block) {
        BlockState existing = level.getBlockState(pos);
        if ((existing.isAir() || existing.canBeReplaced() && Ground.wild(existing)) && !Ground.occupied(level, new AABB(pos))) {
            level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
