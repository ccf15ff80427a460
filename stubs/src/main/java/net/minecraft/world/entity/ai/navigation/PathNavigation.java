// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: keeps where a mob was told to go; finds no paths.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private @Nullable Vec3 target;
    private double speedModifier;
    private boolean canFloat;
    private @Nullable Path path;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE)));
    }

    /// The search over at most the given nodes (here one per block of follow range); it searches nothing.
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        return new PathFinder();
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        mob.getMoveControl().setWantedPosition(x, y, z, speed);
        return true;
    }

    /// Follows a found path; the stand-in walks nothing but heads for its target.
    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        if (path == null) {
            return false;
        }
        BlockPos end = path.getTarget();
        return moveTo(end.getX() + 0.5, end.getY(), end.getZ() + 0.5, speed);
    }

    public @Nullable Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public void resetMaxVisitedNodesMultiplier() {
        this.maxVisitedNodesMultiplier = 1.0F;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public @Nullable Path createPath(Entity entity, int accuracy) {
        return null;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        this.target = null;
        this.path = null;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
