/*
 * While the target is alive, each tick the flier looks at it and steers toward its mid-height;
 * within reach on a server level it attacks, then waits 20 ticks before the next hit while still
 * steering.
 */
package me.welbevik.unbound.creature.goal;

import java.util.EnumSet;

import me.welbevik.unbound.creature.Creature;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The airborne hunt: while a flier has a living target it drives its move control toward the
 * target's torso, looks at it, and strikes on contact, with a short cooldown between hits.
 */
public final class SwoopGoal extends Goal {

    private final Creature creature;
    private final double speed;
    private int cooldown;

    public SwoopGoal(final Creature creature, final double speed) {
        this.creature = creature;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = creature.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        final LivingEntity target = creature.getTarget();
        if (target == null) {
            return;
        }
        creature.getLookControl().setLookAt(target, 30, 30);
        creature.getMoveControl().setWantedPosition(
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), speed);
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // Reach grows with both widths: a 0.5-wide creature against a 0.6-wide target gives 0.6 +
        // 0.6 + 0.6 = 1.8 blocks, compared squared against the squared distance.
        final double reach = creature.getBbWidth() * 1.2 + target.getBbWidth() + 0.6;
        if (creature.distanceToSqr(target) <= reach * reach && creature.level() instanceof final ServerLevel level) {
            creature.doHurtTarget(level, target);
            cooldown = 20;
        }
    }
}
