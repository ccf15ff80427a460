package me.welbevik.unbound.mc.client;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Camera accessors, so callers read the camera the same way on every host version.
 */
public final class Cam {
    private Cam() {
    }

    /** Where the camera is. */
    public static Vec3 pos(Camera camera) {
        return camera.position();
    }

    /** The block the camera is in. */
    public static BlockPos blockPos(Camera camera) {
        return camera.blockPosition();
    }

    /** The entity the camera follows. */
    public static Entity entity(Camera camera) {
        return camera.entity();
    }

    /** Yaw, in degrees. */
    public static float yRot(Camera camera) {
        return camera.yRot();
    }

    /** Pitch, in degrees; positive looks down. */
    public static float xRot(Camera camera) {
        return camera.xRot();
    }
}
