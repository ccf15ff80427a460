// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: particles to show at a place.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
                                              double x, double y, double z, float xDist, float yDist, float zDist,
                                              float xMaxSpeed, float yMaxSpeed, float zMaxSpeed, int count,
                                              RandomizationType randomizationType) implements Packet<ClientGamePacketListener> {
    /** One speed for all three axes, spread the plain way. */
    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
                                           double x, double y, double z, float xDist, float yDist, float zDist,
                                           float maxSpeed, int count) {
        this(particle, overrideLimiter, alwaysShow, x, y, z, xDist, yDist, zDist, maxSpeed, maxSpeed, maxSpeed, count,
                RandomizationType.LEGACY);
    }

    public enum RandomizationType {
        LEGACY,
        SPHERE,
        CUBE
    }
}
