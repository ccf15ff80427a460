package me.welbevik.unbound.creature.boss;

import me.welbevik.unbound.world.Gravity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Scales upward motion by the world's gravity factor, so low gravity damps rising speed.
 */
public final class Lift {

    /** Lowest gravity factor used in the scaling. */
    private static final float LEAST = 0.05F;

    private Lift() {}

    /** Applies {@link #up} to the entity's vertical velocity when it is moving upward. */
    public static void settle(Entity entity) {
        Vec3 v = entity.getDeltaMovement();
        if (v.y <= 0.0) return;

        double sunk = up(entity, v.y);
        // Only writes back when the value changed.
        if (sunk != v.y) entity.setDeltaMovement(v.x, sunk, v.z);
    }

    /** Upward speed scaled by the square root of the gravity factor when it is below one. */
    public static double up(Entity entity, double vel) {
        float weight = Gravity.factor(entity);
        // E.g. factor 0.25 halves upward speed; factors under 0.05 are clamped, keeping at least
        // about 22% of it.
        return weight < 1.0F ? vel * Math.sqrt(Math.max(LEAST, weight)) : vel;
    }
}
