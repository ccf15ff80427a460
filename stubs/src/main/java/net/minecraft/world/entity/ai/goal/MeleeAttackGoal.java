// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: chase and hit the target.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int cooldown;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only needs a live target; Minecraft also wants a path to it or the target already in
        // reach.
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        mob.setAggressive(true);
        cooldown = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /// Hits the target once it is in reach, then waits a second before the next hit.
    @Override
    public void tick() {
        // Never looks at or re-paths toward the target, unlike Minecraft's tick.
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        cooldown = Math.max(cooldown - 1, 0);
        if (cooldown == 0 && mob.isWithinMeleeAttackRange(target) && mob.level() instanceof ServerLevel level) {
            cooldown = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }
}
