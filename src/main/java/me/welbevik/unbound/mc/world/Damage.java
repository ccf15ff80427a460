package me.welbevik.unbound.mc.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Inflicts damage. Wraps {@link Entity#hurtServer} so damage goes through one entry point.
 */
public final class Damage {
    private Damage() {}

    /**
     * Returns the boolean that Entity.hurtServer reports, so callers can tell whether the damage took
     * effect.
     */
    public static boolean hurt(Entity entity, ServerLevel level, DamageSource source, float amount) {
        return entity.hurtServer(level, source, amount);
    }
}
