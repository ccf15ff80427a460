// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: answers the biome at quart coordinates.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
