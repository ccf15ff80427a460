/*
 * Makes fifteen custom density-function types known by adding each type's codec to a Registrar
 * bound to Registries.DENSITY_FUNCTION_TYPE. The static block runs when the class loads and fills
 * TYPES under names such as "craters" or "geode". World generation data can then pick a type by
 * that name and decode it with the matching codec.
 */
package me.welbevik.unbound.registry;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.worldgen.AsteroidsFunction;
import me.welbevik.unbound.worldgen.CellsFunction;
import me.welbevik.unbound.worldgen.CratersFunction;
import me.welbevik.unbound.worldgen.DeepFunction;
import me.welbevik.unbound.worldgen.DriftFunction;
import me.welbevik.unbound.worldgen.FacetsFunction;
import me.welbevik.unbound.worldgen.GeodeFunction;
import me.welbevik.unbound.worldgen.HoneycombFunction;
import me.welbevik.unbound.worldgen.IrisFunction;
import me.welbevik.unbound.worldgen.LineaeFunction;
import me.welbevik.unbound.worldgen.RaysFunction;
import me.welbevik.unbound.worldgen.RibsFunction;
import me.welbevik.unbound.worldgen.StellarFunction;
import me.welbevik.unbound.worldgen.WandererRegionFunction;
import me.welbevik.unbound.worldgen.WeaveFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Custom density-function types. */
public final class ModDensityFunctions {
    /**
     * Every density-function codec goes through this one registrar. It is public so other code can
     * reach the registered entries.
     */
    public static final Registrar<MapCodec<? extends DensityFunction>> TYPES =
        new Registrar<>(Registries.DENSITY_FUNCTION_TYPE);

    static {
        // The lambda ignores its key and returns the CODEC constant, so each registration hands
        // back the same shared codec instance.
        TYPES.register("craters", key -> CratersFunction.CODEC);
        TYPES.register("facets", key -> FacetsFunction.CODEC);
        TYPES.register("honeycomb", key -> HoneycombFunction.CODEC);
        TYPES.register("iris", key -> IrisFunction.CODEC);
        TYPES.register("ribs", key -> RibsFunction.CODEC);
        TYPES.register("drift", key -> DriftFunction.CODEC);
        TYPES.register("asteroids", key -> AsteroidsFunction.CODEC);
        TYPES.register("lineae", key -> LineaeFunction.CODEC);
        TYPES.register("cells", key -> CellsFunction.CODEC);
        TYPES.register("wanderer_region", key -> WandererRegionFunction.CODEC);
        TYPES.register("rays", key -> RaysFunction.CODEC);
        TYPES.register("stellar", key -> StellarFunction.CODEC);
        TYPES.register("weave", key -> WeaveFunction.CODEC);
        TYPES.register("deep", key -> DeepFunction.CODEC);
        TYPES.register("geode", key -> GeodeFunction.CODEC);
    }

    /**
     * A private constructor keeps the class from being instantiated, since it only exists for its
     * static registrations.
     */
    private ModDensityFunctions() {}
}
