/*
 * Each member scans every 15 ticks for the same-type creature with the lowest id below its own
 * within 32 blocks and follows it to a fixed offset beside it, so the lowest-id member never
 * follows. Ground members path there by navigation every 10 ticks; fliers steer the move control
 * each tick toward an offset refreshed every 5. Following ends when the leader is lost or beyond
 * 40 blocks, or when the member is busy, has arrived beside a still leader, or stalls over 40
 * ticks, which also drops the leader and delays the next search by 100 ticks.
 */
package me.welbevik.unbound.creature.goal;

import java.util.EnumSet;

import me.welbevik.unbound.creature.Creature;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Members of one kind keep together: periodically each member looks for the lowest nearby id
 * of its own kind (the elder becomes the flock's anchor — stable, so members converge, never
 * chase each other in circles) and paces it, each at its own golden spread position so the
 * flock trails instead of collapsing into a knot.
 *
 * <p>Following is patience-bounded: a member that makes no progress toward the flock for a
 * while drops its leader and waits before searching again instead of grinding against a wall.
 */
public final class FlockGoal extends Goal {

    private static final double REACH = 32;
    private static final double LOST = 40;
    private static final double REJOIN = 6;
    private static final double CLOSE = 3;
    private static final double ARRIVED = 1;
    private static final int SEARCH_EVERY = 15;
    private static final int PATIENCE = 40;
    private static final int REST = 100;
    /**
     * The golden angle, about 2.4 radians; times each member's id it scatters their offsets around
     * the leader.
     */
    private static final double GOLDEN = Math.PI * (3 - Math.sqrt(5));

    private final Creature creature;
    private @Nullable Creature leader;
    private int nextSearch;
    private Vec3 spot = Vec3.ZERO;
    private int nextSpot;
    private int stall;

    public FlockGoal(final Creature creature) {
        this.creature = creature;
        // A random first search tick staggers the scans of members spawned together.
        this.nextSearch = creature.getRandom().nextInt(SEARCH_EVERY);
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (busy()) {
            return false;
        }
        if (creature.tickCount >= nextSearch) {
            // Searches run only from canUse, so the leader is not re-chosen while the goal is
            // running.
            nextSearch = creature.tickCount + SEARCH_EVERY;
            leader = findLeader();
        }
        final Creature elder = leader;
        if (!usable(elder)) {
            return false;
        }
        final double d = creature.distanceTo(elder);
        if (d > LOST) {
            return false;
        }
        // Starts when over 6 blocks from the leader, or when the leader moves faster than 0.03
        // blocks per tick horizontally and the offset spot is over 3 blocks away.
        return d > REJOIN || (moving(elder) && creature.position().distanceTo(spot(elder)) > CLOSE);
    }

    @Override
    public boolean canContinueToUse() {
        final Creature elder = leader;
        return !busy() && usable(elder) && stall <= PATIENCE && !(creature.distanceTo(elder) > LOST)
                && (moving(elder) || !arrived(elder));
    }

    @Override
    public void start() {
        stall = 0;
        nextSpot = 0;
    }

    @Override
    public void stop() {
        if (stall > PATIENCE) {
            leader = null;
            nextSearch = creature.tickCount + REST;
        }
        stall = 0;
        if (!creature.kind().move().airborne()) {
            creature.getNavigation().stop();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        final Creature elder = leader;
        if (elder == null) {
            return;
        }
        final boolean flying = creature.kind().move().airborne();
        if (creature.tickCount >= nextSpot) {
            nextSpot = creature.tickCount + (flying ? 5 : 10);
            spot = spot(elder);
            if (!flying) {
                // Speed scales from 1.0 at 6 blocks to 1.3 at 32, so 19 blocks gives 1.15. If no
                // path to the offset spot is found, the leader itself becomes the path goal.
                final double speed = Mth.clampedMap(creature.distanceTo(elder), REJOIN, REACH, 1.0, 1.3);
                if (!creature.getNavigation().moveTo(spot.x, spot.y, spot.z, speed)) {
                    creature.getNavigation().moveTo(elder, speed);
                }
            }
        }
        final double dist = creature.position().distanceTo(spot);
        if (flying) {
            creature.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z,
                    Mth.clampedMap(dist, 0, 8, 0.25, 1));
        }
        final double moved = flying
                ? creature.getDeltaMovement().lengthSqr()
                : creature.getDeltaMovement().horizontalDistanceSqr();
        // Counts ticks moving under 0.02 blocks per tick while over 2 blocks from the spot; any
        // real motion or arrival resets it.
        stall = moved < 0.0004 && dist > ARRIVED + 1 ? stall + 1 : 0;
    }

    private boolean busy() {
        return creature.getTarget() != null || creature.isLeashed() || creature.burrowed()
                || creature.isPassenger();
    }

    private @Nullable Creature findLeader() {
        Creature best = null;
        for (final Creature other : creature.level().getEntitiesOfClass(
                Creature.class,
                creature.getBoundingBox().inflate(REACH),
                e -> e.getType() == creature.getType()
        )) {
            // Only lower ids qualify, so two members never follow each other. The inflated box is
            // cubic, so the squared-distance check keeps the reach spherical.
            if (other.getId() < creature.getId()
                    && (best == null || other.getId() < best.getId())
                    && usable(other)
                    && creature.distanceToSqr(other) <= REACH * REACH) {
                best = other;
            }
        }
        return best;
    }

    private boolean usable(final @Nullable Creature other) {
        return other != null && other.isAlive() && !other.isInvisible() && other.level() == creature.level();
    }

    private static boolean moving(final Creature other) {
        return other.getDeltaMovement().horizontalDistanceSqr() > 0.0009;
    }

    private boolean arrived(final Creature other) {
        return creature.position().distanceTo(spot) <= ARRIVED || creature.distanceTo(other) <= CLOSE;
    }

    private Vec3 spot(final Creature other) {
        final double a = creature.getId() * GOLDEN;
        final double r = 1.5 + (other.getBbWidth() + creature.getBbWidth()) * 0.75;
        // Fliers get a vertical offset of -0.75, 0 or +0.75 from the id modulo 3. With widths of
        // 0.6 each, r is 2.4 blocks.
        final double y = creature.kind().move().airborne() ? (Math.floorMod(creature.getId(), 3) - 1) * 0.75 : 0;
        final Vec3 pick = new Vec3(other.getX() + Math.cos(a) * r, other.getY() + y, other.getZ() + Math.sin(a) * r);
        final AABB box = creature.getDimensions(creature.getPose()).makeBoundingBox(pick);
        // If the creature's box would collide at the offset spot, the leader's own position is
        // used instead.
        return creature.level().noCollision(creature, box) ? pick : other.position();
    }
}
