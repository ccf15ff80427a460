// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedAttackGoal: shoot at the target every interval within the radius.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    private final RangedAttackMob mob;
    private final double speedModifier;
    private final int attackInterval;
    private final float attackRadius;
    private int cooldown;

    public RangedAttackGoal(RangedAttackMob mob, double speedModifier, int attackInterval, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackInterval = attackInterval;
        this.attackRadius = attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = ((Mob) mob).getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void start() {
        cooldown = attackInterval;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /// Shoots once the interval has passed and the target is within the radius, harder the farther it is.
    @Override
    public void tick() {
        // Never walks toward or looks at the target and needs no line of sight to shoot, unlike
        // Minecraft's tick.
        LivingEntity target = ((Mob) mob).getTarget();
        if (target == null) return;
        double distance = ((Mob) mob).distanceTo(target);
        cooldown = Math.max(cooldown - 1, 0);
        if (cooldown == 0 && distance <= attackRadius) {
            cooldown = attackInterval;
            mob.performRangedAttack(target, Mth.clamp((float) distance / attackRadius, 0.1F, 1.0F));
        }
    }
}
