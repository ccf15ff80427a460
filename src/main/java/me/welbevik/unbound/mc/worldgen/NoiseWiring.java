package me.welbevik.unbound.mc.worldgen;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Wires a density function against a world's random state.
 */
public interface NoiseWiring {
    DensityFunction unbound$wire(DensityFunction field);

    /** Strip holders and markers from every node of {@code field}, mapping each distinct node
     *  once by identity.
     */
    static DensityFunction unwrap(DensityFunction field) {
        // The identity cache maps a node reached along several paths to one result, which keeps
        // shared nodes shared.
        IdentityHashMap<DensityFunction, DensityFunction> cache = new IdentityHashMap<>();
        return field.mapAll(node -> cache.computeIfAbsent(node, n -> {
            if (n instanceof DensityFunctions.HolderHolder holder) {
                // A holder yields the function it is bound to, and a marker yields the function it
                // wraps.
                return holder.function().value();
            }
            if (n instanceof DensityFunctions.MarkerOrMarked marker) {
                return marker.wrapped();
            }
            return n;
        }));
    }
}
