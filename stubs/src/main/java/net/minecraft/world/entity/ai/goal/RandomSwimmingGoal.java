// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomSwimmingGoal: wander in water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speedModifier, int interval) {
        super(mob, speedModifier, interval);
    }

    /// A block of water up to ten blocks each way and seven up or down; null when ten tries find none.
    @Override
    protected @Nullable Vec3 getPosition() {
        RandomSource random = mob.getRandom();
        for (int i = 0; i < 10; i++) {
            BlockPos at = mob.blockPosition().offset(random.nextInt(21) - 10, random.nextInt(15) - 7, random.nextInt(21) - 10);
            if (mob.level().getFluidState(at).is(FluidTags.WATER)) return Vec3.atBottomCenterOf(at);
        }
        return null;
    }
}
