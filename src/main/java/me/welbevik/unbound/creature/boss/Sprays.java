/*
 * Helpers that send boss particles to players within REACH blocks: fling sends one moving particle
 * but skips players whose eyes lie near its path, and burst hands a batch to ParticleBatch.
 */
package me.welbevik.unbound.creature.boss;

import java.util.List;

import me.welbevik.unbound.network.ParticleBatch;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class Sprays {

    static final double REACH = 64.0;
    static final double CLEAR = 1.3;

    private static final double BURST_CLEAR = 2.0;

    private Sprays() {
    }

    static void fling(ServerLevel level, BossParticle mote, Vec3 from, Vec3 toward) {
        fling(level, mote, from, toward, CLEAR);
    }

    /** Sends a moving particle to nearby players, skipping those whose eyes lie within clear of its path. */
    static void fling(ServerLevel level, BossParticle mote, Vec3 from, Vec3 toward, double clear) {
        BossParticle.Kind kind = mote.kind();
        // Capped at 0.99 so the divisor below stays positive. With friction 0.9 and a 20-tick
        // lifetime, the particle travels (1 - 0.9^20) / 0.1, about 8.8 times toward.
        double friction = Math.clamp(kind.friction(), 0.0, 0.99);
        // Where the particle comes to rest, given its friction and lifetime.
        Vec3 landing = from.add(toward.scale(
                (1 - Math.pow(friction, kind.lifetime())) / (1 - friction)));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(from) > REACH * REACH) continue;
            if (passes(player.getEyePosition(), from, landing, clear)) continue;
            // With a count of zero, toward becomes the particle's velocity rather than a spread.
            level.sendParticles(player, mote, true, false, from.x, from.y, from.z,
                    0, toward.x, toward.y, toward.z, 1.0);
        }
    }

    /** Sends a batched burst to nearby players, with no path check. */
    static void burst(ServerLevel level, BossParticle mote, double x, double y, double z,
                      int count, double dx, double dy, double dz, double jitter) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                ParticleBatch.burst(player, mote, x, y, z, count, dx, dy, dz, jitter, BURST_CLEAR);
            }
        }
    }

    /**
     * Projects the eye onto the segment from from to landing, clamped to its ends, and reports
     * whether that nearest point is closer than clear. A segment shorter than 0.001 is treated as
     * the single point from.
     */
    private static boolean passes(Vec3 head, Vec3 from, Vec3 landing, double clear) {
        Vec3 line = landing.subtract(from);
        double length = line.lengthSqr();
        double ran = length < 1.0e-6 ? 0 : Math.clamp(head.subtract(from).dot(line) / length, 0, 1);
        return from.add(line.scale(ran)).distanceToSqr(head) < clear * clear;
    }
}
