package me.welbevik.unbound.mc.render.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.mc.render.Draw;
import me.welbevik.unbound.mc.render.Eye;

/**
 * An extra part of a geo renderer's draw, added with its layer(). Each hook runs right after the
 * renderer's own hook of the same name, with the same frame, so a layer can override what the
 * renderer set. A layer overrides only the hooks it needs.
 */
public interface GeoLayer<T> {

    default void extract(T animatable, GeoFrame frame, float pt) {
    }

    /**
     * Runs on every bone pass, after the renderer's own edits, so it sees the bones as they are
     * about to be drawn.
     */
    default void bones(GeoFrame frame, Bones bones) {
    }

    default void draw(GeoFrame frame, PoseStack pose, Draw draw, Eye eye) {
    }
}
