/*
 * Registers the twin codecs by name into the density, feature and placement type registries. Each
 * group goes in at most once for the life of the class, even if called repeatedly or from several
 * threads.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import java.util.concurrent.atomic.AtomicBoolean;

import me.welbevik.unbound.mc.worldgen.DensityTypes;
import me.welbevik.unbound.mc.worldgen.FeatureTypes;
import me.welbevik.unbound.mc.worldgen.PlacementTypes;

public final class VanillaTwins {
    /**
     * One flag per group, so each group is guarded separately.
     */
    private static final AtomicBoolean DENSITIES = new AtomicBoolean();
    private static final AtomicBoolean FEATURES = new AtomicBoolean();
    private static final AtomicBoolean PLACEMENTS = new AtomicBoolean();

    private VanillaTwins() {
    }

    public static void densities(DensityTypes types) {
        // compareAndSet lets only the first caller register; later calls do nothing, even when
        // passed a different registry.
        if (DENSITIES.compareAndSet(false, true)) {
            types.register("distance_to_point", DistanceToPointTwin.CODEC);
            types.register("gradient", GradientTwin.CODEC);
            types.register("slice", SliceTwin.CODEC);
        }
    }

    public static void features(FeatureTypes types) {
        if (FEATURES.compareAndSet(false, true)) {
            types.register("spike", SpikeTwin.CODEC);
            types.register("block_blob", BlockBlobTwin.CODEC);
            types.register("template", TemplateTwin.CODEC);
        }
    }

    public static void placements(PlacementTypes types) {
        if (PLACEMENTS.compareAndSet(false, true)) {
            // Placements contribute a single type, "offset".
            types.register("offset", OffsetTwin.CODEC);
        }
    }
}
