/*
 * Names the special behaviours a creature kind can carry; the constants here hold no data or logic
 * of their own.
 */
package me.welbevik.unbound.creature;

/**
 * Special behaviours a creature kind can have.
 */
public enum Ability {
    SPIT,
    CHARGE,
    BURROW,
    TELEPORT,
    LEVITATE,
    ACID,
    SHOCK,
    HEAT,
    FREEZE,
    DRAIN_OXYGEN,
    FLOCK,
    SKITTISH,
    EXPLODE,
    SHIELD,
    SUMMON,
    GAZE,
    REGENERATE,
    LAVA_SWIM,
    CLIMB,
    STEAL,
    NOCTURNAL,
    AMBUSH,
    GLIDE,
    FIREPROOF,
    SHED,
    ESCORT,
    SAIL,
    PULSE,
    LURK,
    WEAVE,
    BLINK,
    DRAIN,
    HITCH,
    GUIDE,
    THIEF,
    POP,
    LURE,
    SENTRY,
    COLOSSAL,
    DIM,
}
