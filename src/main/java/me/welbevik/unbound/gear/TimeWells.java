package me.welbevik.unbound.gear;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Time wells: spherical dilation zones that slow what is inside them.
 *
 * <ul>
 *   <li><b>Entities</b> inside (except the exempt one) get a transient ADD_MULTIPLIED_TOTAL
 *       movement and flying speed modifier, removed the tick they leave.</li>
 *   <li><b>Projectiles</b> inside are caught: gravity off and motion scaled by {@code 1/factor};
 *       on exit or close their gravity flag is restored and their motion scaled back up.</li>
 * </ul>
 *
 * <p>Everything here is a transient attribute modifier + returned velocity: nothing persists.
 */
public final class TimeWells {
    private TimeWells() {}

    /** The shared modifier id — one modifier per attribute, never a second one. */
    public static final Identifier SLOW = ModCommon.id("gear/time_well");

    /** Cue audience radius in blocks. */
    public static final double SEEN = 96.0;

    /** One live dilation zone — mint via {@link #open}, pump each tick via {@link Well#tick}. */
    public static Well open(ServerLevel level, double radius, double factor, @Nullable Entity exempt) {
        // The factor is floored at 1.2, so the slow is at least about 17% and 1/factor never
        // divides by zero or speeds anything up. An exempt id of -1 stands for "no exempt entity".
        return new Well(level, radius, Math.max(1.2, factor), exempt == null ? -1 : exempt.getId());
    }

    /** Sends the cue to every player within {@link #SEEN} blocks of the center. */
    public static void cue(ServerLevel level, Vec3 center, StarGearCuePayload cue) {
        for (ServerPlayer p : level.players()) {
            // Squared distances with strict less-than, so a player exactly 96 blocks away gets no
            // cue.
            if (p.position().distanceToSqr(center) < SEEN * SEEN) {
                Services.NETWORK.sendToPlayer(p, cue);
            }
        }
    }

    public static final class Well {
        private final ServerLevel level;
        private final double radius;
        private final double factor;
        private final int exempt;
        private final Set<Integer> held = new HashSet<>();
        /** projectile id -> its no-gravity flag when caught (release restores it). */
        private final Map<Integer, Boolean> caught = new HashMap<>();
        private boolean closed;

        private Well(ServerLevel level, double radius, double factor, int exempt) {
            this.level = level;
            this.radius = radius;
            this.factor = factor;
            this.exempt = exempt;
        }

        public double radius() {
            return radius;
        }

        public void tick(Vec3 center) {
            if (closed) {
                return;
            }
            // The box is only a coarse prefilter and the sphere tests below decide. The extra
            // block of margin covers entities whose feet sit outside the radius but whose mid-body
            // point is inside.
            AABB box = new AABB(center, center).inflate(radius + 1.0);
            double r2 = radius * radius;

            // ── entities: apply over the radius, release the tick they leave ──────
            Set<Integer> now = new HashSet<>();
            for (LivingEntity le : level.getEntitiesOfClass(
                    LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator() && e.getId() != exempt
                            && e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).distanceToSqr(center) <= r2)) {
                now.add(le.getId());
                slow(le, true);
            }
            // Entities held last tick but missing now get their modifier removed. Ids that no
            // longer resolve to a living entity are dropped without removal.
            for (int id : held) {
                if (!now.contains(id) && level.getEntity(id) instanceof LivingEntity le) {
                    slow(le, false);
                }
            }
            // held always ends up as exactly this tick's set.
            held.clear();
            held.addAll(now);

            // ── projectiles: catch on entry, restore on exit ───────
            for (Projectile pr : level.getEntitiesOfClass(Projectile.class, box)) {
                boolean inside = pr.position().distanceToSqr(center) <= r2;
                Boolean wasNoGravity = caught.get(pr.getId());
                // A null lookup means not yet caught, so a projectile is caught once on entry and
                // not rescaled on later ticks.
                if (inside && wasNoGravity == null) {
                    // Every projectile is caught, including ones fired by the exempt entity.
                    caught.put(pr.getId(), pr.isNoGravity());
                    // With factor 2 the velocity is halved here, and release doubles whatever
                    // velocity it has at that moment.
                    pr.setDeltaMovement(pr.getDeltaMovement().scale(1.0 / factor));
                    pr.setNoGravity(true);
                    pr.needsSync = true;
                }
            }
            // Caught projectiles outside the sphere are released, also those that left the search
            // box this tick; ids that no longer resolve are dropped.
            caught.entrySet().removeIf(en -> {
                if (!(level.getEntity(en.getKey()) instanceof Projectile pr)) return true;
                if (pr.position().distanceToSqr(center) <= r2) return false;
                release(pr, en.getValue());
                return true;
            });
        }

        /** Let everything go (projectiles get their pre-well gravity and speed back). */
        public void close() {
            // Closing twice is a no-op, and tick() does nothing after close.
            if (closed) {
                return;
            }
            closed = true;
            for (int id : held) {
                if (level.getEntity(id) instanceof LivingEntity le) {
                    slow(le, false);
                }
            }
            held.clear();
            caught.forEach((id, noG) -> {
                if (level.getEntity(id) instanceof Projectile pr) {
                    release(pr, noG);
                }
            });
            caught.clear();
        }

        /** Ids of the living entities slowed on the last tick. */
        public Set<Integer> held() {
            // This is the live set, not a copy, and tick() refills it in place.
            return held;
        }

        private void release(Projectile pr, boolean wasNoGravity) {
            pr.setNoGravity(wasNoGravity);
            pr.setDeltaMovement(pr.getDeltaMovement().scale(factor)); // undo the catch scaling
            pr.needsSync = true;
        }

        private void slow(LivingEntity le, boolean on) {
            for (AttributeInstance i : new AttributeInstance[] {
                le.getAttribute(Attributes.MOVEMENT_SPEED), le.getAttribute(Attributes.FLYING_SPEED)
            }) {
                // An entity may lack one of the two attributes, for example flying speed.
                if (i == null) {
                    continue;
                }
                if (on) {
                    // The check keeps a single modifier per attribute while the entity stays
                    // inside over many ticks. With factor 2 the amount is -0.5, and
                    // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount = 0.5, which is
                    // 1/factor.
                    if (!i.hasModifier(SLOW)) {
                        i.addTransientModifier(new AttributeModifier(
                                SLOW, -(1.0 - 1.0 / factor), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                } else {
                    i.removeModifier(SLOW);
                }
            }
        }
    }
}
