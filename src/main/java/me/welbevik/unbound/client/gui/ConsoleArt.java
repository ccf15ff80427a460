package me.welbevik.unbound.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * The console's shapes as sprites under {@code console/}, drawn at whatever rect is asked for.
 * Each is one soft mask recoloured by the caller. Strokes that are drawn piece by piece
 * go through the {@link Brush} below.
 */
public final class ConsoleArt {
    private ConsoleArt() {}

    private static String sprite(final String name) {
        return "console/" + name;
    }

    /** A filled hexagon centred on the given point. */
    public static void hexagon(final GuiGraphicsExtractor g, final float cx, final float cy,
            final float r, final int argb) {
        // Size and corner are rounded separately. Example: r 4.6 at cx 10 gives size 9 at x 5.
        final int size = Math.round(r * 2f);
        Ui.sprite(g, sprite("hex_fill"), Math.round(cx - r), Math.round(cy - r), size, size, argb);
    }

    /** The hexagon's frame, bold if asked. */
    public static void hexRim(final GuiGraphicsExtractor g, final float cx, final float cy,
            final float r, final boolean bold, final int argb) {
        final int size = Math.round(r * 2f);
        Ui.sprite(g, sprite(bold ? "hex_rim_bold" : "hex_rim"),
            Math.round(cx - r), Math.round(cy - r), size, size, argb);
    }

    public static void disc(final GuiGraphicsExtractor g, final float cx, final float cy,
            final float r, final int argb) {
        final int size = Math.round(r * 2f);
        Ui.sprite(g, sprite("disc"), Math.round(cx - r), Math.round(cy - r), size, size, argb);
    }

    public static void ring(final GuiGraphicsExtractor g, final float cx, final float cy,
            final float r, final int argb) {
        final int size = Math.round(r * 2f);
        Ui.sprite(g, sprite("ring"), Math.round(cx - r), Math.round(cy - r), size, size, argb);
    }

    /** A glass slab: a fixed dark fill and a rim in the given colour. */
    public static void glass(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final int argb) {
        // The fill colour ignores argb; only the rim takes the caller's colour.
        Ui.sprite(g, sprite("glass_fill"), x, y, w, h, 0xC8070A18);
        Ui.sprite(g, sprite("glass_rim"), x, y, w, h, Ui.alpha(argb, 0.45f));
    }

    /** A bevelled key; the rim is drawn over the fill. */
    public static void button(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final int fillArgb, final int edgeArgb) {
        Ui.sprite(g, sprite("button_fill"), x, y, w, h, fillArgb);
        Ui.sprite(g, sprite("button_rim"), x, y, w, h, edgeArgb);
    }

    /** A square tile centred on the given point. */
    public static void tile(final GuiGraphicsExtractor g, final float cx, final float cy,
            final float r, final int argb) {
        final int size = Math.round(r * 2f);
        final int x = Math.round(cx - r);
        final int y = Math.round(cy - r);
        Ui.sprite(g, sprite("tile"), x, y, size, size, argb);
    }

    /** The point at {@code t} on a gently bowed quadratic curve from a to b: pure geometry. */
    public static float[] along(final float ax, final float ay, final float bx, final float by,
            final float t) {
        final float midX = (ax + bx) * 0.5f;
        final float midY = (ay + by) * 0.5f;
        final float dx = bx - ax;
        final float dy = by - ay;
        // The control point sits off the chord's midpoint by 0.18 of its length, a quarter turn
        // from a→b. Example: a (0,0), b (100,0) gives q (50,18) and the point (50,9) at t 0.5.
        final float sag = 0.18f;
        final float qx = midX - dy * sag;
        final float qy = midY + dx * sag;
        final float s = 1f - t;
        return new float[] {
            s * s * ax + 2f * s * t * qx + t * t * bx,
            s * s * ay + 2f * s * t * qy + t * t * by
        };
    }

    /**
     * Strokes built from soft dabs, placed in screen pixels.
     *
     * <p>The pose is scaled by the inverse of the view and gui scale, so the dabs are spaced
     * and sized in real screen pixels and curves stay smooth at any scale.</p>
     *
     * <p>The matrix it pushes is popped on close.</p>
     */
    public static final class Brush implements AutoCloseable {
        private static final float STEP = 2f; // screen px between dabs

        private final GuiGraphicsExtractor g;
        private final float scale;

        public Brush(final GuiGraphicsExtractor g, final Ui.View view) {
            this.g = g;
            // Screen pixels per logical pixel. Example: view scale 1.5 at gui scale 2 gives 3.
            this.scale = view.scale() * Minecraft.getInstance().getWindow().getGuiScale();
            g.pose().pushMatrix();
            // From here on, drawing coordinates are screen pixels. The Brush must be closed, or
            // this matrix stays on the stack.
            g.pose().scale(1f / scale, 1f / scale);
        }

        /** A soft dot; {@code size} is in logical pixels. */
        public void dab(final float x, final float y, final float size, final int argb) {
            // Never below 2 screen pixels, so thin strokes do not vanish when the scale is small.
            final int s = Math.max(2, Math.round(size * scale));
            Ui.sprite(g, sprite("dab"),
                Math.round(x * scale - s / 2f), Math.round(y * scale - s / 2f), s, s, argb);
        }

        /** A straight stroke, in logical pixels. */
        public void line(final float ax, final float ay, final float bx, final float by,
                final float size, final int argb) {
            // Example: 10 logical px at scale 3 is 30 screen px, so 15 steps and 16 dabs, both
            // ends included. A zero-length line still gets two dabs.
            final int steps = Math.max(1, Mth.ceil(Mth.length(bx - ax, by - ay) * scale / STEP));
            for (int i = 0; i <= steps; i++) {
                final float k = i / (float) steps;
                dab(Mth.lerp(k, ax, bx), Mth.lerp(k, ay, by), size, argb);
            }
        }

        /** An arc between two degree angles, blending the colour along its length. */
        public void arc(final float cx, final float cy, final float radius,
                final float fromDeg, final float toDeg, final float size,
                final int argbA, final int argbB) {
            final float sweep = Math.abs(toDeg - fromDeg);
            // A sweep under half a degree draws nothing.
            if (sweep < 0.5f) return;
            final int steps = Math.max(1,
                Mth.ceil(sweep * Mth.DEG_TO_RAD * radius * scale / STEP));
            for (int i = 0; i <= steps; i++) {
                final float k = i / (float) steps;
                final float deg = Mth.lerp(k, fromDeg, toDeg);
                final float rad = deg * Mth.DEG_TO_RAD;
                // Angle 0 points up and grows clockwise, because y runs downwards.
                dab(cx + Mth.sin(rad) * radius, cy - Mth.cos(rad) * radius, size,
                    Ui.mix(argbA, argbB, k));
            }
        }

        /** The cable between machines: a gently bowed curve from socket to socket, see {@link #along}. */
        public void conduit(final float ax, final float ay, final float bx, final float by,
                final float size, final int argb) {
            final float len = Mth.length(bx - ax, by - ay);
            // The factor 1.1 allows for the curve being longer than its chord. At least 2 steps,
            // so the middle of the bow gets a dab.
            final int steps = Math.max(2, Mth.ceil(len * scale * 1.1f / STEP));
            for (int i = 0; i <= steps; i++) {
                final float[] p = ConsoleArt.along(ax, ay, bx, by, i / (float) steps);
                dab(p[0], p[1], size, argb);
            }
        }

        @Override
        public void close() {
            g.pose().popMatrix();
        }
    }
}
