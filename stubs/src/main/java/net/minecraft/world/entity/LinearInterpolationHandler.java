// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler: the default smoothing, which the stand-in never drives.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;
    private final int steps;

    private LinearInterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public static LinearInterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }

    @Override
    public @Nullable PositionAndRotation target() {
        return null;
    }

    @Override
    public boolean interpolateTo(@Nullable PositionPath path, float first, float second, boolean flag) {
        return false;
    }

    @Override
    public void interpolate() {
    }

    @Override
    public void applyPredictedMovement(Vec3 movement) {
        entity.setPos(entity.position().add(movement));
    }

    @Override
    public boolean hasActiveInterpolation() {
        return false;
    }

    @Override
    public void cancel() {
    }
}
