package me.welbevik.unbound.space.combat;

import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A raider's wits: pick prey, keep a sensible distance, fire bursts and
 *  torpedoes, and flee when badly hurt. */
public final class RaiderBrain {
    public static final int SHOT_GAP = 3;

    public static volatile int windup = 12;
    public static volatile double evade = 2.6;
    public static volatile double evadeMost = 0.85;
    public static volatile double jinkWeight = 6;
    public static volatile double aimScale = 1;
    public static volatile float damageScale = 1f;
    public static volatile double reloadScale = 1;
    /** Scales the distance weight of other prey while a plain mark is held. */
    public static volatile double markNear = 0.25;

    /** Set by a hunt mark: the mark weighs less against other prey. */
    private boolean hunter;

    /** Share of hull that is engine: the hit that breaks it cripples. */
    public static final float DRIVE_SHARE = 0.3f;
    private static final double ENGINE_NEAR = 1.4;
    private static final double ENGINE_HIT = 2.2;
    /** A derelict is removed after this many ticks. */
    private static final int DERELICT_LIFE = 7200;

    private static final float FLEE_AT = 0.25f;
    private static final double FAR = 512;
    private static final int IDLE = 300;
    private static final double DASH = 1.35;
    private static final double RUN = 1.5;

    private final RaiderEntity ship;
    private final RandomSource random = RandomSource.create();
    private boolean started;
    private int side = 1;
    private double tilt;
    private Vec3 home = Vec3.ZERO;
    private int preyId = -1;
    private int markId = -1;
    private @Nullable Vec3 preySeen;
    private Vec3 preySpeed = Vec3.ZERO;
    private double preyJink;
    private long thinkAt;
    private int idle;
    private boolean fled;
    private long fleeSince;
    private int burstLeft;
    private int burstShot;
    private long nextShot;
    private long reloadAt;
    private boolean dead;
    /** Engine hit points remaining; <0 means not yet dealt. */
    private float drive = -1;
    /** Tick the engine broke; <0 while still running. */
    private long disabledAt = -1;

    /** True once the craft is gone or disabled. */
    boolean counted() {
        return dead || disabledAt >= 0;
    }

    /** Yields a spoil: a moving craft with engines, not anchored, not the
     *  ark, and not of raid -1 or -2. */
    boolean trophy(RaiderKind kind) {
        return raid != -1 && raid != -2
                && kind.speed() > 0 && !kind.engines().isEmpty()
                && !ship.anchored() && !kind.id().equals("ark");
    }

    /** Marks the craft as gone. */
    void lost() {
        dead = true;
    }

    private float shield;
    private long shieldQuiet;
    private long torpedoAt;
    private double luck;
    private static final float SHIELD_REGEN = 0.15f;
    private static final int SHIELD_QUIET = 60;
    private static final double TORPEDO_NEAR = 40;
    private static final double TORPEDO_FAR = 110;
    private final java.util.Map<java.util.UUID, Float> hits = new java.util.HashMap<>();
    private final java.util.Map<Integer, Float> anger = new java.util.HashMap<>();
    /** Raid this craft belongs to. */
    int raid;
    private boolean held;

    RaiderBrain(RaiderEntity ship) {
        this.ship = ship;
    }

    /** Damage dealt to this craft, per player. */
    public java.util.Map<java.util.UUID, Float> hits() {
        return hits;
    }

    public int prey() {
        return preyId;
    }

    public String state() {
        return "mode=" + ship.mode() + " prey=" + preyId
                + " hull=" + String.format(java.util.Locale.ROOT, "%.0f", ship.hull())
                + " burst=" + burstLeft + " idle=" + idle;
    }

    void tick(ServerLevel level, RaiderKind kind, long now) {
        if (dead) return;
        Torpedoes.tick(level, ship, now);

        if (disabledAt >= 0) {
            // A derelict is removed once its life runs out or no player is near.
            if (now % 20 == 0 && !ship.parked()) {
                Vec3 wreck = ship.at(now);
                // This check runs once a second; a parked derelict never expires here.
                if (now - disabledAt > DERELICT_LIFE
                        || level.getNearestPlayer(wreck.x, wreck.y, wreck.z, FAR, false) == null) {
                    dead = true;
                    Raiders.cue(level, wreck, 280, CombatCuePayload.at(CombatCuePayload.Kind.RAIDER_GONE,
                            ship.getId(), wreck, 0x8090A0));
                    ship.discard();
                }
            }
            return;
        }

        if (kind.id().equals("ark")) {
            ArkFight.tick(level, ship, kind, now);
            return;
        }

        if (ship.anchored()) {
            part(level, kind, now);
            return;
        }

        if (!started) {
            started = true;
            // Orbit direction and tilt come from the entity id.
            side = ship.getId() % 2 == 0 ? 1 : -1;
            tilt = ship.getId() * 0.61;
            home = ship.at(now);
            // Starting with fled already set means the flee branch below never fires for raid -1.
            fled = raid == -1; // these craft never flee
            reloadAt = now + 40 + random.nextInt(40);
            torpedoAt = now + 120 + random.nextInt(80);
            luck = random.nextDouble();
            shield = kind.shield();
            ship.setShield(kind.shield() > 0 ? 1 : -1);
            if (!trophy(kind)) {
                ship.noTrophy();
            }
        }

        // Tracking, shields and guns run every tick; planning every five.
        track(level);
        regen(kind, now);
        fire(level, kind, now);
        launch(level, kind, now);

        // Planning runs every 5 ticks, and also on the leg's last tick, so a new leg is set before
        // the current one runs out.
        if (now < thinkAt && now < ship.legEnd() - 1) return;
        thinkAt = now + 5;

        Entity target = choose(level, now);
        Vec3 pos = ship.at(now);
        int mode = ship.mode();
        boolean readdress = false;

        if (target == null) {
            // idle grows by 5 per think, so IDLE is about 300 ticks without a target. The player
            // search runs on every fourth think.
            idle += 5;
            if (idle > IDLE
                    || (idle % 20 == 0
                        && level.getNearestPlayer(pos.x, pos.y, pos.z, FAR, false) == null)) {
                dead = true;
                Raiders.gone(level, ship, this);
                return;
            }
        } else {
            idle = 0;
            double range = pos.distanceTo(middle(target));
            // No fighting next to a station.
            if (raid != -1 && Stations.near(level.dimension(), middle(target), 400) != null) {
                dead = true;
                Raiders.gone(level, ship, this);
                return;
            }
            if (mode != 2 && ship.health() <= FLEE_AT && !fled) {
                fled = true;
                fleeSince = now;
                mode = 2;
                readdress = true;
            } else if (mode == 2) {
                // A fleeing craft leaves once it is 130 away or 160 ticks after it broke off.
                if (range > 130 || now - fleeSince > 160) {
                    dead = true;
                    Raiders.gone(level, ship, this);
                    return;
                }
            } else if (mode == 0 && range < kind.orbit() * 1.35) {
                mode = 1;
                readdress = true;
            } else if (mode == 1 && range > kind.orbit() * 2.6) {
                mode = 0;
                readdress = true;
            }
            ship.setMode(mode);
        }

        // A held craft neither drifts nor plans: it keeps one still leg
        // pinned where it sits.
        if (held) {
            // Whenever the old leg ends, a new 200-tick still leg re-pins the craft at its current
            // roll.
            if (now >= ship.legEnd() - 1 || !ship.flying()) {
                Vec3 park = ship.at(now);
                ship.fly(now, 200, park, Vec3.ZERO, park, Vec3.ZERO, ship.roll(now), 0);
            }
            return;
        }

        if (readdress || now >= ship.legEnd() - 1 || !ship.flying()) {
            plan(level, kind, target, now);
        }
    }

    /** An anchored part does not fly: it only tracks and shoots whoever is
     *  near. */
    private void part(ServerLevel level, RaiderKind kind, long now) {
        if (ship.host() == null) {
            dead = true; // its host is gone
            ship.discard();
            return;
        }
        if (kind.damage() <= 0) return; // no gun, no brain
        track(level);
        fire(level, kind, now);
        // choose here only updates the prey; fire reads it back through prey().
        if (now >= thinkAt) {
            thinkAt = now + 5;
            choose(level, now);
        }
    }

    static Vec3 middle(Entity target) {
        return target.position().add(0, target.getBbHeight() * 0.5, 0);
    }

    private @Nullable Entity prey(ServerLevel level) {
        Entity target = preyId >= 0 ? level.getEntity(preyId) : null;
        return target != null && target.isAlive() ? target : null;
    }

    /** Whether the entity is a wrecked ship. */
    private static boolean wrecked(Entity target) {
        return target instanceof ShipEntity craft && craft.kit().wrecked();
    }

    /** Marks an entity as preferred prey. */
    void mark(Entity target) {
        mark(target, false);
    }

    /** Marks preferred prey; a hunt mark weighs less against other prey. */
    void mark(Entity target, boolean hunter) {
        this.markId = target.getId();
        this.hunter = hunter;
    }

    /** Whether this craft has marked the entity. */
    public boolean marks(Entity target) {
        return markId >= 0 && markId == target.getId();
    }

    private @Nullable Entity choose(ServerLevel level, long now) {
        Vec3 pos = ship.at(now);
        Entity best = null;
        double bestScore = 0;
        Entity mark = markId >= 0 ? level.getEntity(markId) : null;
        // Weight of closeness in the score.
        double detect = 0.2;
        // A living mark in sight starts as the best pick.
        if (mark != null && mark.isAlive()
                && middle(mark).distanceTo(pos) < 400) {
            best = mark;
            // Scores: a living mark starts at 44, or 10 for a hunt mark, plus 15 if it is already
            // the prey. A player gets 3 per point of anger plus closeness; with detect 0.2, a
            // player 120 away gets 40. With markNear at 0.25 a plain mark cuts detect to 0.05, so
            // closeness adds at most 16 and a closer player needs anger to beat the mark. The
            // strict > keeps the earlier pick on a tie.
            bestScore = (hunter ? 10 : 44)
                    + (markId == preyId ? 15 : 0);
            detect *= hunter ? 1 : markNear;
        }
        for (ServerPlayer other : level.players()) {
            if (!(other.getVehicle() instanceof ShipEntity craft)
                    || craft.pilot() != other || other.isCreative()
                    || other.isSpectator() || craft.kit().wrecked()) continue;
            double range = middle(craft).distanceTo(pos);
            if (range > 320) continue;
            // Beyond the ship's sight range only craft that angered it are seen.
            if (range > ResearchModules.sight(craft, 320)
                    && anger.getOrDefault(craft.getId(), 0f) < 1) continue;
            double score = anger.getOrDefault(craft.getId(), 0f) * 3
                    + (320 - range) * detect
                    + (craft.getId() == preyId ? 15 : 0);
            if (best == null || score > bestScore) {
                best = craft;
                bestScore = score;
            }
        }
        // Grudges cool off.
        anger.replaceAll((id, value) -> value * 0.97f);

        if (best == null) {
            preyId = -1;
            preySeen = null;
            preySpeed = Vec3.ZERO;
            return null;
        }
        Vec3 at = middle(best);
        // A new prey resets the estimates, so the old prey's motion never feeds the lead or the
        // hit chance.
        if (best.getId() != preyId || preySeen == null) {
            preyId = best.getId();
            preySpeed = Vec3.ZERO;
            preyJink = 0;
            preySeen = at;
        }
        return best;
    }

    private void track(ServerLevel level) {
        Entity target = prey(level);
        if (target == null || preySeen == null) return;
        Vec3 at = middle(target);
        Vec3 jump = at.subtract(preySeen);
        preySeen = at;
        // A step that long is a teleport, not a hull turning.
        if (jump.lengthSqr() > 100) return;
        Vec3 prior = preySpeed;
        // Exponential smoothing of per-tick displacement: a quarter of each new step enters the
        // speed estimate. Jink smooths how much that estimate changes.
        preySpeed = preySpeed.scale(0.75).add(jump.scale(0.25));
        preyJink = preyJink * 0.85 + preySpeed.subtract(prior).length() * 0.15;
    }

    private void plan(ServerLevel level, RaiderKind kind, @Nullable Entity target, long now) {
        Vec3 pos = ship.at(now);
        if (kind.speed() <= 0) {
            // No engine: hold still in a long leg.
            ship.setMode(1);
            ship.fly(now, 200, pos, Vec3.ZERO, pos, Vec3.ZERO, 0, 0);
            return;
        }
        Vec3 vel = ship.speed(now);
        // The orbit axis leans 0.3 off vertical, about 17°, in a direction set by the id, so
        // crafts circle in different planes.
        Vec3 around = new Vec3(Math.sin(tilt) * 0.3, 1, Math.cos(tilt) * 0.3).normalize();
        int mode = ship.mode();

        final Vec3 goal;
        final double standoff;
        final double pace;
        if (target == null) {
            goal = home;
            standoff = 26;
            pace = kind.speed() * 0.5;
            mode = 1;
        } else {
            // Lead what it will be doing, not what it did.
            Vec3 lead = preySpeed.scale(mode == 1 ? 14 : 24);
            // Lead is capped at 50 blocks; 2500 is 50 squared.
            if (lead.lengthSqr() > 2500) lead = lead.normalize().scale(50);
            goal = middle(target).add(lead);
            standoff = kind.orbit();
            pace = kind.speed();
        }

        Vec3 away = pos.subtract(goal);
        double gap = away.length();
        // A fixed direction stands in when the craft sits on the goal, so no division by a
        // near-zero gap happens.
        Vec3 outward = gap < 0.001 ? new Vec3(1, 0, 0) : away.scale(1 / gap);
        Vec3 sideways = around.cross(outward);
        Vec3 lateral = sideways.lengthSqr() < 1.0E-6
                ? new Vec3(0, 0, 1) : sideways.normalize().scale(side);

        int ticks;
        Vec3 aimAt;
        Vec3 aimVel;
        if (mode == 2) {
            // Vertical flight is flattened to 40%; the run lasts 40 ticks at 1.5 × pace.
            Vec3 clear = new Vec3(outward.x, outward.y * 0.4, outward.z).normalize();
            ticks = 40;
            aimVel = clear.scale(pace * RUN);
            aimAt = pos.add(clear.scale(pace * RUN * ticks));
        } else if (mode == 0) {
            Vec3 aim = goal.add(outward.scale(standoff)).add(lateral.scale(standoff * 0.4));
            Vec3 toAim = aim.subtract(pos);
            double gapAim = toAim.length();
            double speed = pace * DASH * (gapAim > 120 ? 1.3 : 1.0);
            // Example: pace 2 gives 2.7 per tick, or 3.51 when more than 120 away. A gap of 200
            // needs 57 ticks, clamped to 44, so the leg ends 154 blocks along the way and still at
            // full speed.
            ticks = Mth.clamp((int) Math.ceil(gapAim / speed), 12, 44);
            aimAt = gapAim > speed * ticks ? pos.add(toAim.scale(speed * ticks / gapAim)) : aim;
            // Aim along the way in.
            Vec3 fly = toAim.lengthSqr() < 1.0E-6 ? lateral : toAim.normalize();
            aimVel = fly.scale(0.6).add(lateral.scale(0.4)).normalize()
                    .scale(gapAim > speed * ticks ? speed : pace);
        } else {
            // Orbit in short legs, shorter still against fast prey.
            int leg = Mth.clamp((int) (standoff * 1.4 / pace), 10, preySpeed.lengthSqr() > 2 ? 18 : 30);
            // Sweep by angle around the goal.
            double arc = pace * leg / Math.max(8, standoff);
            Vec3 dir = outward.scale(Math.cos(arc)).add(lateral.scale(Math.sin(arc))).normalize();
            // The radius varies between 0.88 and 1.12 of standoff.
            aimAt = goal.add(dir.scale(standoff * (0.88 + 0.24 * random.nextDouble())));
            Vec3 along = around.cross(dir);
            Vec3 tangent = along.lengthSqr() < 1.0E-6 ? lateral : along.normalize().scale(side);
            // The leg stretches if the point cannot be reached at dash pace, but never past 50
            // ticks.
            ticks = Math.min(Math.max(leg, (int) Math.ceil(aimAt.distanceTo(pos) / (pace * DASH))), 50);
            aimVel = tangent.scale(pace);
        }

        // A blocked leg tries six turned detours, then climbs away.
        if (blocked(level, pos, vel, aimAt, aimVel, ticks)) {
            // Approach and orbit detours swing the aim point around the goal; flight and homeward
            // detours swing it around the craft.
            Vec3 from = target == null || mode == 2 ? pos : goal;
            Vec3 pick = aimAt.subtract(from);
            boolean found = false;
            for (int k = 0; k < 6 && !found; k++) {
                // Integer halving pairs the tries: yaw runs +0.7, -0.7, +1.4, -1.4, +2.1, -2.1
                // radians, while climb cycles -14, 0, +14 blocks, so each turn is tried at a
                // different height.
                double yaw = (k / 2 + 1) * 0.7 * (k % 2 == 0 ? 1 : -1);
                double climb = (k % 3 - 1) * 14.0;
                Vec3 turned = from.add(pick.yRot((float) yaw).add(0, climb, 0));
                if (!blocked(level, pos, vel, turned, aimVel, ticks)) {
                    aimAt = turned;
                    found = true;
                }
            }
            if (!found) {
                // Last resort: a 16-tick climb, mostly upward, drifting along lateral.
                Vec3 dive = new Vec3(lateral.x * 0.6, 0.8, lateral.z * 0.6).normalize();
                aimAt = pos.add(dive.scale(pace * 16));
                aimVel = dive.scale(pace);
                ticks = 16;
            }
        }

        // Bank with the flown curve.
        double lean = RaiderEntity.lean(pos, vel, aimAt, aimVel, ticks);
        ship.fly(now, ticks, pos, vel, aimAt, aimVel, ship.roll(now),
                Mth.clamp(lean * 3.5, -0.9, 0.9));
    }

    /** Does this leg pass through terrain or the voxel mass? Checked at
     *  three samples along the curve. */
    private boolean blocked(ServerLevel level, Vec3 from, Vec3 fromVel,
                            Vec3 to, Vec3 toVel, int ticks) {
        Vec3 last = from;
        for (int step = 1; step <= 3; step++) {
            double f = step / 3.0;
            double f2 = f * f;
            double f3 = f2 * f;
            // Cubic Hermite basis: ha and hd weight the two end points, hb and he the two end
            // velocities, times ticks because velocities are per tick. At f = 1/3 with 30 ticks
            // this gives ha 0.741, hd 0.259, hb 4.44 and he -2.22. At f = 1 only hd is nonzero, so
            // the third sample is exactly the leg's end.
            double ha = 2 * f3 - 3 * f2 + 1;
            double hb = (f3 - 2 * f2 + f) * ticks;
            double hd = -2 * f3 + 3 * f2;
            double he = (f3 - f2) * ticks;
            Vec3 mid = new Vec3(
                    ha * from.x + hb * fromVel.x + hd * to.x + he * toVel.x,
                    ha * from.y + hb * fromVel.y + hd * to.y + he * toVel.y,
                    ha * from.z + hb * fromVel.z + hd * to.z + he * toVel.z);
            if (struck(level, last, mid)) return true;
            last = mid;
        }
        return false;
    }

    /** One segment: the blocks, then the voxel bodies and other raiders. */
    private boolean struck(ServerLevel level, Vec3 from, Vec3 to) {
        double hull = ship.reach();
        // Blocks are only tested where both chunks are loaded.
        if (level.getChunkSource().getChunkNow(
                    net.minecraft.core.SectionPos.blockToSectionCoord(to.x),
                    net.minecraft.core.SectionPos.blockToSectionCoord(to.z)) != null
                && level.getChunkSource().getChunkNow(
                    net.minecraft.core.SectionPos.blockToSectionCoord(from.x),
                    net.minecraft.core.SectionPos.blockToSectionCoord(from.z)) != null
                && level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, ship)).getType() != HitResult.Type.MISS) {
            return true;
        }
        Vec3 leg = to.subtract(from);
        double length = leg.length();
        if (length < 1e-3) return false;
        Vec3 dir = leg.scale(1.0 / length);
        AABB span = new AABB(from, to).inflate(hull + 6);
        for (Entity other : BigBodies.add(level, level.getEntities(ship, span,
                e -> e instanceof VoxelBody && e.isAlive()), span)) {
            VoxelBody rock = (VoxelBody) other;
            if (other instanceof RaiderEntity palisade && palisade.reach() > 14) {
                // A large raider blocks by its actual shape.
                if (palisade.shadow(from, dir, length, level.getGameTime()) != null)
                    return true;
                continue;
            }
            // Small bodies that are not raiders are ignored.
            if (!(other instanceof RaiderEntity) && rock.reach() < 3.5) continue;
            Vec3 at = rock.middle(level.getGameTime());
            // This finds the point of the segment nearest the body's middle, clamped to the
            // segment's ends.
            double along = Mth.clamp(at.subtract(from).dot(dir), 0, length);
            // Other raiders get a tighter margin than other bodies.
            double safe = other instanceof RaiderEntity
                    ? (rock.reach() + hull) * 0.7 : rock.reach() + hull + 2;
            if (from.add(dir.scale(along)).distanceToSqr(at) < safe * safe) return true;
        }
        return false;
    }

    private void fire(ServerLevel level, RaiderKind kind, long now) {
        if (burstLeft > 0) {
            if (now < nextShot) return;
            Entity target = prey(level);
            boolean hit = false;
            if (target != null && !wrecked(target)) {
                Vec3 from = ship.at(now);
                Vec3 at = middle(target);
                double range = Math.max(1, from.distanceTo(at));
                // Hit chance accumulates; an anchored gun only hits what is
                // in front of it.
                luck += chance(kind, from, at, range);
                // luck is a carry. Each shot adds its chance, and a hit lands whenever the total
                // reaches 1, so a 0.4 chance hits two of every five shots. The random start in
                // [0,1) keeps crafts out of step with each other.
                hit = luck >= 1
                        && (!ship.anchored() || ship.outward(now).dot(at.subtract(from)) > 0);
                // The carry is spent even when an anchored gun cannot bear, so a battery facing
                // away loses that hit.
                if (luck >= 1) luck -= 1;
                if (hit) Raiders.strike(level, ship, target, kind.damage() * damageScale);
                Raiders.cue(level, from, 220, CombatCuePayload.of(CombatCuePayload.Kind.RAIDER_SHOT,
                        ship.getId(), target.getId(), hit ? 1 : 0));
            }
            // A shot is spent even when the prey is gone or wrecked, so the burst still ends on
            // schedule.
            burstShot++;
            burstLeft--;
            nextShot = now + SHOT_GAP;
            return;
        }

        // Fleeing craft do not fire; the id staggers the checks.
        if (ship.mode() == 2 || now < reloadAt || (now + ship.getId()) % 4 != 0) return;
        Entity target = prey(level);
        if (target == null || wrecked(target)) return;
        Vec3 from = ship.at(now);
        Vec3 at = middle(target);
        double range = from.distanceTo(at);
        if (range > kind.range() || range < 1) return;
        if (level.clip(new ClipContext(from, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ship)).getType() != HitResult.Type.MISS) {
            reloadAt = now + 12;
            return;
        }
        // A battery that cannot bear does not load.
        if (ship.anchored() && ship.outward(now).dot(at.subtract(from)) < range * 0.1) {
            reloadAt = now + 8;
            return;
        }
        burstLeft = kind.burst();
        burstShot = 0;
        nextShot = now + windup;
        // Reload counts from now and includes the windup, so the next burst waits for windup,
        // reload and up to 15 extra ticks.
        reloadAt = now + windup + Math.round(kind.reload() * reloadScale) + random.nextInt(16);
        Raiders.cue(level, from, 220, CombatCuePayload.of(CombatCuePayload.Kind.RAIDER_BURST,
                ship.getId(), target.getId(), kind.burst() | (windup << 8)));
    }

    private double chance(RaiderKind kind, Vec3 from, Vec3 at, double range) {
        Vec3 toward = at.subtract(from).scale(1 / range);
        // Transverse speed is what a turret has to follow.
        double cross = preySpeed.subtract(toward.scale(preySpeed.dot(toward))).length();
        // Changes of speed make the prey harder to hit.
        double transverse = Math.max(cross, preySpeed.length() * 0.5) + preyJink * jinkWeight;
        // Example: aim 0.8, transverse 1.3 and evade 2.6 give 0.8 × (1 - 0.5) = 0.4, and 0.3
        // beyond 60% of range. evadeMost keeps the chance from falling below 15% of aim, however
        // fast the prey moves.
        double chance = kind.aim() * aimScale
                * (1 - Math.min(evadeMost, transverse / evade))
                * (range > kind.range() * 0.6 ? 0.75 : 1);
        return chance;
    }

    /** A player's shot: an engine hit on a trophy craft wears down its
     *  drive, anything else goes to the hull. */
    public void shot(ServerLevel level, @Nullable ServerPlayer who,
                     @Nullable ShipEntity hull, float damage, Vec3 at, boolean vacuum) {
        shot(level, who, hull, damage, at, vacuum, false);
    }

    public void shot(ServerLevel level, @Nullable ServerPlayer who,
                     @Nullable ShipEntity hull, float damage, Vec3 at, boolean vacuum, boolean piercing) {
        RaiderKind kind = ship.kind();
        if (!dead && !vacuum && hull != null && kind != null && disabledAt < 0 && trophy(kind)
                && engine(kind, ShipGuns.aimFrom(hull, 1.0f), at, level.getGameTime())) {
            if (!piercing) {
                // The shield soaks first, and absorb credits the soaked part itself, so only the
                // remainder is credited below.
                damage = absorb(level, who, hull, damage);
                if (damage <= 0) return;
            }
            if (who != null) hits.merge(who.getUUID(), damage, Float::sum);
            anger.merge(hull.getId(), damage, Float::sum);
            // The engine pool is 30% of full hull: a 200-hull craft breaks after 60 engine damage.
            // Engine hits never reach the hull.
            float full = kind.hull() * DRIVE_SHARE;
            if (drive < 0) drive = full;
            drive -= damage;
            ship.setDrive(drive / full);
            if (drive <= 0) disable(level);
            return;
        }
        hurt(level, who, hull, damage, piercing);
    }

    /** Whether the ray from `from` to `at` hits one of the kind's engines. */
    private boolean engine(RaiderKind kind, Vec3 from, Vec3 at, long now) {
        Vec3 ray = at.subtract(from);
        double length = ray.length();
        if (length < 1.0E-3) return false;
        Vec3 fwd = ray.scale(1.0 / length);
        for (Vec3 mount : kind.engines()) {
            Vec3 eng = ship.spot(mount, now);
            // An engine is hit when the impact lands within 2.2 of it, or when the shot line
            // passes within 1.4 of it, up to 1.5 past the impact point.
            if (at.distanceToSqr(eng) <= ENGINE_HIT * ENGINE_HIT) return true;
            double along = eng.subtract(from).dot(fwd);
            if (along > 0 && along <= length + 1.5
                    && from.add(fwd.scale(along)).distanceToSqr(eng) <= ENGINE_NEAR * ENGINE_NEAR) {
                return true;
            }
        }
        return false;
    }

    /** Starts the craft already disabled, as a placed derelict. */
    void placed(ServerLevel level) {
        disabledAt = level.getGameTime();
        started = true;
        ship.setDrive(0);
        ship.setMode(4);
    }

    /**
     * Breaks the engine: the craft stops fighting, coasts to a halt and
     * opens a salvage window for those who fought it or are near.
     */
    public void disable(ServerLevel level) {
        if (disabledAt >= 0 || dead) return;
        long now = level.getGameTime();
        disabledAt = now;
        burstLeft = 0;
        ship.setDrive(0);
        ship.setMode(4);
        // Coast out on the last momentum with a slow roll.
        Vec3 at = ship.at(now);
        Vec3 vel = ship.speed(now);
        double speed = vel.length();
        // The exit velocity is 3% of speed, at most 0.004, so the derelict drifts almost to rest.
        // The end point sits 20 ticks of (vel + coast) ahead.
        Vec3 coast = speed < 1.0E-4
                ? Vec3.ZERO : vel.scale(Math.min(0.004, speed * 0.03) / speed);
        int legTicks = 60;
        ship.fly(now, legTicks, at, vel,
                at.add(vel.add(coast).scale(legTicks / 3.0)), coast,
                ship.roll(now), ship.roll(now) + 0.5 * side);
        // The salvage window belongs to whoever hit the craft, plus whoever
        // is near it right now.
        claimUntil = now + claim;
        // Claimants are fixed here; later hits do not join the window.
        claimants.addAll(hits.keySet());
        for (ServerPlayer near : level.players()) {
            if (near.distanceToSqr(at) < claimNear * claimNear) claimants.add(near.getUUID());
        }
        java.util.UUID lead = hits.entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey).orElse(null);
        ServerPlayer top = lead == null ? null : level.getServer().getPlayerList().getPlayer(lead);
        // The claimer is empty when nobody hit the craft or the top shooter is offline; claim()
        // then shows "?".
        claimer = top == null ? "" : top.getPlainTextName();
        Torpedoes.blind(level, ship);
        Raiders.disabled(level, ship, this);
    }

    private long claimUntil = -1;
    private final java.util.Set<java.util.UUID> claimants = new java.util.HashSet<>();
    private String claimer = "";
    /** Salvage window in ticks: a minute, only for the claimants. */
    public static volatile int claim = 1200;
    public static volatile double claimNear = 160;

    /** The salvage window's exclusion notice, or null when `who` may strip
     *  the wreck now: once the window lapses, or for the claimants. */
    @Nullable Component claim(ServerPlayer who) {
        long now = who.level().getGameTime();
        long left = claimUntil - now;
        // An empty claimant set leaves the wreck open to everyone.
        if (left <= 0 || claimants.isEmpty() || claimants.contains(who.getUUID())) return null;
        return Component.translatable("space.unbound.combat.claimed",
                claimer.isEmpty() ? "?" : claimer, (left + 19) / 20);
    }

    /** Pins the craft where it is while held. */
    public void hold(boolean held) {
        this.held = held;
    }

    /** Console view of the salvage claim. */
    public String claims(long now) {
        return "claim=" + Math.max(0, claimUntil - now) + " by=" + claimer
                + " claimants=" + claimants.size();
    }

    /** The shield takes damage first; returns the leftover. Every hit keeps
     *  the shield from regenerating for a while. */
    private float absorb(ServerLevel level, @Nullable ServerPlayer who,
                         @Nullable ShipEntity hull, float damage) {
        RaiderKind kind = ship.kind();
        if (kind == null || kind.shield() <= 0 || shield <= 0) {
            // A drained shield also waits after each hit.
            if (kind != null && kind.shield() > 0) shieldQuiet = level.getGameTime() + SHIELD_QUIET;
            return damage;
        }
        float soak = Math.min(shield, damage);
        shield -= soak;
        shieldQuiet = level.getGameTime() + SHIELD_QUIET;
        ship.setShield(shield / kind.shield());
        if (who != null) hits.merge(who.getUUID(), soak, Float::sum);
        if (hull != null) anger.merge(hull.getId(), soak, Float::sum);
        return damage - soak;
    }

    /** The shield regenerates only once it has gone quiet. */
    private void regen(RaiderKind kind, long now) {
        if (kind.shield() <= 0 || shield >= kind.shield() || now < shieldQuiet) return;
        // At 0.15 per tick, a 30-point shield refills in 200 ticks once quiet.
        shield = Math.min(kind.shield(), shield + SHIELD_REGEN);
        ship.setShield(shield / kind.shield());
    }

    /** Launches a torpedo at a ship in range and in clear view; otherwise
     *  tries again a second later. */
    private void launch(ServerLevel level, RaiderKind kind, long now) {
        if (kind.torpedo() <= 0 || now < torpedoAt || ship.mode() == 2) return;
        Entity target = prey(level);
        if (!(target instanceof ShipEntity craft) || wrecked(target)) return;
        Vec3 from = ship.at(now);
        Vec3 at = middle(target);
        double range = from.distanceTo(at);
        // A torpedo fires only between 40 and 110 with a clear line; otherwise the craft retries
        // in 20 ticks.
        if (range < TORPEDO_NEAR || range > TORPEDO_FAR
                || level.clip(new ClipContext(from, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ship)).getType() != HitResult.Type.MISS) {
            torpedoAt = now + 20;
            return;
        }
        torpedoAt = now + kind.torpedoEvery() + random.nextInt(40);
        Vec3 nose = ship.nose(now);
        Torpedoes.launch(level, ship, craft, from.add(nose.scale(ship.reach() * 0.6)),
                nose, kind.torpedo());
    }

    /** Damage to the hull.
     *  @param who the shooter (credited in the hits)
     *  @param hull the shooter's vehicle, if any (who they are angry at) */
    public void hurt(ServerLevel level, @Nullable ServerPlayer who,
                     @Nullable ShipEntity hull, float damage) {
        hurt(level, who, hull, damage, false);
    }

    /** @param piercing skips the shield */
    public void hurt(ServerLevel level, @Nullable ServerPlayer who,
                     @Nullable ShipEntity hull, float damage, boolean piercing) {
        // A craft in mode 3 takes no damage.
        if (dead || damage <= 0 || ship.mode() == 3) return;
        RaiderKind kind = ship.kind();
        boolean ark = kind != null && kind.id().equals("ark");
        if (ark && !piercing && ArkFight.shielded(level, ship)) return; // the shield speaks first
        // The shield acts before the ark or anchored scaling. hits records the amount after the
        // shield, anger the amount after scaling.
        damage = piercing ? damage : absorb(level, who, hull, damage);
        if (damage <= 0) return;
        if (who != null) {
            hits.merge(who.getUUID(), damage, Float::sum);
            // A shooter riding a ship: the anger goes to that ship.
            if (hull == null && who.getVehicle() instanceof ShipEntity mount) hull = mount;
        }
        // The ark and anchored parts take scaled damage.
        if (ark || ship.anchored()) {
            damage /= ArkFight.scale(ship, who == null ? null : who.getUUID());
        }
        if (hull != null) anger.merge(hull.getId(), damage, Float::sum);
        ship.setHull(ship.hull() - damage);
        // Outcomes at zero hull: a disabled craft breaks up into scrap, the ark surrenders, and
        // anything else is wrecked.
        if (ship.hull() <= 0 && disabledAt >= 0) {
            // Engine already disabled: the hull going is a breakup.
            dead = true;
            Raiders.scrap(level, ship);
        } else if (ship.hull() <= 0 && ark) {
            ArkFight.surrender(level, ship, this);
        } else if (ship.hull() <= 0) {
            dead = true;
            Raiders.wreck(level, ship, this);
        }
    }
}
