// Stand-in for Minecraft's net.minecraft.server.level.ParticleStatus: the particle amount setting.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
