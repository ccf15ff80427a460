package me.welbevik.unbound.client.observe;

import net.minecraft.util.Mth;

/**
 * The drawing operations the observatory paints with.
 */
public interface SkyBrush {
    void fill(float left, float top, float right, float bottom, int color);

    void sprite(String key, float left, float top, float width, float height, int color);

    /** A segment of the given pixel width. */
    void line(float x1, float y1, float x2, float y2, float width, int color);

    /**
     * A quadrilateral. The default draws one line from the midpoint of the edge between corners
     * 0 and 3 to the midpoint of the edge between corners 1 and 2, as wide as the first edge.
     */
    default void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        // The default is exact only for rectangles; other shapes become a single thick line.
        line((x0 + x3) / 2.0F, (y0 + y3) / 2.0F, (x1 + x2) / 2.0F, (y1 + y2) / 2.0F,
            Mth.length(x3 - x0, y3 - y0), color);
    }

    /** Ends the current drawing layer; does nothing by default. */
    default void layer() {}

    /** A square sprite centred on a point. */
    default void centered(String key, float centreX, float centreY, int size, int color) {
        // Rounds the top-left corner to a whole pixel.
        sprite(key, Math.round(centreX - size / 2.0F), Math.round(centreY - size / 2.0F), size, size, color);
    }

    /**
     * A line drawn in dashes of the given pixel lengths, with dashOffset shifting the pattern
     * along the line; dashes are clipped to the line's ends.
     */
    default void dashes(float x1, float y1, float x2, float y2, float width, int color,
                        float dash, float gap, float dashOffset) {
        float length = Mth.length(x2 - x1, y2 - y1);
        // Lines under half a pixel are skipped, keeping the direction from dividing by almost
        // zero.
        if (length < 0.5F) {
            return;
        }
        float nx = (x2 - x1) / length;
        float ny = (y2 - y1) / length;
        // Starts one dash early so a partial dash can begin at the line's start. With dash 5, gap
        // 5 and offset 7, the first dash covers 2 to 7.
        for (float at = Mth.positiveModulo(dashOffset, dash + gap) - dash; at < length; at += dash + gap) {
            float start = Math.max(0.0F, at);
            float end = Math.min(length, at + dash);
            if (end > start) {
                line(x1 + nx * start, y1 + ny * start, x1 + nx * end, y1 + ny * end, width, color);
            }
        }
    }

    /** A filled circle, built from one scanline fill per pixel row of it. */
    default void disc(float centreX, float centreY, float radius, int color) {
        // Each row is sampled at its centre; rows under half a pixel wide are skipped.
        for (int row = Mth.floor(centreY - radius); row < centreY + radius; row++) {
            float y = row + 0.5F - centreY;
            float span = Mth.sqrt(Math.max(0.0F, radius * radius - y * y));
            if (span >= 0.5F) {
                fill(Math.round(centreX - span), row, Math.round(centreX + span), row + 1, color);
            }
        }
    }

    /** A ring of the given angular extent, stroked in segments of about five pixels. */
    default void arc(float centreX, float centreY, float radius, float startRadians, float endRadians,
                     float width, int color) {
        // Angle 0 points up and grows clockwise on screen. A full circle of radius 20 gives
        // ceil(125.7 / 5) = 26 segments.
        int segments = Math.max(1, Mth.ceil(Math.abs(endRadians - startRadians) * radius / 5.0F));
        for (int step = 0; step < segments; step++) {
            float a0 = Mth.lerp(step / (float) segments, startRadians, endRadians);
            float a1 = Mth.lerp((step + 1) / (float) segments, startRadians, endRadians);
            line(centreX + Mth.sin(a0) * radius, centreY - Mth.cos(a0) * radius,
                centreX + Mth.sin(a1) * radius, centreY - Mth.cos(a1) * radius, width, color);
        }
    }
}
