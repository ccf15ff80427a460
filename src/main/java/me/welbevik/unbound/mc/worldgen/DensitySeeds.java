package me.welbevik.unbound.mc.worldgen;

import net.minecraft.resources.Identifier;

/**
 * The seeds a {@link CustomDensity} compiles against.
 */
public interface DensitySeeds {
    /**
     * The seed for the noise with this id.
     */
    long seed(Identifier id);

    /**
     * The seed the end islands density is built from, derived from the world seed.
     */
    long endIslands();
}
