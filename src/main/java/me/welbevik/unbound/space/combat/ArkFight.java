package me.welbevik.unbound.space.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The fight against the Outcasts' Ark: a hull with anchored turrets and
 * engines, a charged beam from its prow, escorts and torpedoes from its
 * hangar, and a surrender that stashes shares for everyone who dealt enough
 * damage.
 */
public final class ArkFight {
    public static final String WON = "combat/ark";

    /** Charging holds for this many ticks before the beam fires. */
    public static final int CHARGE = 100;
    /** Until this many ticks into the charge the aim follows the target; afterwards the line stays. */
    private static final int FREEZE = 80;
    /** Per bolt. */
    private static final float BEAM_DAMAGE = 45f;
    /** How far the beam reaches. */
    private static final double BEAM_REACH = 240;
    /** Beam radius, added to half the ship's width. */
    private static final double BEAM_WIDE = 4;
    /** Radius of the patrol circle around home. */
    private static final double CIRCLE = 110;
    /** Slot whose part has not been spawned yet. */
    private static final int PENDING = -1;

    /** Raid marker for the Ark's own parts and escorts. */
    static final int ESCORT = -2;

    /** Each fighter beyond the first adds this much to the divisor of the damage the Ark takes. */
    private static final float PER_FIGHTER = 0.5f;

    /** Battle state of one Ark, keyed by the entity itself. */
    private static final class State {
        /** Entity ids of the parts; {@link #PENDING} until spawned, 0 if creation failed. */
        int[] turrets = new int[0];
        int[] motors = new int[0];

        /** Some parts still wait for their chunks to load. */
        boolean waiting;

        /** 1: with turrets, 2: all turrets gone. */
        int phase = 1;
        /** Centre of the patrol circle. */
        Vec3 home = Vec3.ZERO;

        /** Earliest tick for the next charge, start of the current charge (-1: none), and the aim. */
        long gunAt;
        long chargeStart = -1;
        /** Entity id of the locked ship. */
        int gunTarget = PENDING;
        Vec3 gunAim = Vec3.ZERO;

        long waveAt;

        /** Next torpedo launch in phase 2. */
        long torpedoAt;

        /** Tick of the surrender, -1 before it. */
        long surrenderedAt = -1;

        /** Keeps the Ark drifting in place. */
        boolean hold;

        /** Damage dealt per player; decides who gets a share. */
        final Map<UUID, Float> credit = new HashMap<>();
        final Set<UUID> crew = new HashSet<>();
    }

    /**
     * Weak keys drop an Ark's state once the entity is no longer referenced. The map lives only in
     * memory, so an Ark loaded from disk has no state and tick() discards it.
     */
    private static final Map<RaiderEntity, State> STATES = new WeakHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private ArkFight() {
    }

    /** Spawns the Ark with its turrets and engines at the given point. */
    public static @Nullable RaiderEntity spawn(ServerLevel level, Vec3 pos) {
        RaiderKind kind = RaiderKind.of("ark");
        RaiderKind turret = RaiderKind.of("ark_turret");
        RaiderKind engine = RaiderKind.of("ark_engine");
        RaiderEntity ark = kind == null ? null
                : ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
        if (ark == null || turret == null || engine == null) {
            return null;
        }

        long now = level.getGameTime();
        ark.setKind(kind);
        ark.snapTo(pos.x, pos.y - ark.lift(), pos.z, 0, 0);

        // In an entity-ticking chunk it flies in; otherwise it holds still.
        if (level.isPositionEntityTicking(BlockPos.containing(pos))) {
            Vec3 vel = new Vec3(0, 0, -kind.speed());
            ark.fly(now, 40, pos, vel, pos.add(vel.scale(40)), vel, 0, 0);
        } else {
            ark.fly(now, 200, pos, Vec3.ZERO, pos, Vec3.ZERO, 0, 0);
        }
        // The hull's flight leg is set before mounting, since each part's position comes from its
        // anchor on the hull.
        level.addFreshEntity(ark);

        State state = new State();
        // Home lies CIRCLE blocks toward -x, so the spawn point is on the patrol circle. The -z
        // fly-in velocity matches the circle's tangent there.
        state.home = pos.add(-CIRCLE, 0, 0);
        state.gunAt = now + 300;
        state.waveAt = now + 400;
        state.turrets = new int[kind.turrets().size()];
        state.motors = new int[kind.motors().size()];
        Arrays.fill(state.turrets, PENDING);
        Arrays.fill(state.motors, PENDING);
        // Non-short-circuit | so the engines are mounted even when some turret slot is still
        // waiting; with || a waiting turret would skip every engine.
        state.waiting = mount(level, ark, turret, kind.turrets(), state.turrets)
                | mount(level, ark, engine, kind.motors(), state.motors);
        STATES.put(ark, state);

        ModCommon.LOGGER.debug("The Outcasts' Ark is out at {} with {} turrets and {} engines{}", pos,
                state.turrets.length, state.motors.length, state.waiting ? " (some wait for their chunks)" : "");
        return ark;
    }

    /**
     * Spawns the parts for slots that are still {@link #PENDING}, anchored to
     * the hull. Slots whose chunk is not loaded stay pending.
     *
     * @return whether any slot still waits for its chunk
     */
    private static boolean mount(ServerLevel level, RaiderEntity ark, RaiderKind kind,
            List<double[]> slots, int[] guns) {
        boolean waiting = false;
        for (int i = 0; i < guns.length; i++) {
            // Only PENDING slots are retried. A slot set to 0 after a failed creation stays 0.
            if (guns[i] != PENDING) {
                continue;
            }
            RaiderEntity gun = ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
            if (gun == null) {
                guns[i] = 0;
                continue;
            }
            gun.setKind(kind);
            gun.anchor(ark, slots.get(i));
            Vec3 at = gun.at(level.getGameTime());
            // chunk not loaded: leave this slot pending until it is
            if (level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(at.x),
                            SectionPos.blockToSectionCoord(at.z)) == null) {
                waiting = true;
                // The created part is dropped unadded. A fresh one is created on the next retry.
                continue;
            }
            gun.snapTo(at.x, at.y - gun.lift(), at.z, 0, 0);
            // ESCORT marks it so surrender removes it together with the hull.
            gun.brain().raid = ESCORT;
            level.addFreshEntity(gun);
            guns[i] = gun.getId();
        }
        return waiting;
    }

    /** How many parts of a list are still alive; PENDING slots count as alive. */
    private static int alive(ServerLevel level, int[] guns) {
        int n = 0;
        for (int id : guns) {
            // PENDING slots count as alive, so phase 2 cannot start while a turret is still
            // unspawned.
            n += id == PENDING ? 1
                    : (level.getEntity(id) instanceof RaiderEntity r && r.isAlive()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Divisor for the damage the Ark or one of its parts takes; also registers
     * the shooter as a fighter.
     */
    static float scale(RaiderEntity parent, @Nullable UUID shooter) {
        // Parts share the state of their hull.
        RaiderEntity root = parent.anchored() ? parent.host() : parent;
        State state = root == null ? null : STATES.get(root);
        if (state == null) {
            return 1f;
        }
        if (shooter != null) {
            state.crew.add(shooter);
        }
        // Example: 3 fighters give 1 + 0.5 * 2 = 2, so damage is halved. With 0 or 1 fighter the
        // divisor stays 1.
        return 1f + PER_FIGHTER * Math.max(0, state.crew.size() - 1);
    }

    /** Whether the Ark is still in phase 1 with a turret left. */
    static boolean shielded(ServerLevel level, RaiderEntity ark) {
        State state = STATES.get(ark);
        return state != null && state.phase == 1 && alive(level, state.turrets) > 0;
    }

    static void credit(@Nullable RaiderEntity ark, Map<UUID, Float> hits) {
        State state = ark == null ? null : STATES.get(ark);
        if (state != null) {
            hits.forEach((uuid, sum) -> state.credit.merge(uuid, sum, Float::sum));
        }
    }

    /** The live Ark within 400 blocks of the position, if any. */
    static @Nullable RaiderEntity near(ServerLevel level, Vec3 pos) {
        // Returns the first match found, not the nearest one, and only within 400 blocks.
        for (RaiderEntity ark : STATES.keySet()) {
            if (ark.isAlive() && ark.level() == level
                    && ark.at(level.getGameTime()).distanceToSqr(pos) < 400 * 400) {
                return ark;
            }
        }
        return null;
    }

    /**
     * The Ark's turn: surrender timeout, steering, waiting parts, phase change,
     * fighters near it, escorts, the gun and the torpedoes.
     */
    static void tick(ServerLevel level, RaiderEntity ark, RaiderKind kind, long now) {
        State state = STATES.get(ark);
        if (state == null) {
            ark.discard();
            return;
        }
        if (state.surrenderedAt >= 0) {
            // A minute after the surrender it is gone
            if (now - state.surrenderedAt > 20 * 60) {
                Raiders.cue(level, ark.at(now), 400.0,
                        CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.RAIDER_GONE, ark.getId(), ark.at(now), 0xFFFFFF));
                ark.brain().lost();
                ark.discard();
            }
            return;
        }

        // One steering write per leg.
        if (now >= ark.legEnd() - 1L) {
            steer(level, ark, kind, state, now);
        }

        if (now % 10 == 0) {
            // Parts still waiting for their chunks get another try
            if (state.waiting) {
                RaiderKind turret = RaiderKind.of("ark_turret");
                RaiderKind engine = RaiderKind.of("ark_engine");
                // Same | as at spawn, so both lists get their retry on every pass. If either kind
                // is missing, waiting drops to false and no further retries happen.
                state.waiting = turret != null && engine != null
                        && (mount(level, ark, turret, kind.turrets(), state.turrets)
                        | mount(level, ark, engine, kind.motors(), state.motors));
            }
            if (state.phase == 1 && alive(level, state.turrets) == 0) {
                state.phase = 2;
                // A pending shot comes sooner.
                state.gunAt = Math.min(state.gunAt, now + FREEZE);
                state.torpedoAt = now + 120;
                Raiders.cue(level, ark.at(now), 400.0,
                        CombatCuePayload.of(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_PHASE, ark.getId(), 0, 2));
            }

            Vec3 pos = ark.at(now);
            boolean close = false;
            for (ServerPlayer p : level.players()) {
                // Only pilots count
                if (p.getVehicle() instanceof ShipEntity ship && ship.pilot() == p
                        && ship.position().distanceToSqr(pos) < 280 * 280) {
                    Combat.engage(level, ship, 40);
                    close = true;
                    // Creative and spectator pilots still engage combat but never join the crew.
                    // add() is true only on a player's first entry.
                    if (!p.isCreative() && !p.isSpectator() && state.crew.add(p.getUUID())
                            && state.crew.size() > 1) {
                        ModCommon.LOGGER.debug("The Outcasts' Ark: {} fighters, damage divided by {}",
                                state.crew.size(), 1f + PER_FIGHTER * (state.crew.size() - 1));
                    }
                }
            }
            if (!close) {
                // With no pilot within 280 blocks the crew resets, so the divisor drops back to 1.
                state.crew.clear();
            }
            if (close && now >= state.waveAt) {
                // Waves come every 600 ticks in phase 1 and every 420 in phase 2, counted from the
                // last wave.
                state.waveAt = now + (state.phase == 1 ? 600 : 420);
                escort(level, ark, kind, now);
            }

            // Nobody near at all: the Ark leaves.
            if (!close && level.getNearestPlayer(pos.x, pos.y, pos.z, 512, false) == null) {
                // Only clears out; the schedule stays, so a pilot can bring the Ark back at the
                // same mark until the appearance expires.
                Watch.left(level);
                ark.brain().lost();
                ark.discard();
                return;
            }
        }

        gun(level, ark, kind, state, now);
        torpedoes(level, ark, kind, state, now);
    }

    /**
     * In phase 2 the hangar launches torpedoes at the nearest piloted ship
     * within 200 blocks.
     */
    private static void torpedoes(ServerLevel level, RaiderEntity ark, RaiderKind kind,
            State state, long now) {
        if (state.phase != 2 || kind.torpedo() <= 0 || now < state.torpedoAt
                || kind.hangar() == null) {
            return;
        }
        // Rescheduled before the target search, so a round without a target still waits at least
        // 60 ticks.
        state.torpedoAt = now + Math.max(60, kind.torpedoEvery());

        Vec3 pos = ark.at(now);
        ShipEntity target = null;
        double best = 200.0 * 200.0;
        for (ServerPlayer p : level.players()) {
            if (!(p.getVehicle() instanceof ShipEntity s) || s.pilot() != p
                    || s.kit().wrecked() || p.isCreative()) {
                continue;
            }
            double d = s.position().distanceToSqr(pos);
            if (d < best) {
                best = d;
                target = s;
            }
        }
        if (target == null) {
            return;
        }

        Vec3 hangar = ark.spot(kind.hangar(), now);
        Vec3 fwd = hangar.subtract(pos).normalize();
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // Falls back to +x when the hangar direction is near vertical and the cross product
        // vanishes.
        Vec3 right = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // One to each side of the hangar.
        for (int dir = -1; dir <= 1; dir += 2) {
            Torpedoes.launch(level, ark, target,
                    hangar.add(fwd.scale(4.0)).add(right.scale(5.0 * dir)),
                    fwd.add(right.scale(0.6 * dir)).normalize(), kind.torpedo());
        }
    }

    /** Sets the next flight leg: drifting while held, coasting without engines, otherwise circling home. */
    private static void steer(ServerLevel level, RaiderEntity ark, RaiderKind kind, State state,
            long now) {
        Vec3 pos = ark.at(now);
        Vec3 speed = ark.speed(now);

        if (state.hold) {
            // 0.002 per tick along the nose moves 0.4 blocks over the 200-tick leg.
            Vec3 drift = ark.nose(now).scale(0.002);
            ark.fly(now, 200, pos, drift, pos.add(drift.scale(200)), drift, ark.roll(now), 0);
            return;
        }

        // Without engines it coasts and slows down.
        if (alive(level, state.motors) == 0) {
            // Each 60-tick leg ends at 60% of the starting speed, so the hull slows geometrically.
            Vec3 drift = speed.scale(0.6);
            ark.fly(now, 60, pos, speed, pos.add(drift.scale(60)), drift, ark.roll(now), 0);
            return;
        }

        // Advance along the circle by the angle covered in one leg.
        Vec3 rel = new Vec3(pos.x - state.home.x, 0, pos.z - state.home.z);
        Vec3 radial = rel.lengthSqr() < 1 ? new Vec3(1, 0, 0) : rel.normalize();
        // up × radial turns in the same sense as the spawn velocity: from radial +x the tangent is
        // -z.
        Vec3 tangent = new Vec3(0, 1, 0).cross(radial);
        // Angle in radians is arc length over radius. Speed 0.5 covers 30 blocks per 60-tick leg,
        // giving 30 / 110 ≈ 0.27 rad.
        double angle = kind.speed() * 60 / CIRCLE;
        Vec3 heading = radial.scale(Math.cos(angle)).add(tangent.scale(Math.sin(angle))).normalize();

        // The target lies on the circle, so an Ark that has drifted off is pulled back within one
        // leg.
        Vec3 target = state.home.add(heading.scale(CIRCLE));
        // Velocity along the tangent at the target.
        Vec3 vel = (new Vec3(0, 1, 0)).cross(heading).normalize().scale(kind.speed());
        ark.fly(now, 60, pos, speed, target, vel, ark.roll(now), 0.12);
    }

    /** Sends shells out of the hangar until two free raiders are near the Ark. */
    private static void escort(ServerLevel level, RaiderEntity ark, RaiderKind kind, long now) {
        Vec3 pos = ark.at(now);
        // Anchored parts do not count.
        List<RaiderEntity> near = level.getEntities(ModEntities.RAIDER.get(),
                new AABB(pos, pos).inflate(260.0), r -> r.isAlive() && !r.anchored()
                        && !r.derelict() && r != ark);
        if (near.size() >= 2) {
            return;
        }
        RaiderKind shell = RaiderKind.of("space", "shell");
        if (shell == null || kind.hangar() == null) {
            return;
        }

        Vec3 hangar = ark.spot(kind.hangar(), now);
        Vec3 forward = hangar.subtract(pos).normalize();

        // Starts at the current count, so only the missing escorts spawn, 6 and 15 blocks out from
        // the hangar.
        for (int i = near.size(); i < 2; i++) {
            RaiderEntity shell2 = ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
            if (shell2 == null) {
                continue;
            }
            Vec3 out = hangar.add(forward.scale(6.0 + i * 9.0));
            shell2.setKind(shell);
            shell2.snapTo(out.x, out.y - shell2.lift(), out.z, 0, 0);
            shell2.brain().raid = ESCORT;
            Vec3 vel = forward.scale(shell.speed());
            shell2.fly(now, 20, out, vel, out.add(vel.scale(20)), vel, 0, 0);
            level.addFreshEntity(shell2);
        }
    }

    /**
     * One tick of the prow beam. It first locks on a random piloted ship
     * within 220 blocks and charges; after {@link #CHARGE} ticks it fires a ray
     * that stops at blocks and hits every pilot on its line that is not
     * covered by a raider or a voxel body.
     */
    private static void gun(ServerLevel level, RaiderEntity ark, RaiderKind kind, State state,
            long now) {
        if (kind.prow() == null) {
            return;
        }

        if (state.chargeStart < 0) {
            if (now < state.gunAt) {
                return;
            }
            Vec3 pos = ark.at(now);
            ShipEntity target = null;
            for (ServerPlayer p : level.players()) {
                if (!(p.getVehicle() instanceof ShipEntity ship) || ship.pilot() != p
                        || ship.kit().wrecked() || p.isCreative()
                        || ship.position().distanceToSqr(pos) >= 220 * 220) {
                    continue;
                }
                // Random pick among the candidates.
                if (target == null || RANDOM.nextBoolean()) {
                    target = ship;
                }
            }
            if (target == null) {
                // No pilot in range: the next look comes 100 ticks later.
                state.gunAt = now + 100;
                return;
            }
            state.chargeStart = now;
            state.gunTarget = target.getId();
            state.gunAim = RaiderBrain.middle(target);
            Raiders.cue(level, pos, 500.0,
                    CombatCuePayload.of(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_CHARGE, ark.getId(), target.getId(), 20580));
            return;
        }

        long charge = now - state.chargeStart;
        // Before the freeze the aim follows the target, after it the line stays
        if (charge <= FREEZE) {
            if (level.getEntity(state.gunTarget) instanceof ShipEntity ship) {
                state.gunAim = RaiderBrain.middle(ship);
            }
        }
        if (charge < CHARGE) {
            return;
        }

        Vec3 from = ark.spot(kind.prow(), now);
        Vec3 toward = state.gunAim.subtract(from);
        // Falls back to the nose when the aim lies within 1 block of the prow.
        Vec3 dir = toward.lengthSqr() < 1 ? ark.nose(now) : toward.normalize();

        double dist = BEAM_REACH;
        // The beam stops at the first collider block; fluids do not stop it.
        BlockHitResult wall = level.clip(new ClipContext(from, from.add(dir.scale(BEAM_REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ark));
        if (wall.getType() == HitResult.Type.BLOCK) {
            dist = wall.getLocation().distanceTo(from);
        }
        Vec3 end = from.add(dir.scale(dist));

        // Voxel bodies near the beam that may cover a ship.
        List<Entity> turrets = level.getEntities(ark, new AABB(from, end).inflate(30),
                e -> e instanceof VoxelBody && e.isAlive());

        for (ServerPlayer p : level.players()) {
            if (!(p.getVehicle() instanceof ShipEntity ship) || ship.pilot() != p || ship.kit().wrecked()) {
                continue;
            }
            Vec3 mid = RaiderBrain.middle(ship);
            // The clamp to [0, dist] picks the closest point on the beam segment, so ships behind
            // the prow or past a wall are measured from the segment's ends.
            double along = Mth.clamp(mid.subtract(from).dot(dir), 0, dist);
            // The hit radius is BEAM_WIDE plus half the ship's width. A ship 3 wide is hit within
            // 4 + 1.5 = 5.5 blocks of the line.
            if (from.add(dir.scale(along)).distanceToSqr(mid)
                    > (BEAM_WIDE + ship.getBbWidth() * 0.5) * (BEAM_WIDE + ship.getBbWidth() * 0.5)) {
                continue;
            }

            // The Ark's own hull or any body before the ship blocks the hit.
            boolean blocked = ark.shadow(from, dir, along - 2.0, now) != null;
            for (Entity e : turrets) {
                if (blocked) {
                    break;
                }
                blocked = e instanceof RaiderEntity t
                        ? t.shadow(from, dir, along - 2.0, now) != null
                        : ((VoxelBody) e).trace(from, dir, along - 2.0, now) != null;
            }
            if (blocked) {
                continue;
            }
            // Unlike target choice, this loop does not skip creative pilots.
            ShipUpkeep.damage(level, ship, BEAM_DAMAGE);
        }

        Raiders.cue(level, from, 500.0,
                CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_BEAM, ark.getId(), end, 0));
        level.playSound(null, from.x, from.y, from.z, ModSounds.of("act.ark.gun"),
                SoundSource.HOSTILE, 6.0f, 0.6f);

        state.chargeStart = -1;
        // Phase 2 fires more often.
        state.gunAt = now + (state.phase == 1 ? 440 : 320);
    }

    /**
     * Ends the fight: stops the Ark, removes its parts and escorts, stashes a
     * share for every player with enough credit and reschedules the watch.
     */
    static void surrender(ServerLevel level, RaiderEntity ark, RaiderBrain lead) {
        State state = STATES.get(ark);
        // A second call after the surrender does nothing.
        if (state == null || state.surrenderedAt >= 0) {
            return;
        }
        long now = level.getGameTime();
        state.surrenderedAt = now;
        state.chargeStart = -1;
        Torpedoes.blind(level, ark);

        // Hits are merged before the shares are decided.
        credit(ark, lead.hits());

        ark.setHull(1f);
        ark.setMode(3);
        Vec3 pos = ark.at(now);
        Vec3 drift = ark.speed(now);
        // An 80-tick leg that ends with zero velocity, so the hull comes to a stop.
        ark.fly(now, 80, pos, drift, pos.add(drift.scale(30)), Vec3.ZERO, ark.roll(now), 0);

        // Parts and escorts go with the Ark.
        for (RaiderEntity r : level.getEntities(ModEntities.RAIDER.get(),
                new AABB(pos, pos).inflate(320.0), other -> other.isAlive() && other != ark)) {
            // Any raider marked ESCORT within 320 blocks is removed, not only this Ark's.
            if (r.host() != ark && r.brain().raid != ESCORT) {
                continue;
            }
            r.brain().lost();
            Raiders.cue(level, r.at(now), 300.0,
                    CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.RAIDER_GONE, r.getId(), r.at(now), 0xFFFFFF));
            r.discard();
        }

        Map<UUID, List<ItemStack>> shares = new HashMap<>();
        for (var e : state.credit.entrySet()) {
            // At least 20 credited damage earns a share.
            if (e.getValue() < 20) {
                continue;
            }
            shares.put(e.getKey(), Raiders.arkStores());
            // Offline players still get a share but no progress.
            if (level.getServer().getPlayerList().getPlayer(e.getKey()) instanceof ServerPlayer won) {
                ProgressManager.grant(won, WON);
            }
        }
        Raiders.stash(level, pos, ark.reach() + 40, shares);

        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(pos) < 600 * 600) {
                Raiders.send(p, CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_SURRENDER, ark.getId(), pos,
                        shares.containsKey(p.getUUID()) ? 1 : 0));
            }
        }
        Watch.defeated(level);

        ModCommon.LOGGER.debug("The Outcasts' Ark surrenders at {}: {} shares", pos, shares.size());
    }

    /**
     * Test actions against the nearest Ark.
     * <p>
     * "turrets" and "motors" hurt every live part of that list, "turret" only
     * the first one. "core" hurts the hull. "gun" lets the gun charge now.
     * "hold" keeps the Ark in place. "wave" calls escorts now.
     */
    public static void test(ServerLevel level, ServerPlayer player, String part, float damage) {
        RaiderEntity ark = near(level, player.position());
        State state = ark == null ? null : STATES.get(ark);
        if (state == null) {
            return;
        }
        ShipEntity cab = player.getVehicle() instanceof ShipEntity s ? s : null;
        switch (part) {
            case "turrets", "turret", "motors" -> {
                int[] line = part.equals("motors") ? state.motors : state.turrets;
                for (int id : line) {
                    if (!(level.getEntity(id) instanceof RaiderEntity gun) || !gun.isAlive()) {
                        continue;
                    }
                    gun.brain().hurt(level, player, cab, damage);
                    if (part.equals("turret")) {
                        break;
                    }
                }
            }
            case "core" -> ark.brain().hurt(level, player, cab, damage);
            // Only takes effect when idle; a running charge keeps its timing.
            case "gun" -> state.gunAt = level.getGameTime();
            case "hold" -> {
                state.hold = true;
                // Steers at once so the hold applies without waiting for the leg to end.
                steer(level, ark, ark.kind(), state, level.getGameTime());
            }
            case "wave" -> state.waveAt = level.getGameTime();
            default -> {
            }
        }
    }

    /** Summary of the nearest Ark, or of the watch if there is none. */
    public static String state(ServerLevel level, Vec3 pos) {
        RaiderEntity ark = near(level, pos);
        State state = ark == null ? null : STATES.get(ark);
        if (state == null) {
            Watch watch = Watch.of(level);
            return String.format(Locale.ROOT,
                    "no ark; to point %.0f; watch: %s", pos.distanceTo(new Vec3(watch.x, watch.y, watch.z)), Watch.state(level));
        }
        return String.format(Locale.ROOT,
                "phase=%d hull=%.0f turrets=%d motors=%d charging=%b surrendered=%b credit=%d crew=%d scale=%.1f away=%.0f; watch: %s",
                state.phase, ark.hull(), alive(level, state.turrets), alive(level, state.motors),
                state.chargeStart >= 0, state.surrenderedAt >= 0, state.credit.size(), state.crew.size(),
                1f + PER_FIGHTER * Math.max(0, state.crew.size() - 1),
                ark.at(level.getGameTime()).distanceTo(pos), Watch.state(level));
    }

    /** Whether an Ark mark is shown: the watch is active and the mark lies near its point. */
    public static boolean knows(ServerPlayer player, me.welbevik.unbound.space.SpaceMap.Body mark) {
        if (!mark.id().startsWith("mark:ark:") || !(player.level() instanceof ServerLevel level)
                || level.dimension() != me.welbevik.unbound.space.SpaceMap.SOLAR_SYSTEM) {
            return false;
        }
        Watch w = Watch.of(level);
        // until == 0 means no appearance is active.
        return w.until != 0 && level.getGameTime() <= w.until
                && new Vec3(w.x, w.y, w.z).distanceToSqr(mark.center()) < 40 * 40;
    }

    /**
     * Saved schedule of the Ark's appearances in the solar system: when the
     * next one comes, until when it lasts and where it is.
     */
    public static final class Watch extends SavedData {
        /** Pause after an appearance ends, before a random extra. */
        private static final long REST = 96_000;
        /** How long an appearance lasts. */
        private static final long STAY = 24_000;
        /** Delay before the first appearance. */
        private static final long FIRST = 72_000;
        /** Latest next appearance after {@link #revenge}. */
        private static final long REVENGE = 12_000;
        /** Distance at which a pilot makes the Ark spawn. */
        private static final double SPAWN = 240;

        /** Flag on repeated sightings. */
        public static final int QUIET = 1 << 20;

        /**
         * Field order matches the constructor: next, until, x, y, z.
         */
        private static final Codec<Watch> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("next").forGetter(w -> w.next),
                Codec.LONG.fieldOf("until").forGetter(w -> w.until),
                Codec.DOUBLE.fieldOf("x").forGetter(w -> w.x),
                Codec.DOUBLE.fieldOf("y").forGetter(w -> w.y),
                Codec.DOUBLE.fieldOf("z").forGetter(w -> w.z)
        ).apply(i, Watch::new));

        private static final SavedDataType<Watch> TYPE = new SavedDataType<>(
                ModCommon.id("outcasts_ark"), Watch::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

        /** Players already told about the current appearance. */
        private static final Set<UUID> TOLD = new HashSet<>();

        /** Whether the Ark of the current appearance has spawned. */
        private static boolean out;

        private long next;
        private double x;
        private double y;
        private double z;
        private long until;

        /**
         * spot, out and the told set are static and not saved; after a restart they start empty
         * and false.
         */
        private static @Nullable Vec3 spot;

        /**
         * A fresh record: next 0 means unscheduled and until 0 means no appearance.
         */
        private Watch() {
            this(0, 0, 0, 0, 0);
        }

        private Watch(long next, long until, double x, double y, double z) {
            this.next = next;
            this.until = until;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Every dimension reads the solar system's record, falling back to the given level only
         * when that level is absent.
         */
        private static Watch of(ServerLevel level) {
            ServerLevel overworld = level.dimension() == SpaceMap.SOLAR_SYSTEM
                    ? level : level.getServer().getLevel(SpaceMap.SOLAR_SYSTEM);
            return (overworld == null ? level : overworld).getDataStorage()
                    .computeIfAbsent(Watch.TYPE);
        }

        /**
         * Advances the schedule for a pilot in the solar system, reports the
         * mark to them and spawns the Ark when they come close.
         */
        static void tick(ServerPlayer player, ServerLevel level, ShipEntity ship) {
            if (level.dimension() != SpaceMap.SOLAR_SYSTEM) {
                return;
            }
            Watch w = Watch.of(level);
            long now = level.getGameTime();
            // First run: the first appearance comes FIRST ticks from now.
            if (w.next == 0) {
                w.next = now + FIRST;
                w.setDirty();
            }

            // Time for a new appearance: pick its point
            if (w.until == 0) {
                if (now < w.next) {
                    return;
                }
                Vec3 p = point(level);
                w.x = p.x;
                w.y = p.y;
                w.z = p.z;
                w.until = now + STAY;
                w.setDirty();
                TOLD.clear();
                out = false;
            }

            Vec3 mark = new Vec3(w.x, w.y, w.z);
            spot = mark;
            // Expired without a spawned Ark: schedule the next one
            if (now > w.until && !out) {
                spot = null;
                w.until = 0;
                // Between 96000 and 143999 ticks from now.
                w.next = now + REST + RANDOM.nextInt(48_000);
                w.setDirty();
                return;
            }

            // Ticks divided by 1000, so at most 24 for a full STAY.
            int seconds = (int) Math.max(0, (w.until - now) / 1000);
            if (TOLD.add(player.getUUID())) {
                Raiders.send(player,
                        CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_SEEN, 0, mark, seconds));
            } else if (now / 40 % 5 == 0) {
                // Repeated sightings follow the Ark once it is out
                RaiderEntity ark = out ? near(level, mark) : null;
                Raiders.send(player,
                        CombatCuePayload.at(me.welbevik.unbound.network.CombatCuePayload.Kind.ARK_SEEN, 0,
                                ark == null ? mark : ark.at(now), seconds | QUIET));
            }

            // out is set only if the spawn succeeds, so a failed spawn is retried on a later tick.
            if (!out && ship.position().distanceToSqr(mark) < SPAWN * SPAWN && !player.isCreative()
                    && !player.isSpectator() && loaded(level, mark)) {
                out = spawn(level, mark) != null;
            }
        }

        /** Spawns the Ark when a pilot comes within range of the current mark. */
        static void approach(ServerPlayer player) {
            Vec3 mark = spot;
            if (mark == null || out || !(player.getVehicle() instanceof ShipEntity ship)
                    || ship.pilot() != player || player.isCreative() || player.isSpectator()
                    || !(player.level() instanceof ServerLevel level)
                    || level.dimension() != SpaceMap.SOLAR_SYSTEM || ship.position().distanceToSqr(mark) > SPAWN * SPAWN
                    || !loaded(level, mark)) {
                return;
            }
            Watch w = Watch.of(level);
            // An appearance that has ended or run out cannot spawn the Ark.
            if (w.until == 0 || level.getGameTime() > w.until) {
                return;
            }
            out = spawn(level, mark) != null;
        }

        /** Whether the chunk at the position is loaded. */
        private static boolean loaded(ServerLevel level, Vec3 mark) {
            return level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(mark.x),
                    SectionPos.blockToSectionCoord(mark.z)) != null;
        }

        /**
         * A point above a Trojan asteroid field, sixty degrees ahead of or
         * behind Jupiter; without such a field, that spot itself.
         */
        private static Vec3 point(ServerLevel level) {
            boolean leading = RANDOM.nextBoolean();
            // Rotates Jupiter's centre 60 degrees either way about the y axis.
            Vec3 edge = SpaceMap.JUPITER.center().yRot((float) Math.toRadians(leading ? 60 : -60));
            // Takes the first Trojan field within 1500 blocks of that point.
            for (AsteroidField.Field f : AsteroidField.of(level).fieldsNear(edge.x, edge.z, 1500)) {
                if (f.zone() == AsteroidField.Zone.TROJAN) {
                    // Above the field
                    return new Vec3(f.x(), f.y() + f.thick() + 70, f.z());
                }
            }
            return new Vec3(edge.x, 80, edge.z);
        }

        /** Ends the appearance after the surrender and schedules the next one. */
        static void defeated(ServerLevel level) {
            Watch w = Watch.of(level);
            // Same rest window as a natural expiry.
            w.until = 0;
            w.next = level.getGameTime() + REST + RANDOM.nextInt(48_000);
            w.setDirty();
            out = false;
        }

        /** The Ark left without a fight. */
        static void left(ServerLevel level) {
            out = false;
        }

        /**
         * Brings the next appearance forward to at most {@link #REVENGE} ticks
         * from now, unless one is active.
         */
        static void revenge(ServerLevel level) {
            Watch w = Watch.of(level);
            if (w.until == 0) {
                // next == 0 counts as unscheduled. Example: with next 50000 ticks away, it becomes
                // now + 12000.
                w.next = Math.min(w.next == 0 ? Long.MAX_VALUE : w.next, level.getGameTime() + REVENGE);
                w.setDirty();
            }
        }

        /**
         * Starts an appearance at the given point, or at a random one. The Ark
         * spawns when a pilot comes close.
         */
        public static void summon(ServerLevel level, @Nullable Vec3 at) {
            Watch w = Watch.of(level);
            Vec3 mark = at != null ? at : point(level);
            w.x = mark.x;
            w.y = mark.y;
            w.z = mark.z;
            // Replaces any appearance that is active.
            w.until = level.getGameTime() + STAY;
            w.setDirty();
            TOLD.clear();
            out = false;
            spot = mark;
        }

        /** Moves the next appearance earlier by the given ticks. */
        public static void shift(ServerLevel level, long ticks) {
            Watch w = Watch.of(level);
            // Kept at least 1, because 0 means unscheduled and the next tick would push it to now
            // + FIRST.
            w.next = Math.max(1, w.next - ticks);
            w.setDirty();
        }

        static String state(ServerLevel level) {
            Watch w = Watch.of(level);
            return "next=" + w.next + " until=" + w.until + " now=" + level.getGameTime()
                    + " at=" + Math.round(w.x) + "," + Math.round(w.y) + "," + Math.round(w.z)
                    + " out=" + out;
        }

    }
}
