// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: wander on land, out of water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    /// A stroll's spot that is out of water (any, while the mob is in water).
    @Override
    protected @Nullable Vec3 getPosition() {
        Vec3 spot = super.getPosition();
        return spot == null || mob.isInWater() || mob.level().getFluidState(BlockPos.containing(spot)).isEmpty() ? spot : null;
    }
}
