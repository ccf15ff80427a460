package me.welbevik.unbound.rocket;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * One place a rocket can stand.
 *
 * <p>Holds where the place sits, the tier that reaches it, its share of the
 * fuel distance and the module a craft needs to go there.</p>
 */
public record World(String id, ResourceKey<Level> dimension,
                           @Nullable String progress, RocketTier tier,
                           int distance, boolean clouds, float orbit,
                           float gravity, @Nullable RocketModule needs) {
    public World(String id, ResourceKey<Level> dimension, @Nullable String progress,
                        RocketTier tier, int distance, boolean clouds,
                        float orbit, float gravity) {
        this(id, dimension, progress, tier, distance, clouds, orbit, gravity, null);
    }

    /**
     * One astronomical unit in kilometres; orbit radii are given in these units.
     */
    private static final double UNIT = 1.49597871e8;
    private static final long EARTH_TO_MOON = 384_400;

    /**
     * How far apart two places are, in kilometres.
     *
     * <p>Read off orbit radius. Two different worlds on the same ring sit the
     * width of a moon apart rather than on top of each other.</p>
     */
    public long kilometres(World to) {
        // The orbits are compared exactly, and the same-world test compares references. Earth
        // (1.0) to Mars (1.524) gives about 78.4 million km.
        return orbit == to.orbit
            ? this == to ? 0 : EARTH_TO_MOON
            : Math.round(Math.abs(orbit - to.orbit) * UNIT);
    }

    /** The progress id for landing on this place. */
    public String landingId() {
        return "world/" + id;
    }

    public boolean hub() {
        // True only for the one world whose dimension is its route's hub.
        return dimension.equals(tier.route().hub());
    }

    /**
     * The node that stands for this place in the guide.
     *
     * <p>The place's progress node when it has one, otherwise its body node.</p>
     */
    public String nodeId() {
        // Planets set their progress to "body/" + id, so for them both branches give the same
        // node.
        return progress != null ? progress : "body/" + id;
    }

    /**
     * The translation key of the node's title.
     */
    public String titleKey() {
        return "guide.unbound.node." + nodeId().replace('/', '.') + ".title";
    }
}
