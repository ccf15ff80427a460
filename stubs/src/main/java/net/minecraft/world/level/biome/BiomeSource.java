// Stand-in for the host type net.minecraft.world.level.biome.BiomeSource (skeleton; members come from the callers).
package net.minecraft.world.level.biome;

public class BiomeSource {
}
