/*
 * Collects flat-colored quads for one GUI element: begin copies the current pose and optional
 * scissor, then shape calls (rect, line, taper, disc, ring, vignette, arc) all reduce to quad,
 * which stores four corners and a color and grows the unposed bounding box. submit turns that box
 * into screen bounds through the pose and scissor, then registers the batch with the GUI render
 * state. The renderer later calls buildVertices and the pipeline, texture, scissor and bounds
 * getters. Quads must be added before submit, since bounds are fixed there. The static split flag
 * changes submit for every batch at once.
 */
package me.welbevik.unbound.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Arrays;

import me.welbevik.unbound.mixin.client.GuiGraphicsExtractorAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/** Flat-colored quads gathered into one GUI element under one pose snapshot. Corners are posed when the vertices are built; the
 * bounds are the posed box around all quads, cut by the scissor. */
public final class QuadBatch implements GuiElementRenderState {

    /**
     * A copy, so later pose changes on the graphics object do not move quads already gathered.
     */
    private final Matrix3x2f pose;
    private final @Nullable ScreenRectangle scissor;
    /** The clip leaves nothing visible, so no quad is recorded. */
    private final boolean blind;
    /**
     * Eight floats per quad, x then y for each corner in drawing order; the array keeps room for
     * sixteen floats per color slot.
     */
    private float[] corners = new float[128 * 16];
    private int[] colors = new int[128];
    private int count;
    /**
     * Box around all corners before the pose is applied.
     */
    private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    /**
     * Null until submit; stays null when the box falls outside the scissor.
     */
    private @Nullable ScreenRectangle bounds;

    /** When set, submit sends every quad as its own element. */
    public static boolean split;

    private QuadBatch(final Matrix3x2fc pose, final @Nullable ScreenRectangle scissor, final boolean blind) {
        this.pose = new Matrix3x2f(pose);
        this.scissor = scissor;
        this.blind = blind;
    }

    public static QuadBatch begin(final GuiGraphicsExtractor g) {
        return new QuadBatch(g.pose(), null, false);
    }

    public static QuadBatch begin(final GuiGraphicsExtractor g, final int x0, final int y0, final int x1, final int y1) {
        final ScreenRectangle scissor = Clip.frame(g, x0, y0, x1, y1);
        // A null scissor from Clip.frame marks the batch blind, so every quad is dropped.
        return new QuadBatch(g.pose(), scissor, scissor == null);
    }

    /** One quad, corners given in drawing order. */
    public void quad(final float x0, final float y0, final float x1, final float y1, final float x2, final float y2,
        final float x3, final float y3, final int color) {
        // A color whose top (alpha) byte is zero is fully transparent and is dropped.
        if (blind || color >>> 24 == 0) return;
        // Growth doubles the colors array and resizes corners to sixteen floats per new color
        // slot.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            corners = Arrays.copyOf(corners, count * 16);
        }
        final int i = count * 8;
        corners[i] = x0;
        corners[i + 1] = y0;
        corners[i + 2] = x1;
        corners[i + 3] = y1;
        corners[i + 4] = x2;
        corners[i + 5] = y2;
        corners[i + 6] = x3;
        corners[i + 7] = y3;
        colors[count++] = color;
        minX = Math.min(minX, Math.min(Math.min(x0, x1), Math.min(x2, x3)));
        minY = Math.min(minY, Math.min(Math.min(y0, y1), Math.min(y2, y3)));
        maxX = Math.max(maxX, Math.max(Math.max(x0, x1), Math.max(x2, x3)));
        maxY = Math.max(maxY, Math.max(Math.max(y0, y1), Math.max(y2, y3)));
    }

    /** One axis-aligned rectangle, corners given in either order. */
    public void rect(int x0, int y0, int x1, int y1, final int color) {
        if (x1 < x0) {
            final int t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y1 < y0) {
            final int t = y0;
            y0 = y1;
            y1 = t;
        }
        // Zero-width or zero-height rectangles are dropped after sorting the corners.
        if (x1 <= x0 || y1 <= y0) return;
        // Corners go top-left, bottom-left, bottom-right, top-right.
        quad(x0, y0, x0, y1, x1, y1, x1, y0, color);
    }

    /** A straight line of the given width between two points. */
    public void line(final float x0, final float y0, final float x1, final float y1, final float width, final int color) {
        final float len = Mth.length(x1 - x0, y1 - y0);
        // Very short lines are dropped, which also keeps the division by len away from zero.
        if (len < 0.5F) return;
        final float h = width * 0.5F;
        // (nx, ny) is the perpendicular to the line, half a width long; from (0,0) to (10,0) with
        // width 2 it is (0,1), giving corners (0,-1), (0,1), (10,1), (10,-1).
        final float nx = -(y1 - y0) / len * h, ny = (x1 - x0) / len * h;
        quad(x0 - nx, y0 - ny, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, color);
    }

    /** A line whose width changes from one end to the other. */
    public void taper(final float x0, final float y0, final float x1, final float y1,
        final float width0, final float width1, final int color) {
        final float len = Mth.length(x1 - x0, y1 - y0);
        if (len < 0.5F) return;
        // Unit perpendicular halved, then scaled by each end's width so each end is that wide.
        final float nx = -(y1 - y0) / len * 0.5F, ny = (x1 - x0) / len * 0.5F;
        quad(x0 - nx * width0, y0 - ny * width0, x0 + nx * width0, y0 + ny * width0,
            x1 + nx * width1, y1 + ny * width1, x1 - nx * width1, y1 - ny * width1, color);
    }

    /** A solid filled circle, scanned in horizontal slices of the given height. */
    public void disc(final float cx, final float cy, final float radius, final int color, final int slice) {
        // Each slice's half-width is taken at its vertical center; for center (10,10), radius 3
        // and slice 2, the first slice y=7 has dy=-2 and half-width √5 ≈ 2.24, giving rect(8, 7,
        // 12, 9).
        for (int y = Mth.floor(cy - radius); y < cy + radius; y += slice) {
            final float dy = y + slice / 2f - cy;
            final float half = Mth.sqrt(Math.max(0F, radius * radius - dy * dy));
            if (half < 0.5F) continue;
            rect(Math.round(cx - half), y, Math.round(cx + half), y + slice, color);
        }
    }

    /** A filled ring between two radii - one body per slice, or two pieces where the slice crosses the hole. */
    public void ring(final float cx, final float cy, final float inner, final float outer, final int color, final int slice) {
        for (int y = Mth.floor(cy - outer); y < cy + outer; y += slice) {
            final float dy = y + slice / 2f - cy;
            final float og = Mth.sqrt(Math.max(0F, outer * outer - dy * dy));
            // The inner half-width is only nonzero for slices whose center lies within the hole's
            // radius.
            final float ig = Math.abs(dy) < inner ? Mth.sqrt(inner * inner - dy * dy) : 0F;
            if (og < 0.5F) continue;
            if (ig <= 0F) rect(Math.round(cx - og), y, Math.round(cx + og), y + slice, color);
            else {
                rect(Math.round(cx - og), y, Math.round(cx - ig), y + slice, color);
                rect(Math.round(cx + ig), y, Math.round(cx + og), y + slice, color);
            }
        }
    }

    /** Fills the whole view except a circular hole around the given center, in horizontal slices. */
    public void vignette(final Ui.View v, final float cx, final float cy, final float R, final int color, final int slice) {
        // Slices cover the view from the top, and slices missing the hole are filled across the
        // whole width.
        for (int y = 0; y < v.height(); y += slice) {
            final float dy = y + slice / 2f - cy;
            final float half = Math.abs(dy) < R ? Mth.sqrt(R * R - dy * dy) : 0F;
            if (half < 0.5F) rect(0, y, v.width(), y + slice, color);
            else {
                rect(0, y, Math.round(cx - half), y + slice, color);
                rect(Math.round(cx + half), y, v.width(), y + slice, color);
            }
        }
    }

    /** An arc of the given radius and width, clockwise from straight up, as flat joined segments. */
    public void arc(final float cx, final float cy, final float radius, final float fromAngle, final float toAngle,
        final float width, final int color) {
        // About one segment per 5 pixels of arc length (angles in radians); radius 20 over a
        // quarter turn gives ceil(31.4 / 5) = 7 segments.
        final int segments = Math.max(1, Mth.ceil(Math.abs(toAngle - fromAngle) * radius / 5f));
        for (int i = 0; i < segments; i++) {
            final float a0 = Mth.lerp((float) i / segments, fromAngle, toAngle);
            final float a1 = Mth.lerp((float) (i + 1) / segments, fromAngle, toAngle);
            // x uses sine and y negative cosine, so angle 0 is straight up and growing angles go
            // clockwise with y pointing down.
            line(cx + Mth.sin(a0) * radius, cy - Mth.cos(a0) * radius,
                cx + Mth.sin(a1) * radius, cy - Mth.cos(a1) * radius, width, color);
        }
    }

    public void submit(final GuiGraphicsExtractor g) {
        if (count == 0) return;
        // Each quad becomes a one-quad batch with the same pose and scissor; that batch takes the
        // normal path below.
        if (split && count > 1) {
            for (int i = 0; i < count; i++) {
                final int s = i * 8;
                final QuadBatch part = new QuadBatch(pose, scissor, false);
                part.quad(corners[s], corners[s + 1], corners[s + 2], corners[s + 3],
                    corners[s + 4], corners[s + 5], corners[s + 6], corners[s + 7], colors[i]);
                part.submit(g);
            }
            return;
        }
        // Floor and ceil widen the float box to whole pixels, at least 1x1, and transformMaxBounds
        // maps it through the pose to screen space.
        final int ix = Mth.floor(minX), iy = Mth.floor(minY);
        final ScreenRectangle box = new ScreenRectangle(ix, iy,
            Math.max(1, Mth.ceil(maxX) - ix), Math.max(1, Mth.ceil(maxY) - iy)).transformMaxBounds(pose);
        bounds = scissor != null ? scissor.intersection(box) : box;
        // A batch whose box misses the scissor is never added.
        if (bounds != null) ((GuiGraphicsExtractorAccessor) g).unbound$guiRenderState().addGuiElement(this);
    }

    @Override
    public void buildVertices(final VertexConsumer vertexConsumer) {
        // Four vertices per quad, each posed here, in the same order they were stored.
        for (int i = 0; i < count; i++) {
            final int s = i * 8, color = colors[i];
            vertexConsumer.addVertexWith2DPose(pose, corners[s], corners[s + 1]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, corners[s + 2], corners[s + 3]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, corners[s + 4], corners[s + 5]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, corners[s + 6], corners[s + 7]).setColor(color);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        return bounds;
    }
}
