/*
 * Runs a per-level event in which burrowing serpents, tracked only as positions, chase players
 * across sand. Each serpent then coils and breaches for damage, knockback, item drops and a
 * possible dune_serpent spawn. tick runs once per server tick with a power factor and the player
 * list. It finds the active event, gets or resets the level's State by the event's start time, and
 * drives each player's single serpent through step: chase, then coil and breach, or dive. force
 * surfaces a serpent at once, and spots reports where serpents currently are.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Serpent Run. Burrowing serpents hunt the player by vibration: moving on the ground draws them,
 * standing still makes them lose interest, and crouching keeps the player quiet.
 *
 * A serpent surfaces on sand near the player, follows the last spot it heard them, coils up once
 * close, and then breaches. The breach damages and knocks back whoever is near, may drop loot and
 * may let a dune serpent emerge.
 */
public final class SerpentRun {
    public static final String ID = "serpent_run";

    /** blocks per tick while chasing, and the breach radius */
    private static final double SPEED = 0.24,
            STRIKE = 1.8;
    /**
     * COIL is the number of ticks from coiling to breach; PATIENCE is how many ticks a serpent
     * keeps chasing after it last heard its player.
     */
    private static final int COIL = 30, PATIENCE = 140;
    /**
     * PER_EVENT caps breaches per player in one event occurrence; the hex values are handed to
     * IceFx.fx for the sand, dust and warning particles.
     */
    private static final int PER_EVENT = 8, SAND = 0xA8683C, DUST = 0x7A4A2C, WARN = 0xFFB060;

    /**
     * One per player: at is the surface position, target the last spot heard, heard and born are
     * game ticks, coiled stays -1 until coiling starts, and done tells tick to drop it.
     */
    private static final class Serpent {
        final UUID player;
        Vec3 at, target;
        long heard, coiled = -1, born;
        boolean done;

        Serpent(UUID p, Vec3 at, Vec3 t, long now) {
            this.player = p;
            this.at = at;
            this.target = t;
            this.heard = now;
            this.born = now;
        }
    }

    /**
     * Every map is keyed by player UUID; last survives event restarts because state() never clears
     * it, while the other three maps are wiped on each new start.
     */
    private static final class State {
        final Map<UUID, Serpent> serpents = new HashMap<>();
        final Map<UUID, Vec3> last = new HashMap<>();
        final Map<UUID, Integer> breaches = new HashMap<>();
        final Map<UUID, Long> rest = new HashMap<>();
        long start = Long.MIN_VALUE;
    }

    /**
     * A WeakHashMap keeps an unloaded level from being held in memory by this cache.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SerpentRun() {}

    static void tick(ServerLevel level, float pow, List<ServerPlayer> players) {
        var a = Events.find(level, ID);
        if (a == null) return;
        var st = state(level, a.start());
        long now = level.getGameTime();
        RandomSource r = level.getRandom();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            // Runs for every player each tick, serpent or not, so last always holds the previous
            // tick's position.
            boolean walking = noisy(st, p);
            Serpent s = st.serpents.get(id);
            if (s == null) {
                // Skips players at the breach cap or still resting; the large negative default
                // lets a player with no rest entry through.
                if (st.breaches.getOrDefault(id, 0) >= PER_EVENT
                        || now < st.rest.getOrDefault(id, -1_000_000_000L)) continue;
                // Spawn chance is 2% per tick times pow, so at pow 1 that is about one attempt per
                // 50 ticks; none spawn in the event's final 600 ticks, and they appear 18 to 30
                // blocks out.
                if (r.nextFloat() < 0.02F * pow && now < a.end() - 600) {
                    var fresh = spawn(level, p, r, now, 18, 30);
                    if (fresh != null) st.serpents.put(id, fresh);
                }
                // A new serpent does not move until the next tick.
                continue;
            }
            // Once coiling begins the target is frozen, so moving away cannot redirect the strike.
            if (walking && s.coiled < 0) {
                s.target = p.position();
                s.heard = now;
            }
            step(level, st, s, p, now, r);
            if (s.done) {
                st.serpents.remove(id);
                // The next serpent for this player can appear no sooner than 160 to 299 ticks
                // later.
                st.rest.put(id, now + 160 + r.nextInt(140));
            }
        }
    }

    /** spawns a serpent close to the player right away */
    @Nullable static Vec3 force(ServerLevel level, ServerPlayer p) {
        // Skips the cap and rest checks and replaces any serpent the player already has; returns
        // null when no event runs or no sand is found 7 to 9 blocks away.
        var a = Events.find(level, ID);
        if (a == null) return null;
        var st = state(level, a.start());
        var s = spawn(level, p, level.getRandom(), level.getGameTime(), 7, 9);
        if (s == null) return null;
        st.serpents.put(p.getUUID(), s);
        return s.at;
    }

    /**
     * Returns a new list, empty when the level has no State yet.
     */
    static List<Vec3> spots(ServerLevel level) {
        var st = STATES.get(level);
        var out = new ArrayList<Vec3>();
        if (st != null) st.serpents.values().forEach(s -> out.add(s.at));
        return out;
    }

    /**
     * Long.MIN_VALUE as the initial start makes the first call with a real start reset the maps,
     * so each event occurrence begins with no serpents, breach counts or rests.
     */
    private static State state(ServerLevel level, long start) {
        var st = STATES.computeIfAbsent(level, k -> new State());
        if (st.start != start) {
            st.start = start;
            st.serpents.clear();
            st.breaches.clear();
            st.rest.clear();
        }
        return st;
    }

    /** true if this player moved deliberately since last tick */
    private static boolean noisy(State st, ServerPlayer p) {
        // put records the current position before any check, so the next tick compares against
        // this one. Only horizontal motion counts: moving 0.05 and 0.04 gives 0.0041, above
        // 0.0036, so that player is heard.
        var prev = st.last.put(p.getUUID(), p.position());
        if (prev == null || !p.onGround() || p.isShiftKeyDown()) return false;
        double dx = p.getX() - prev.x, dz = p.getZ() - prev.z;
        return dx * dx + dz * dz > 0.0036; // 0.06 blocks/tick squared
    }

    /**
     * Both tholin_sand and ice_cobbles count as ground a serpent can travel through.
     */
    private static boolean sand(BlockState s) {
        return IceFx.is(s, "tholin_sand") || IceFx.is(s, "ice_cobbles");
    }

    /** surfaces a serpent on sand near the player */
    @Nullable private static Serpent spawn(
            ServerLevel level, ServerPlayer p, RandomSource r, long now, float near, float far) {
        // Up to ten random spots are tried; a column is rejected if it has no top block, is not
        // sand, or sits more than 10 blocks above or below the player. The first target is the
        // player's current position, so the chase starts even if they stand still.
        for (int i = 0; i < 10; i++) {
            Vec3 at = IceFx.around(p, r, near, far);
            BlockPos ground = IceFx.top(level, Mth.floor(at.x), Mth.floor(at.z));
            if (ground == null
                    || !sand(level.getBlockState(ground))
                    || Math.abs(ground.getY() - p.getY()) > 10) continue;
            Vec3 surfaced = new Vec3(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
            IceFx.sound(level, surfaced, ModSounds.of("act.event.serpent.run"), 1.6F, 0.6F);
            return new Serpent(p.getUUID(), surfaced, p.position(), now);
        }
        return null;
    }

    private static void step(
            ServerLevel level, State st, Serpent s, ServerPlayer p, long now, RandomSource r) {
        // c counts ticks since coiling; the breach fires on the tick c reaches COIL, then the
        // serpent is done.
        if (s.coiled >= 0) {
            long c = now - s.coiled;
            coil(level, s, c, r);
            if (c >= COIL) {
                breach(level, st, s, r);
                s.done = true;
            }
            return;
        }
        // Height is dropped, so dist is horizontal only.
        Vec3 ahead = s.target.subtract(s.at).multiply(1, 0, 1);
        double dist = ahead.length();
        // gives up once it hasn't heard the player for a while or has chased for too long
        boolean chasing = now - s.heard < PATIENCE && now - s.born <= 1800;
        if (!chasing) {
            dive(level, s);
            s.done = true;
            return;
        }
        // close enough to the target: coil up to strike
        if (dist < 1.2) {
            s.coiled = now;
            IceFx.sound(level, s.at, ModSounds.of("act.event.serpent.coil"), 1.4F, 0.7F);
            return;
        }
        // standing still for a moment makes it doubt, so it slows right down
        double step = now - s.heard > 40 ? SPEED * 0.25 : SPEED;
        // try straight ahead first, then veer to either side, for sand at about the same height
        Vec3 dir = ahead.scale(1 / dist);
        // dist is at least 1.2 here, so dir is a unit vector. Candidates turn it by 0, then ±0.6
        // and ±1.2 radians, and the step is capped at dist to avoid overshooting. The step is 0.24
        // blocks, or 0.06 after more than 40 silent ticks. A spot is taken only if its surface is
        // within 2 blocks of the current height.
        Vec3 next = null;
        for (float a : new float[] {0, 0.6F, -0.6F, 1.2F, -1.2F}) {
            Vec3 leg = s.at.add(dir.yRot(a).scale(Math.min(step, dist)));
            BlockPos g = IceFx.top(level, Mth.floor(leg.x), Mth.floor(leg.z));
            if (g != null
                    && sand(level.getBlockState(g))
                    && Math.abs(g.getY() + 1 - s.at.y) <= 2.0) {
                next = new Vec3(leg.x, g.getY() + 1, leg.z);
                break;
            }
        }
        // With no usable sand ahead or to the sides the serpent sinks; tick then applies the rest
        // period.
        if (next == null) { // no sand to move onto
            dive(level, s);
            s.done = true;
            return;
        }
        // Particles are drawn at the new position, with dir kept from before the move.
        s.at = next;
        trail(level, s, dir, now, r);
    }

    /**
     * Timing keys off game time: a sand spray every tick, trailing dust on even ticks, flanking
     * sand every third tick and a rumble sound every tenth.
     */
    private static void trail(ServerLevel level, Serpent s, Vec3 dir, long now, RandomSource r) {
        Vec3 at = s.at;
        IceFx.fly(
                level,
                IceFx.fx(BossParticle.Kind.SAND, SAND, 1.4F + r.nextFloat() * 0.6F),
                at.x + (r.nextDouble() - 0.5) * 0.8,
                at.y + 0.1,
                at.z + (r.nextDouble() - 0.5) * 0.8,
                dir.x * 0.05,
                0.22 + r.nextDouble() * 0.1,
                dir.z * 0.05);
        if (now % 2 == 0) {
            IceFx.fly(
                    level,
                    IceFx.fx(BossParticle.Kind.DUST, DUST, 1.2F),
                    at.x - dir.x * 1.5,
                    at.y + 0.3,
                    at.z - dir.z * 1.5,
                    0,
                    0.03,
                    0);
        }
        if (now % 3 == 0) { // flanking sand, so it reads from the side
            // side is dir turned a quarter turn horizontally; s2 of -1 and +1 puts one burst 0.9
            // blocks out on each flank, pushed outward.
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int s2 = -1; s2 <= 1; s2 += 2) {
                IceFx.fly(
                        level,
                        IceFx.fx(BossParticle.Kind.SAND, SAND, 1.0F),
                        at.x + side.x * s2 * 0.9,
                        at.y + 0.1,
                        at.z + side.z * s2 * 0.9,
                        side.x * s2 * 0.08,
                        0.16,
                        side.z * s2 * 0.08);
            }
        }
        if (now % 10 == 0) {
            IceFx.sound(
                    level,
                    at,
                    ModSounds.of("act.event.serpent.run"),
                    1.1F,
                    0.55F + r.nextFloat() * 0.1F);
        }
    }

    /**
     * Every fourth tick a ring of radius STRIKE marks the strike zone. Three sand streams, 2.1
     * radians apart, spiral inward from radius 1.6 at c = 0 to 0.6 at c = 30, each moving
     * tangentially.
     */
    private static void coil(ServerLevel level, Serpent s, long c, RandomSource r) {
        Vec3 at = s.at;
        if (c % 4 == 0) {
            IceFx.ring(
                    level,
                    IceFx.fx(BossParticle.Kind.MOTE, WARN, 1.5F),
                    at,
                    STRIKE,
                    12,
                    0.1,
                    c * 0.2F);
            IceFx.emit(
                    level,
                    IceFx.fx(BossParticle.Kind.RUNE, WARN, 1.8F),
                    at.x,
                    at.y + 0.05,
                    at.z,
                    1,
                    0,
                    0,
                    0,
                    0);
        }
        // sand spirals inward while it coils
        for (int i = 0; i < 3; i++) {
            double ang = c * 0.5 + i * 2.1, rad = 1.6 - c / (double) COIL;
            IceFx.fly(
                    level,
                    IceFx.fx(BossParticle.Kind.SAND, SAND, 1.2F),
                    at.x + Math.cos(ang) * rad,
                    at.y + 0.1,
                    at.z + Math.sin(ang) * rad,
                    -Math.sin(ang) * 0.12,
                    0.05,
                    Math.cos(ang) * 0.12);
        }
    }

    /**
     * Runs once per serpent, on the tick its coil completes.
     */
    private static void breach(ServerLevel level, State st, Serpent s, RandomSource r) {
        Vec3 at = s.at;
        IceFx.emit(
                level,
                IceFx.fx(BossParticle.Kind.SAND, SAND, 2.0F),
                at.x,
                at.y + 0.5,
                at.z,
                36,
                0.6,
                1.8,
                0.6,
                0.35);
        IceFx.emit(
                level,
                IceFx.fx(BossParticle.Kind.DUST, DUST, 2.4F),
                at.x,
                at.y + 1.0,
                at.z,
                10,
                1.4,
                0.8,
                1.4,
                0.04);
        IceFx.emit(
                level,
                IceFx.fx(BossParticle.Kind.RING, WARN, 2.6F),
                at.x,
                at.y + 0.1,
                at.z,
                1,
                0,
                0,
                0,
                0);
        IceFx.sound(level, at, ModSounds.of("act.event.serpent.breach"), 2.0F, 0.8F);
        IceFx.sound(level, at, ModSounds.layer(SoundEvents.RAVAGER_ROAR), 1.2F, 1.4F);

        for (LivingEntity e : IceFx.living(
                level, new AABB(at, at).inflate(STRIKE, 2.0, STRIKE))) {
            // The squared cutoff equals 1.6 × STRIKE², about 2.28 blocks in full 3D distance,
            // tested inside the queried box; dune serpents are never hit.
            if (e.position().distanceToSqr(at) > 5.184000000000001 || isSerpent(e)) continue;
            e.hurtServer(level, level.damageSources().generic(), 5.0F);
            Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
            // Targets are thrown up 0.85 and pushed 0.35 horizontally away; one within 0.1 blocks
            // of the centre gets only the upward push, avoiding normalizing a near-zero vector.
            out = out.lengthSqr() < 0.01 ? Vec3.ZERO : out.normalize().scale(0.35);
            IceFx.impulse(e, out.x, 0.85, out.z);
        }

        // The count goes to the hunted player, whoever was actually hit.
        st.breaches.merge(s.player, 1, Integer::sum);
        // the breach may throw up some loot
        if (r.nextFloat() < 0.5F) IceFx.pop(level, at.add(0, 0.6, 0), "stardust", 1, 0.45, 0.3);
        // Each drop roll is independent, so a breach can yield both items, one or none.
        if (r.nextFloat() < 0.4F)
            IceFx.pop(level, at.add(0, 0.6, 0), "benzene_cocrystal", 1, 0.5, 0.3);

        // sometimes a dune serpent emerges, unless two are already nearby
        if (r.nextFloat() < 0.25F
                && IceFx.living(level, new AABB(at, at).inflate(32)).stream()
                                .filter(SerpentRun::isSerpent)
                                .count()
                        < 2) {
            // If no dune_serpent type is registered, the lookup gives null and nothing spawns.
            var type =
                    BuiltInRegistries.ENTITY_TYPE.getOptional(ModCommon.id("dune_serpent")).orElse(null);
            if (type != null && type.create(level, EntitySpawnReason.EVENT) instanceof Mob m) {
                m.snapTo(at.x, at.y, at.z, r.nextFloat() * 360, 0);
                // The mob is added only if its box fits at the breach spot; otherwise the created
                // entity is just dropped.
                if (level.noCollision(m)) {
                    m.finalizeSpawn(
                            level,
                            level.getCurrentDifficultyAt(BlockPos.containing(at)),
                            EntitySpawnReason.EVENT,
                            null);
                    level.addFreshEntity(m);
                }
            }
        }
    }

    /**
     * Matches on the registry path alone, so a dune_serpent from any namespace counts.
     */
    private static boolean isSerpent(LivingEntity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("dune_serpent");
    }

    /**
     * Diving only shows dust and plays a sound; it deals no damage, and the caller marks the
     * serpent done.
     */
    private static void dive(ServerLevel level, Serpent s) {
        Vec3 at = s.at;
        IceFx.emit(
                level,
                IceFx.fx(BossParticle.Kind.DUST, DUST, 1.8F),
                at.x,
                at.y + 0.3,
                at.z,
                6,
                0.8,
                0.2,
                0.8,
                0.02);
        IceFx.sound(level, at, ModSounds.layer(SoundEvents.SAND_BREAK), 1.0F, 0.5F);
    }
}
