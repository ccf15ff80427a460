// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: swim up in water (no AI in the stand-in).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return mob.isInWater() || mob.isInLava();
    }
}
