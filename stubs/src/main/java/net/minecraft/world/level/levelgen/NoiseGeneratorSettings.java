// Stand-in for the host type net.minecraft.world.level.levelgen.NoiseGeneratorSettings (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen;

public class NoiseGeneratorSettings {
}
