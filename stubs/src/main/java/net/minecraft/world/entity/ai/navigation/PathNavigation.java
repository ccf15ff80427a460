// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: takes a mob straight to where it was told to go (no search around obstacles).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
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
        this.path = straight(BlockPos.containing(x, y, z));
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    /// Follows a path to its end.
    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            return false;
        }
        BlockPos end = path.getTarget();
        moveTo(end.getX() + 0.5, end.getY(), end.getZ() + 0.5, speed);
        this.path = path;
        return true;
    }

    /// Leads the mob along its path: each tick the move control is sent on to the path's end, until the mob stands
    /// within half a block of it.
    public void tick() {
        if (target == null) {
            return;
        }
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(target.y - mob.getY()) < 1.0) {
            stop();
        } else {
            mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
        }
    }

    /// The straight path from the mob's block to `end`: its two ends, the last on the target.
    private Path straight(BlockPos end) {
        BlockPos start = mob.blockPosition();
        return new Path(List.of(new Node(start.getX(), start.getY(), start.getZ()), new Node(end.getX(), end.getY(), end.getZ())), end, true);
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

    /// A path straight to the entity's block, whatever lies between.
    public @Nullable Path createPath(Entity entity, int accuracy) {
        return straight(entity.blockPosition());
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
