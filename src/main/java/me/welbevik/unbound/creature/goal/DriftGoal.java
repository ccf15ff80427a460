/*
 * Picks a random open-air point 6 to 14 blocks away and hands it to the move control, then
 * re-sends it every tick with speed eased near the goal. The flight ends within about 1.2 blocks
 * of the point, after 160 ticks, after over 30 ticks without getting closer, or once a target
 * appears. The first start records home, and later picks steer back once the creature is over 16
 * blocks from it horizontally.
 */
package me.welbevik.unbound.creature.goal;

import java.util.EnumSet;

import me.welbevik.unbound.creature.Creature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Airborne wander: short flights to open-air spots a little above the surface, given up when
 * progress stalls or time runs out. The height band is set by the ceiling, and a creature
 * that has strayed too far from where it started turns back toward it.
 */
public final class DriftGoal extends Goal {

    private static final int PATIENCE = 160;
    private static final double HOME_RANGE = 16;

    private final Creature creature;
    private final int ceiling;
    private final double speed;
    /**
     * Set on the first start only and never moved, so home is wherever the first flight began.
     */
    private @Nullable Vec3 home;
    private Vec3 target;
    private int ticks;
    /**
     * Best squared distance this flight; stall counts ticks since it last improved by more than
     * 0.01.
     */
    private double closest;
    private int stall;

    public DriftGoal(final Creature creature, final int ceiling, final double speed) {
        this.creature = creature;
        this.ceiling = ceiling;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Starts only while the move control has no pending destination, and then about once per
        // reducedTickDelay(20) polls.
        return creature.getTarget() == null && !creature.getMoveControl().hasWanted()
                && creature.getRandom().nextInt(reducedTickDelay(20)) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return creature.getTarget() == null && target != null && ticks <= PATIENCE
                && stall <= 30 && creature.distanceToSqr(target) > 1.5;
    }

    @Override
    public void start() {
        if (home == null) {
            home = creature.position();
        }
        target = pick();
        ticks = 0;
        stall = 0;
        closest = Double.MAX_VALUE;
        if (target != null) {
            creature.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
        }
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        ticks++;
        final double d = creature.distanceToSqr(target);
        if (d < closest - 0.01) {
            closest = d;
            stall = 0;
        } else {
            stall++;
        }
        // Distance 0 maps to 0.3 times speed and 6 or more blocks to full speed, so at 3 blocks it
        // flies at 0.65 times speed.
        final double eased = speed * Mth.clampedMap(Math.sqrt(d), 0, 6, 0.3, 1);
        creature.getMoveControl().setWantedPosition(target.x, target.y, target.z, eased);
    }

    @Override
    public void stop() {
        target = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private @Nullable Vec3 pick() {
        final RandomSource rng = creature.getRandom();
        double heading = Math.toRadians(creature.getYRot());
        final Vec3 home = this.home;
        // Past 16 blocks from home the heading becomes the bearing to home, matching the
        // minus-sine, plus-cosine offsets below.
        if (home != null && creature.position().subtract(home).horizontalDistance() > HOME_RANGE) {
            heading = Math.atan2(creature.getX() - home.x, home.z - creature.getZ());
        }
        // Five tries within 72 degrees either side of the heading, then three in any direction;
        // the first six must land within 20 blocks of home. If none is open air, null ends the
        // goal at once.
        for (int attempt = 0; attempt < 8; attempt++) {
            final double h = heading + (attempt < 5
                    ? (rng.nextDouble() - 0.5) * Math.PI * 0.8
                    : rng.nextDouble() * Math.PI * 2);
            final double dist = 6 + rng.nextDouble() * 8;
            final double x = creature.getX() - Math.sin(h) * dist;
            final double z = creature.getZ() + Math.cos(h) * dist;
            if (home != null && attempt < 6 && Math.hypot(x - home.x, z - home.z) > HOME_RANGE + 4) {
                continue;
            }
            int surface = creature.level()
                    .getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            // A surface far above the creature or at the world minimum is replaced by a floor 3
            // blocks below it. With surface 64 and ceiling 4, y falls between 65.5 and 69.5.
            if (surface > creature.getY() + ceiling + 8 || surface <= creature.level().getMinY()) {
                surface = (int) creature.getY() - 3;
            }
            final double y = surface + 1.5 + rng.nextDouble() * ceiling;
            final BlockPos feet = BlockPos.containing(x, y, z);
            if (creature.level().getBlockState(feet).isAir() && creature.level().getBlockState(feet.above()).isAir()) {
                return new Vec3(x, y, z);
            }
        }
        return null;
    }
}
