/*
 * Names the blend choices for a draw, with no behaviour attached.
 */
package me.welbevik.unbound.mc.render;

public enum BlendMode {
    NONE,
    TRANSLUCENT,
    LIGHTNING,
    PREMULTIPLIED
}
