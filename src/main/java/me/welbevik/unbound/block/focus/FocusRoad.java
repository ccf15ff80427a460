package me.welbevik.unbound.block.focus;

import java.util.Locale;

import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.util.StringRepresentable;

/**
 * The three roads through the Focus, each serialized by its lower-case id.
 */
public enum FocusRoad implements StringRepresentable {
    STAR, DARK, FIRE;

    /**
     * This is the lower-case name, e.g. "star". It is used in block state and progress keys, so
     * renaming a constant changes both.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return Focus.color(id());
    }

    @Override
    public String getSerializedName() {
        return id();
    }
}
