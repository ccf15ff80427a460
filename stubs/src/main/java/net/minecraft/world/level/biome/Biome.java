// Stand-in for the host type net.minecraft.world.level.biome.Biome (skeleton; members come from the callers).
package net.minecraft.world.level.biome;

public class Biome {
}
