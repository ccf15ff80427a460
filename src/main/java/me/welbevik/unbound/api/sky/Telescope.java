package me.welbevik.unbound.api.sky;

/**
 * What a look into the sky can be made with.
 */
public enum Telescope {
    /**
     * Passed to CONSTELLATION_COMPLETED as the instrument the look was made with.
     */
    REFRACTOR,
    REFLECTOR,
    ASTROGRAPH,
    GRAVISCOPE
}
