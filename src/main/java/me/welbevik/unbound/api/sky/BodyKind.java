package me.welbevik.unbound.api.sky;

/**
 * Kinds of bodies in the sky.
 */
public enum BodyKind {
    /**
     * Reported along with each BODY_DISCOVERED event.
     */
    MOON,
    PLANET,
    BLACK_HOLE
}
