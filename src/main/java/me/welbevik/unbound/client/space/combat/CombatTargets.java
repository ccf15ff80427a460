package me.welbevik.unbound.client.space.combat;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.BigBodies;
import me.welbevik.unbound.space.combat.RaiderEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat targeting: picks the contact nearest to the view direction within a cone, and tracks
 * nearby threats (raiders, hostile creatures) for the HUD.
 */
public final class CombatTargets {
    private CombatTargets() {
    }

    // ---- selection ----
    /** acquisition cone half-angle, degrees. */
    private static final double CONE_HALF_DEG = 16.0;
    /** the world entity id we are targeting, or -1. */
    private static int target = -1;
    /** whether the target is locked this tick. */
    private static boolean locked;
    /** 0..1 ramp that makes the lock box "snap" onto a target. */
    private static float lock;

    // ---- threats ----
    private static int clinging;
    private static int clinger = -1;
    private static int chaser = -1;
    private static int raiders;
    /** entity ids worth a threat box (clingers, chasers, raiders), at most 12. */
    private static final List<Integer> THREATS = new ArrayList<>();

    static void tick(ShipEntity ship, LocalPlayer local, double range, @Nullable Entity within) {
        boolean wasLocked = locked;
        // scan only every other tick; between scans the cached target id still resolves
        if ((ship.tickCount & 1) == 0) scan(ship, local, range);

        // resolve the cached target (entity may have despawned/died)
        Entity e = target < 0 ? null : ship.level().getEntity(target);
        if (e == null || !e.isAlive()) {
            target = -1;
            e = null;
        }

        // a wanted entity given by the caller takes over as the target
        if (within != null && within.isAlive() && wanted(within)) {
            // This overrides the scan's pick even outside the cone.
            target = within.getId();
            e = within;
        }
        // Locked only when the caller's entity is the resolved target, so a target picked by the
        // cone scan alone is never locked.
        locked = e != null && within == e;
        // The lock moves 0.25 per tick, so it goes from 0 to 1 in 4 ticks.
        lock = Mth.approach(lock, locked ? 1f : 0f, 0.25f);
        // Plays only on the tick the lock is gained, not while it is held.
        if (locked && !wasLocked) ship.level().playLocalSound(ship.getX(), ship.getY(), ship.getZ(),
                ModSounds.of("ship.lock"), SoundSource.NEUTRAL, 0.5f, 1.8f, false);
    }

    private static void scan(ShipEntity ship, LocalPlayer local, double range) {
        Vec3 eye = ship.position().add(0, ship.fxPivot(), 0);
        Vec3 look = local.getViewVector(1f);
        double maxR = range * 1.5;
        Entity best = null;
        double bestAmp = Double.MAX_VALUE;

        // threat counts are reset each scan and gathered before cone filtering
        THREATS.clear();
        clinging = 0;
        clinger = -1;
        chaser = -1;
        raiders = 0;

        // At least 64 blocks, so nearby threats are found even when the range is small.
        AABB box = ship.getBoundingBox().inflate(Math.max(maxR, 64.0));
        for (Entity e : BigBodies.add(ship.level(), ship.level().getEntities(ship, box, CombatTargets::wanted), box)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            if (e instanceof RaiderEntity r && !r.derelict()) {
                raiders++;
                // The raider count keeps growing past the cap; only the id list stops at 12.
                if (THREATS.size() < 12) THREATS.add(e.getId());
            }
            // moods 5 and 6 are hostile; 6 counts as clinging when close to the hull
            if (e instanceof Creature c && ((c.mood() == 5 || c.mood() == 6)
                    && !c.kind().has(Ability.HITCH) && THREATS.size() < 12)) {
                // The cap of 12 is part of the condition, so once the list is full, more hostile
                // creatures count as neither clingers nor chasers.
                THREATS.add(e.getId());
                if (c.mood() == 6 && dist < ship.getBbWidth() + 6) {
                    clinging++;
                    clinger = clinger < 0 ? e.getId() : clinger;
                } else if (chaser < 0) {
                    chaser = e.getId();
                }
            }
            // Threats were already gathered above, so contacts outside the range or cone still
            // count for the HUD. Under 0.5 blocks the direction is unreliable.
            if (dist > maxR || dist < 0.5) continue; // out of range
            // The dot product over the distance is the cosine of the angle. The clamp keeps
            // rounding just past ±1 from making acos return NaN.
            double angle = Math.toDegrees(Math.acos(Mth.clamp(to.dot(look) / dist, -1.0, 1.0)));
            if (angle > CONE_HALF_DEG) continue; // out of the cone

            // score by angle and distance, with a bonus for keeping the current target
            double amp = angle + dist / 40.0 - (e.getId() == target ? 3.0 : 0.0);
            // For example, 10° off the view at 80 blocks scores 10 + 80/40 = 12; if that is
            // already the target it scores 9, which keeps the current target from flickering.
            if (amp < bestAmp) {
                bestAmp = amp;
                best = e;
            }
        }
        target = best == null ? -1 : best.getId();
    }

    /**
     * Living raiders, creatures and hostile mobs can be targeted.
     */
    private static boolean wanted(Entity e) {
        // && binds tighter than ||, so creatures and enemies must be living entities, while
        // raiders need not be.
        return e.isAlive() && (e instanceof RaiderEntity
                || (e instanceof Creature || e instanceof Enemy) && e instanceof LivingEntity);
    }


    static void clear() {
        target = -1;
        locked = false;
        lock = 0f;
        THREATS.clear();
        clinging = 0;
        clinger = -1;
        chaser = -1;
        raiders = 0;
    }

    // ---------------- accessors the HUD reads ----------------

    static int raiders() {
        return raiders;
    }

    /**
     * One of the clingers, or -1.
     */
    static int clinger() {
        return clinger;
    }

    /**
     * The chaser if there is one, otherwise the clinger.
     */
    static int hunter() {
        return chaser >= 0 ? chaser : clinger;
    }

    /**
     * Active combat target entity id.
     */
    static int target() {
        return target;
    }

    /**
     * The target entity while the player rides a ship, or null.
     */
    public static @Nullable Entity framed() {
        Minecraft mc = Minecraft.getInstance();
        if (target < 0 || mc.level == null || mc.player == null) return null;
        if (!(mc.player.getVehicle() instanceof ShipEntity)) {
            return null;
        }
        Entity e = mc.level.getEntity(target);
        return e == null || !e.isAlive() ? null : e;
    }

    static boolean locked() {
        return locked;
    }

    static float lock() {
        return lock;
    }

    static List<Integer> threats() {
        // This is the live list, which is cleared and refilled on every scan.
        return THREATS;
    }

    static int clinging() {
        return clinging;
    }
}
