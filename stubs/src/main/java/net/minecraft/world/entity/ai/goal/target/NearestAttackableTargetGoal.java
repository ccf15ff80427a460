// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: target the nearest entity of a class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import org.jspecify.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final boolean mustSee;
    private final boolean mustReach;
    private final @Nullable Selector selector;
    private @Nullable LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, @Nullable Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /// The nearest living entity of the class within the mob's follow range that it may attack, sees when it
    /// must, and the selector accepts.
    @Override
    public boolean canUse() {
        // Searches on every call, ignoring randomInterval and mustReach, while Minecraft searches
        // only about one call in randomInterval and, with mustReach, wants a path to the target.
        target = null;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        double best = range * range;
        for (T candidate : level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range))) {
            double distance = mob.distanceToSqr(candidate);
            if (candidate != mob && candidate.isAlive() && distance <= best && mob.canAttack(candidate)
                    && (!mustSee || mob.hasLineOfSight(candidate)) && (selector == null || selector.test(candidate, level))) {
                best = distance;
                target = candidate;
            }
        }
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        return current != null && current.isAlive() && mob.canAttack(current) && mob.distanceToSqr(current) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
