// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: the biomes a generator can place, here one biome everywhere.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private final List<Holder<Biome>> biomes;

    public BiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return new LinkedHashSet<>(biomes);
    }

    /**
     * This stub ignores the coordinates and the sampler and gives the first biome, or null if
     * there is none; Minecraft's sources choose by position.
     */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.isEmpty() ? null : biomes.getFirst();
    }

    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return (x, y, z) -> getNoiseBiome(x, y, z, randomState.sampler());
    }
}
