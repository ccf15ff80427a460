package me.welbevik.unbound.rocket;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A class of craft and the dimension that is their base.
 */
public enum Route {
    /**
     * Each route's hub is one of the three vanilla dimensions.
     */
    SPACE(Level.OVERWORLD),
    RIFT(Level.END),
    VENT(Level.NETHER);

    private final ResourceKey<Level> hub;

    Route(ResourceKey<Level> hub) {
        this.hub = hub;
    }

    public ResourceKey<Level> hub() {
        return hub;
    }

    /**
     * Whether a craft stays on the wire while here, and so spends nothing 
     * entering its own hub.
     */
    public boolean tethered() {
        // Every route but SPACE is tethered.
        return this != SPACE;
    }

    public String id() {
        // Locale.ROOT keeps the id the same under any locale, for example "rift".
        return name().toLowerCase(Locale.ROOT);
    }
}
