package me.welbevik.unbound.mc.render.geo;

import org.jspecify.annotations.Nullable;

/**
 * What a geo renderer's hooks, layers and model read for one draw, filled once per render so they
 * need not take the animatable itself. One frame is reused by its renderer, so reset() runs before
 * every fill.
 */
public final class GeoFrame {

    /**
     * Opaque white, the tint that leaves the texture as it is.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The frame being drawn, null outside a draw.
     */
    private static @Nullable GeoFrame bound;

    /**
     * The position, interpolated to the frame's partial tick.
     */
    public double x;
    public double y;
    public double z;
    public int light;
    public double distanceSq;
    public float shadow;
    /**
     * Ticks lived plus the partial tick.
     */
    public float age;
    public float height;
    public boolean living;
    /**
     * Head yaw relative to the body, in degrees.
     */
    public float headYaw;
    public float headPitch;
    /**
     * Packed ARGB colour the model is drawn with.
     */
    public int tint = WHITE;
    /**
     * Offset the model and its layers are drawn at.
     */
    public float dx;
    public float dy;
    public float dz;

    /**
     * Puts every value back to its start, so nothing of the previous draw carries over.
     */
    public void reset() {
        x = 0;
        y = 0;
        z = 0;
        light = 0;
        distanceSq = 0;
        shadow = 0f;
        age = 0f;
        height = 0f;
        living = false;
        headYaw = 0f;
        headPitch = 0f;
        tint = WHITE;
        dx = 0f;
        dy = 0f;
        dz = 0f;
    }

    /**
     * Binds this frame and returns the one bound before, for leave(). Draws nest, for example a geo
     * item drawn inside a geo entity's draw, so the outer frame must come back afterwards.
     */
    public @Nullable GeoFrame enter() {
        GeoFrame before = bound;
        bound = this;
        return before;
    }

    /**
     * Binds again the frame that enter() returned.
     */
    public static void leave(@Nullable GeoFrame before) {
        bound = before;
    }
}
