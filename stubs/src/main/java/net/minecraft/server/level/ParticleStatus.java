// Stand-in for the host type net.minecraft.server.level.ParticleStatus (skeleton; members come from the callers).
package net.minecraft.server.level;

public class ParticleStatus {
}
