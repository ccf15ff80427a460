/*
 * Three depth choices for a draw, as plain constants without behaviour.
 */
package me.welbevik.unbound.mc.render;

public enum DepthMode {
    NONE,
    TEST,
    WRITE;
}
