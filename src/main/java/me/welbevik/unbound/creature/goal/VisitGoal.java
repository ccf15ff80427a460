package me.welbevik.unbound.creature.goal;

import java.util.EnumSet;

import me.welbevik.unbound.creature.Creature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Now and then a submerged creature that finds a player nearby swims to a point in the deep
 * water beneath them, then carries on past it in the same direction before giving up the
 * visit and resting for a long while.
 */
public final class VisitGoal extends Goal {

    private static final double REACH = 56;
    private static final int UNDER = 9;

    private final Creature creature;
    private @Nullable Vec3 pass;
    private @Nullable Vec3 beyond;
    private int rest;
    private int left;

    public VisitGoal(final Creature creature) {
        this.creature = creature;
        this.rest = 200 + creature.getRandom().nextInt(400);
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Rest counts down once per canUse call, not per game tick.
        if (rest > 0) {
            rest--;
            return false;
        }
        // After resting, a failed check is retried every 40 calls.
        rest = 40;
        final Player player = creature.level().getNearestPlayer(creature, REACH);
        if (player == null || player.isSpectator()) {
            return false;
        }
        final Vec3 deep = under(creature.level(), player);
        if (deep == null) {
            return false;
        }
        final Vec3 there = deep.subtract(creature.position());
        final Vec3 out = new Vec3(there.x, 0, there.z);
        pass = deep;
        // Carries on 18 blocks past the point along the horizontal approach; within 1 block
        // horizontally there is no direction, so the visit ends at the point.
        beyond = out.lengthSqr() < 1 ? deep : deep.add(out.normalize().scale(18));
        // Hard cap of 600 ticks on the whole visit.
        left = 600;
        return true;
    }

    /**
     * Scans downward from a few blocks below the player for the first spot with water
     * three blocks above and below it — the place for the creature to pass under them.
     */
    private static @Nullable Vec3 under(final Level level, final Player player) {
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                player.getBlockX(), player.getBlockY() - UNDER, player.getBlockZ());
        for (int attempt = 0; attempt < 40; attempt++) {
            if (level.getFluidState(at).is(FluidTags.WATER)
                    && level.getFluidState(at.above(3)).is(FluidTags.WATER)
                    && level.getFluidState(at.below(3)).is(FluidTags.WATER)) {
                return Vec3.atCenterOf(at);
            }
            at.move(0, -1, 0);
        }
        return null;
    }

    @Override
    public void start() {
        step();
    }

    private void step() {
        if (pass == null) {
            return;
        }
        // move in legs of at most 12 blocks toward the current point
        final Vec3 there = pass.subtract(creature.position());
        final double dist = there.length();
        final Vec3 next = dist <= 12 ? pass : creature.position().add(there.scale(12 / dist));
        creature.getNavigation().moveTo(next.x, next.y, next.z, 1);
    }

    @Override
    public boolean canContinueToUse() {
        return pass != null && left > 0;
    }

    @Override
    public void tick() {
        left--;
        final Vec3 there = pass;
        if (there == null) {
            return;
        }
        final double dx = creature.getX() - there.x;
        final double dz = creature.getZ() - there.z;
        // Horizontal distance under 4 blocks counts as reached; height is ignored.
        if (dx * dx + dz * dz < 16) {
            // reached the point: go on past if that was the one under the player, else finish
            if (beyond != null && there != beyond) {
                pass = beyond;
                step();
            } else {
                pass = null;
            }
        } else if (left % 20 == 0 || creature.getNavigation().isDone()) {
            step();
        }
    }

    @Override
    public void stop() {
        pass = null;
        beyond = null;
        // Any stop, finished or timed out, rests 1200 to 2399 calls.
        rest = 1200 + creature.getRandom().nextInt(1200);
        creature.getNavigation().stop();
    }
}
