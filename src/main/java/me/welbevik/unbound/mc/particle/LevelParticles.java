package me.welbevik.unbound.mc.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.jspecify.annotations.Nullable;

/**
 * What the level sends to a player as particles: the {@link #packet} for the sending side, {@link #particleOf} for reading and {@link #from} for sensing.
 */
public record LevelParticles(
        ParticleOptions particle,
        boolean overrideLimiter, boolean alwaysShow,
        double x, double y, double z,
        float xDist, float yDist, float zDist,
        float xMaxSpeed, float yMaxSpeed, float zMaxSpeed,
        int count, int randomization
) {

    /**
     * Kept at 1; nothing shown here reads it.
     */
    public static final int WAYS = 1;

    /**
     * The one max speed is used for all three axes, and randomization is 0.
     */
    public static LevelParticles of(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count) {
        return new LevelParticles(particle, overrideLimiter, alwaysShow, x, y, z, xDist, yDist, zDist, maxSpeed, maxSpeed, maxSpeed, count, 0);
    }

    /**
     * The packet's alwaysShow is not read: it is always false here, and the one max speed is
     * copied to all three axes.
     */
    public static LevelParticles of(ClientboundLevelParticlesPacket packet) {
        return new LevelParticles(packet.getParticle(), packet.isOverrideLimiter(), false, packet.getX(), packet.getY(), packet.getZ(), packet.getXDist(), packet.getYDist(), packet.getZDist(), packet.getMaxSpeed(), packet.getMaxSpeed(), packet.getMaxSpeed(), packet.getCount(), 0);
    }

    public static ParticleOptions particleOf(ClientboundLevelParticlesPacket packet) {
        return packet.getParticle();
    }

    /**
     * Null for any packet other than a level particles packet.
     */
    public static @Nullable LevelParticles from(Packet<?> packet) {
        return packet instanceof ClientboundLevelParticlesPacket particles ? of(particles) : null;
    }

    /**
     * Only the x max speed goes into the packet; the y and z speeds and randomization
     * are not sent.
     */
    public ClientboundLevelParticlesPacket packet() {
        return new ClientboundLevelParticlesPacket(particle, overrideLimiter, alwaysShow, x, y, z, xDist, yDist, zDist, xMaxSpeed, count);
    }
}
