// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: target whoever hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Arrays;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final PathfinderMob mob;
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert = new Class<?>[0];
    private boolean alertSameType;
    private int hurtAt = -1;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        this.mob = mob;
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /**
     * Only records the setting; nothing here alerts other mobs, unlike Minecraft, where start
     * rallies nearby mobs of the same class against the attacker.
     */
    public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    /// A new hurt from a living attacker the mob may attack, and not of an ignored class.
    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        return attacker != null && mob.getLastHurtByMobTimestamp() != hurtAt && attacker.isAlive()
                && mob.canAttack(attacker) && Arrays.stream(toIgnoreDamage).noneMatch(type -> type.isInstance(attacker));
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        return current != null && current.isAlive() && mob.canAttack(current) && mob.distanceToSqr(current) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        hurtAt = mob.getLastHurtByMobTimestamp();
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }
}
