package me.welbevik.unbound.api.travel;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A way destinations are reached, each from its own hub dimension.
 */
public enum Road {
    /** The rocket road, from the Overworld. */
    SPACE(Level.OVERWORLD),
    /** The rift road, from the End. */
    RIFT(Level.END),
    /** The vent road, from the Nether. */
    VENT(Level.NETHER);

    /**
     * Every hub is a vanilla dimension, and each Craft is bound to exactly one road.
     */
    private final ResourceKey<Level> hub;

    Road(ResourceKey<Level> hub) {
        this.hub = hub;
    }

    public ResourceKey<Level> hub() {
        return hub;
    }
}
