/*
 * Spawns particles for the world events running in a level, scattered around a centre position.
 * tick first advances other client particle fields, then rolls each particle effect of every event
 * with positive strength against its chance scaled by strength and particle quality; emit picks a
 * spot, drops it unless it is air and Pelting counts it open, and adds one slowly drifting
 * particle.
 */
package me.welbevik.unbound.client.event;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.weather.RiftsFx;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Particles of the running events, spawned around the given position.
 */
public final class EventParticles {

    /**
     * Half-width of the spawn square: nextInt(32) - 16 gives -16..15, plus a fraction, so x and z
     * fall within 16 blocks of the centre.
     */
    private static final int REACH = 16;

    private EventParticles() {
    }

    public static void tick(ClientLevel level, int cx, int cy, int cz) {
        /* Other client-side particle fields ride the same tick. */
        RiftsFx.tick(level);
        RockClient.tick(level);
        IceMoonsClient.tick(level);

        long now = level.getGameTime();
        RandomSource random = level.getRandom();

        for (Events.Active active : Events.active(level)) {
            float strength = active.strength(now);
            if (strength <= 0) continue;

            for (var effect : active.event().effects()) {
                if (!(effect instanceof WorldEvent.Particles particles)) continue;
                // At most one particle per effect per tick. Example: chance 0.5, strength 0.5,
                // quality factor 1 gives a 25% roll.
                if (random.nextFloat() < particles.chance() * strength * Quality.particles()) {
                    emit(level, random, particles, cx, cy, cz);
                }
            }
        }
    }

    private static void emit(
            ClientLevel level,
            RandomSource random,
            WorldEvent.Particles particles,
            int cx,
            int cy,
            int cz
    ) {
        double x = cx + random.nextInt(REACH * 2) - REACH + random.nextDouble();
        double z = cz + random.nextInt(REACH * 2) - REACH + random.nextDouble();

        // Falling particles start 6 to under 20 blocks above cy; the others start from 4 below to
        // under 10 above.
        double y = particles.falling()
                ? cy + 6 + random.nextInt(14) + random.nextDouble()
                : cy - 4 + random.nextInt(14) + random.nextDouble();

        BlockPos pos = BlockPos.containing(x, y, z);

        if (!level.getBlockState(pos).isAir()) return;
        /* Only where Pelting counts the spot as open. */
        if (!Pelting.open(level, pos)) return;

        // Falling particles sink at 0.25 to 0.40 per tick; the others drift at most 0.01 either
        // way.
        double vy = particles.falling() ? -0.25 - random.nextDouble() * 0.15 : (random.nextDouble() - 0.5) * 0.02;

        level.addParticle(
                particles.particle(),
                x,
                y,
                z,
                (random.nextDouble() - 0.5) * 0.02,
                vy,
                (random.nextDouble() - 0.5) * 0.02
        );
    }
}
