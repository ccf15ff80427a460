package me.welbevik.unbound.api.sky;

/**
 * A star's color.
 */
public enum StarColor {
    /**
     * The constant order fixes each color's ordinal.
     */
    WHITE,
    BLUE,
    GOLD,
    ORANGE,
    RED,
    VIOLET,
    TEAL
}
