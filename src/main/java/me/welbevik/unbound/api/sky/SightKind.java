package me.welbevik.unbound.api.sky;

/**
 * Kinds of deep-sky objects.
 */
public enum SightKind {
    /**
     * The constant order fixes each kind's ordinal.
     */
    NEBULA,
    CLUSTER,
    GALAXY
}
