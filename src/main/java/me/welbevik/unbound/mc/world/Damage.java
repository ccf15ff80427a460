package me.welbevik.unbound.mc.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Inflicts damage. Wraps {@link Entity#hurt} so damage goes through one entry point.
 */
public final class Damage {
    private Damage() {}

    /**
     * Returns the boolean that Entity.hurt reports, so callers can tell whether the damage took
     * effect.
     */
    public static boolean hurt(Entity entity, ServerLevel level, DamageSource source, float amount) {
        return entity.hurt(source, amount);
    }
}
