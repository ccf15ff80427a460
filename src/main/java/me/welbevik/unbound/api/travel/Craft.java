package me.welbevik.unbound.api.travel;

/**
 * What carries a traveler somewhere.
 */
public enum Craft {
    LUNAR_ROCKET(Road.SPACE),
    INTERPLANETARY_ROCKET(Road.SPACE),
    HEAVY_ROCKET(Road.SPACE),
    DEEP_SPACE_ROCKET(Road.SPACE),
    RIFT_SHUTTLE(Road.RIFT),
    DIVING_BELL(Road.VENT);

    private final Road road;

    Craft(Road road) {
        this.road = road;
    }

    /** The road this craft travels. */
    public Road road() {
        return road;
    }

    /** Whether this craft gets anywhere {@code other} can. */
    public boolean reaches(Craft other) {
        // A craft must be on the same road and declared no earlier. HEAVY_ROCKET reaches
        // LUNAR_ROCKET but never RIFT_SHUTTLE, so reordering the constants changes reach.
        return road == other.road && ordinal() >= other.ordinal();
    }
}
