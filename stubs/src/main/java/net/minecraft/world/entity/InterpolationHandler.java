// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler: client-side smoothing toward synced positions.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public interface InterpolationHandler {
    @Nullable PositionAndRotation target();

    boolean interpolateTo(@Nullable PositionPath path, float first, float second, boolean flag);

    void interpolate();

    void applyPredictedMovement(Vec3 movement);

    boolean hasActiveInterpolation();

    void cancel();
}
