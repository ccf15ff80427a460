package me.welbevik.unbound.space.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Torpedoes.
 *
 * <p>Homing warheads fired by raiders. Each one steers toward its target with a
 * limited turn rate and ends in one of four ways: it hits, a decoy lures it away,
 * it burns out or meets terrain, or it is shot down.
 *
 * <p>Every launch and every outcome sends one cue to nearby clients and is counted
 * in the tally.
 *
 * <p>State is in memory only, and each raider keeps a bounded number in the air.
 */
public final class Torpedoes {
    /** Warhead speed (blocks/tick). */
    public static final double SPEED = 2.0;
    /** Steering cap (radians per tick). */
    public static final double TURN = 0.07;
    /** Ticks of flight before the warhead spends itself. */
    public static final int LIFE = 200;
    /** Proximity fuse radius (blocks), added to half the target's width. */
    private static final double NEAR = 3.0;
    /** A lured warhead burns out within this many ticks. */
    private static final int DECOY_FUSE = 16;

    /** How a launch ended — every outcome is a separate, visible act. */
    public static final int HIT = 0;
    /**
     * These values index TALLY at 1 + outcome, so they must stay 0 to 3 in this order.
     */
    public static final int LURED = 1;
    public static final int SPENT = 2;
    public static final int SHOT = 3;
    /** Most warheads one raider keeps in the air at once. */
    private static final int MOST = 4;

    private static final class Torpedo {
        final int serial;
        final int target;
        final float damage;
        final long born;
        Vec3 at;
        Vec3 heading;
        /** Set when a decoy takes this torpedo: the steering aim and the burnout. */
        @Nullable Vec3 decoy;
        long fuse;

        Torpedo(int serial, int target, float damage, long born, Vec3 at, Vec3 heading) {
            this.serial = serial;
            this.target = target;
            this.damage = damage;
            this.born = born;
            this.at = at;
            this.heading = heading;
        }
    }

    /**
     * Weak keys: once a raider is no longer referenced, its warheads vanish with no end cue and no
     * tally. Nothing here is saved, so a restart drops every warhead.
     */
    private static final Map<RaiderEntity, List<Torpedo>> FLYING = new WeakHashMap<>();
    /**
     * Serials are pre-incremented, so the first is 1. They are shared across all raiders and
     * levels.
     */
    private static int serials;
    /** Launches, then one count per outcome. */
    private static final int[] TALLY = new int[5];

    private Torpedoes() {
    }

    /** Fire a warhead from {@code from}; {@code toward} is the initial direction, zero aims at the target. */
    public static void launch(ServerLevel level, RaiderEntity from, Entity target, Vec3 at, Vec3 toward,
                              float damage) {
        List<Torpedo> mine = FLYING.computeIfAbsent(from, f -> new ArrayList<>());
        // At the cap the launch is dropped silently, with no tally, cue or sound.
        if (mine.size() >= MOST) {
            return;
        }
        // The squared-length test treats any direction shorter than 0.001 as zero.
        Vec3 heading = toward.lengthSqr() < 1.0e-6 ? RaiderBrain.middle(target).subtract(at) : toward;
        Torpedo torpedo = new Torpedo(++serials, target.getId(), damage, level.getGameTime(),
                at, heading.normalize());
        mine.add(torpedo);
        TALLY[0]++;

        // The launch cue names both ends and the serial.
        Raiders.cue(level, at, 320.0, new CombatCuePayload(
                CombatCuePayload.Kind.FOE_TORPEDO, from.getId(), target.getId(),
                (float) at.x, (float) at.y, (float) at.z, torpedo.serial));
        WeaponSounds.play(level, at, SoundSource.HOSTILE, WeaponSounds.TORPEDO, 1f);
    }

    /** Fly the raider's warheads, resolve the line. */
    static void tick(ServerLevel level, RaiderEntity from, long now) {
        List<Torpedo> mine = FLYING.get(from);
        if (mine == null || mine.isEmpty()) {
            return;
        }
        // Walking backward keeps remove(i) from skipping the next warhead.
        for (int i = mine.size() - 1; i >= 0; i--) {
            Torpedo t = mine.get(i);
            Entity target = level.getEntity(t.target);
            // A wrecked ship counts as a dead target, so the warhead stops homing on it.
            boolean live = target != null && target.isAlive()
                    && (!(target instanceof ShipEntity ship) || !ship.kit().wrecked());

            // Steer: a decoy's lure overrides the target's middle; with neither to fly to,
            // the warhead flies the line it has and lets the clock burn it out.
            Vec3 aim = t.decoy != null ? t.decoy : live ? RaiderBrain.middle(target) : null;
            if (aim != null) {
                t.heading = steer(t.heading, aim.subtract(t.at));
            }
            Vec3 before = t.at;
            // The heading is a unit vector, so each tick moves exactly SPEED blocks.
            t.at = before.add(t.heading.scale(SPEED));

            int spent = -1;
            if (t.decoy != null) {
                // A lured warhead ends at its fuse or within 2 blocks of the decoy (4.0 is 2
                // squared). It can never hit.
                if (now >= t.fuse || t.at.distanceToSqr(t.decoy) < 4.0) {
                    spent = LURED;
                }
            } else if (live && hits(t, before, target)) {
                spent = HIT;
                // Damage lands before the end cue goes out.
                Raiders.strike(level, from, target, t.damage);
            } else if (now - t.born > LIFE || (now + t.serial) % 4L == 0
                    && solid(level, from, before, t.at)) {
                spent = SPENT;
            }
            if (spent >= 0) {
                mine.remove(i);
                end(level, t, spent);
            }
        }
    }

    /** Did this tick's flight segment pass within the fuse radius of the target's middle? */
    private static boolean hits(Torpedo t, Vec3 before, Entity target) {
        Vec3 mark = RaiderBrain.middle(target);
        Vec3 d = t.at.subtract(before);
        double len2 = d.lengthSqr();
        // This projects the target's middle onto the segment, clamped to 0..1. For example, from
        // (0,0,0) to (2,0,0) with the middle at (1,3,0), along is 0.5 and the gap is 3. With width
        // 1 the reach is 3.5, so it hits.
        double along = len2 < 1.0e-6 ? 0 : Math.max(0, Math.min(1,
                mark.subtract(before).dot(d) / len2));
        double reach = NEAR + target.getBbWidth() * 0.5;
        return before.add(d.scale(along)).distanceToSqr(mark) < reach * reach;
    }

    /** Did the warhead meet terrain this tick? Only loaded ground stops a shell. */
    private static boolean solid(ServerLevel level, RaiderEntity from, Vec3 before, Vec3 after) {
        // In an unloaded chunk nothing stops a warhead, and it flies on until LIFE.
        if (level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(after.x),
                SectionPos.blockToSectionCoord(after.z)) == null) {
            return false;
        }
        // The ray starts three segments behind, so one clip covers the four ticks since the last
        // terrain test, as if the path had been straight.
        ClipContext clip = new ClipContext(before.subtract(after.subtract(before).scale(3.0)), after,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, from);
        return level.clip(clip).getType() != HitResult.Type.MISS;
    }

    /**
     * Turn the heading toward {@code desired} by at most {@link #TURN}.
     */
    public static Vec3 steer(Vec3 heading, Vec3 desired) {
        // With no usable direction, the heading is kept.
        double length = desired.length();
        if (length < 1.0e-4) {
            return heading;
        }
        Vec3 aim = desired.scale(1.0 / length);
        // Clamped so rounding cannot push acos out of its domain.
        double dot = Math.max(-1, Math.min(1, heading.dot(aim)));
        double angle = Math.acos(dot);
        // Within one tick's turn, the warhead snaps exactly onto the aim.
        if (angle <= TURN) {
            return aim;
        }
        // This is the part of the aim perpendicular to the heading; it assumes the heading has
        // unit length.
        Vec3 side = aim.subtract(heading.scale(dot));
        double sideLen = side.length();
        if (sideLen < 1.0e-6) {
            // Aim is straight behind: turn on any stable perpendicular.
            side = Math.abs(heading.y) < 0.9 ? heading.cross(new Vec3(0, 1, 0)) : heading.cross(new Vec3(1, 0, 0));
            sideLen = side.length();
        }
        // Rotates by TURN in the plane of heading and side. At 0.07 rad, a full reversal takes
        // about 45 ticks.
        double cos = Math.cos(TURN);
        double sin = Math.sin(TURN) / sideLen;
        return heading.scale(cos).add(side.scale(sin)).normalize();
    }

    /** Finish a torpedo: count the outcome, cue its end to clients, play the end sound. */
    private static void end(ServerLevel level, Torpedo t, int why) {
        // Slot 0 holds launches, so outcomes 0 to 3 land in slots 1 to 4.
        TALLY[1 + why]++;
        Vec3 at = t.at;
        Raiders.cue(level, at, 320.0, new CombatCuePayload(
                CombatCuePayload.Kind.FOE_TORPEDO_END, t.serial, why, (float) at.x, (float) at.y, (float) at.z, 0));
        // A hit is louder and lower than the other outcomes.
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.torpedo.end"), SoundSource.HOSTILE,
                why == HIT ? 2.4f : 1.6f, why == HIT ? 1f : 1.3f);
    }

    /** Ends all of a raider's warheads as spent. */
    static void blind(ServerLevel level, RaiderEntity from) {
        // The list is removed from the map first, so the raider is left with no warheads.
        List<Torpedo> mine = FLYING.remove(from);
        if (mine != null) {
            for (Torpedo t : mine) {
                end(level, t, SPENT);
            }
        }
    }

    /** A decoy lures every unlured warhead aimed at this ship within 200 blocks; returns how many. */
    static int decoy(ServerLevel level, ShipEntity on, Vec3 at, long now) {
        int taken = 0;
        for (Map.Entry<RaiderEntity, List<Torpedo>> e : FLYING.entrySet()) {
            // Warheads of raiders in other levels are left alone.
            if (e.getKey().level() != level) {
                continue;
            }
            for (Torpedo t : e.getValue()) {
                // 40000 is 200 squared. A warhead that is already lured keeps its first decoy.
                if (t.target != on.getId() || t.decoy != null || t.at.distanceToSqr(at) >= 40000.0) {
                    continue;
                }
                t.decoy = at;
                // At SPEED 2, the 16-tick fuse lets a lured warhead fly at most 32 blocks.
                t.fuse = now + DECOY_FUSE;
                taken++;
                Raiders.cue(level, t.at, 320.0, new CombatCuePayload(
                        CombatCuePayload.Kind.FOE_TORPEDO_DECOY, t.serial, on.getId(),
                        (float) at.x, (float) at.y, (float) at.z, 0));
            }
        }
        return taken;
    }

    /** Shoots down every warhead within the given distance of a point; returns how many. */
    static int shoot(ServerLevel level, Vec3 center, double halfsize) {
        int shot = 0;
        for (Map.Entry<RaiderEntity, List<Torpedo>> e : FLYING.entrySet()) {
            if (e.getKey().level() != level) {
                continue;
            }
            List<Torpedo> mine = e.getValue();
            for (int i = mine.size() - 1; i >= 0; i--) {
                Torpedo t = mine.get(i);
                // halfsize is used as a radius, and the bound is strict.
                if (t.at.distanceToSqr(center) < halfsize * halfsize) {
                    mine.remove(i);
                    end(level, t, SHOT);
                    shot++;
                }
            }
        }
        return shot;
    }

    /** Counts of launches and outcomes, e.g. 'launched=1 hit=1 lured=0 spent=0 shot=0'; optionally reset. */
    public static String tally(boolean clear) {
        String out = String.format(Locale.ROOT,
                "launched=%d hit=%d lured=%d spent=%d shot=%d",
                TALLY[0], TALLY[1 + HIT], TALLY[1 + LURED], TALLY[1 + SPENT], TALLY[1 + SHOT]);
        // The returned text holds the counts from before the reset.
        if (clear) {
            Arrays.fill(TALLY, 0);
        }
        return out;
    }

    /** What this level has in the air: `torpedoes=1 #3->9(lured)`. */
    public static String state(ServerLevel level) {
        StringBuilder out = new StringBuilder();
        int flying = 0;
        for (Map.Entry<RaiderEntity, List<Torpedo>> e : FLYING.entrySet()) {
            if (e.getKey().level() != level) {
                continue;
            }
            for (Torpedo t : e.getValue()) {
                flying++;
                out.append(String.format(Locale.ROOT, " #%d->%d%s",
                        t.serial, t.target, t.decoy != null ? "(lured)" : ""));
            }
        }
        return "torpedoes=" + flying + out;
    }

    /**
     * Loose a warhead at a ship from the nearest live, non-derelict raider within
     * 300 blocks; returns false if there is none.
     */
    public static boolean test(ServerLevel level, ShipEntity target, float damage) {
        RaiderEntity gunner = null;
        double best = Double.MAX_VALUE;
        Vec3 mark = RaiderBrain.middle(target);
        // The search box is a cube with half-side 300, so a raider near a corner, up to about 520
        // blocks off, can still be chosen.
        for (RaiderEntity raider : level.getEntities(ModEntities.RAIDER.get(),
                new AABB(mark, mark).inflate(300), RaiderEntity::isAlive)) {
            if (raider.derelict()) {
                continue;
            }
            double d = raider.at(level.getGameTime()).distanceToSqr(mark);
            if (d < best) {
                best = d;
                gunner = raider;
            }
        }
        if (gunner == null) {
            return false;
        }
        // Returns true even if the gunner is at its cap and the launch is dropped.
        launch(level, gunner, target, gunner.at(level.getGameTime()), gunner.nose(level.getGameTime()), damage);
        return true;
    }
}
