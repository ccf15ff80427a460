// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal: now and then walks the mob to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval;
    private @Nullable Vec3 wanted;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 120);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /// One chance in the interval, when there is a spot to go to.
    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(interval) != 0) return false;
        wanted = getPosition();
        return wanted != null;
    }

    /// Until the navigation has brought the mob there.
    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    /// The ground of a random column up to ten blocks each way, at the mob's height or down to seven below it (the
    /// stand-in's mobs step up nothing), where its body fits, inside its home if it has one; null when ten columns
    /// give none.
    protected @Nullable Vec3 getPosition() {
        RandomSource random = mob.getRandom();
        for (int i = 0; i < 10; i++) {
            BlockPos at = mob.blockPosition().offset(random.nextInt(21) - 10, 0, random.nextInt(21) - 10);
            for (int down = 0; down <= 7 && fits(at); down++, at = at.below()) {
                if (mob.level().getBlockState(at.below()).blocksMotion() && mob.isWithinHome(at)) return Vec3.atBottomCenterOf(at);
            }
        }
        return null;
    }

    /// The mob's body standing at the block meets nothing solid.
    private boolean fits(BlockPos at) {
        return mob.level().noCollision(mob, mob.getBoundingBox().move(Vec3.atBottomCenterOf(at).subtract(mob.position())));
    }
}
