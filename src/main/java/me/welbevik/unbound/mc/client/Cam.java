package me.welbevik.unbound.mc.client;

import net.minecraft.client.Camera;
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

    /** Yaw, in degrees. */
    public static float yRot(Camera camera) {
        return camera.yRot();
    }

    /** Pitch, in degrees; positive looks down. */
    public static float xRot(Camera camera) {
        return camera.xRot();
    }
}
