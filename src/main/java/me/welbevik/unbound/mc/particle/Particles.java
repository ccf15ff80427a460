/*
 * Static helpers for particles with no state of their own. The server-side send overloads hand the
 * effect to ServerLevel.sendParticles, add picks between the two client-side Level calls, and
 * packet builds the particle packet without sending it.
 */
package me.welbevik.unbound.mc.particle;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class Particles {

    /**
     * An RGB colour is encoded with the plain integer codec, so no range check happens here.
     */
    public static final Codec<Integer> RGB = Codec.INT;

    private Particles() {
    }

    /**
     * Calls sendParticles once for each player in the level and counts the calls that returned
     * true, so a level with no players gives 0.
     */
    public static <T extends ParticleOptions> int send(ServerLevel level, T type, boolean longDistance, boolean force, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int viewers = 0;
        for (ServerPlayer player : level.players()) {
            if (level.sendParticles(player, type, longDistance, force, x, y, z, count, xDist, yDist, zDist, speed)) {
                viewers++;
            }
        }

        return viewers;
    }

    public static <T extends ParticleOptions> boolean send(ServerLevel level, ServerPlayer player, T type, boolean longDistance, boolean force, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        // The single-player form passes the level's own true or false result straight back.
        return level.sendParticles(player, type, longDistance, force, x, y, z, count, xDist, yDist, zDist, speed);
    }

    public static void add(Level level, ParticleOptions type, boolean visible, boolean always, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // The always flag decides which Level method runs; both calls receive visible and the
        // speeds unchanged.
        if (always) {
            level.addAlwaysVisibleParticle(type, visible, x, y, z, xSpeed, ySpeed, zSpeed);
        } else {
            level.addParticle(type, visible, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }

    /**
     * Only builds the packet; one maxSpeed covers every axis, as the packet constructor takes it.
     */
    public static ClientboundLevelParticlesPacket packet(ParticleOptions type, boolean longDistance, boolean force, double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count) {
        return new ClientboundLevelParticlesPacket(type, longDistance, force, x, y, z, xDist, yDist, zDist, maxSpeed, count);
    }
}
