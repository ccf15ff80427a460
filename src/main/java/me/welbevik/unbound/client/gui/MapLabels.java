package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Fits labels around markers on a map so they do not overlap each other or any space already
 * taken.
 *
 * <p>Spaces are compared in whole pixels.
 */
public final class MapLabels {

    /** Keep labels from touching taken spaces by at least this many pixels. */
    private static final int GAP = 3;

    /** The height of one line of map text. */
    private static final int LINE = 9;

    /**
     * Each taken space is {left, top, right, bottom} in whole pixels.
     */
    private final List<int[]> taken = new ArrayList<>();
    /**
     * Until clear sets bounds, labels may go anywhere.
     */
    private int left = Integer.MIN_VALUE;
    private int top = Integer.MIN_VALUE;
    private int right = Integer.MAX_VALUE;
    private int bottom = Integer.MAX_VALUE;

    /** Empties the map and sets the bounds that labels must stay inside. */
    public void clear (final float left, final float top, final float right, final float bottom) {
        this.taken.clear();
        // The bounds are rounded outward: 10.4 to 99.2 becomes 10 to 100.
        this.left = Mth.floor (left);
        this.top = Mth.floor (top);
        this.right = Mth.ceil (right);
        this.bottom = Mth.ceil (bottom);
    }

    /** Claims a space, as markers and drawn features do. */
    public void take (final float x, final float y, final float width, final float height) {
        // Rounded outward to cover every pixel it touches: x 3.5 with width 2 takes 3 to 6.
        this.taken.add (new int[] { Mth.floor (x), Mth.floor (y),
                Mth.ceil (x + width), Mth.ceil (y + height) });
    }

    /** Claims a single line of text at this position. */
    public void take (final Component text, final int x, final int y) {
        this.take (x, y, Ui.width (text, 1), LINE);
    }

    /** Whether a space lies inside the bounds and is clear of everything taken. */
    public boolean free (final int x, final int y, final int width, final int height) {
        // A label must lie wholly inside the bounds, though it may touch their edges.
        if (x < this.left || y < this.top
                || x + width > this.right || y + height > this.bottom) return false;
        // Each taken space is grown by GAP on every side, and the overlap test is strict: with a
        // space ending at 20, a label starting at 23 is free.
        for (final int[] space : this.taken)
            if (x < space[2] + MapLabels.GAP && x + width > space[0] - MapLabels.GAP
                    && y < space[3] + MapLabels.GAP && y + height > space[1] - MapLabels.GAP)
                return false;
        return true;
    }

    /**
     * Takes the first clear space among these positions, in order.
     *
     * @return the position taken, or null when every one of them is occupied
     */
    public int @Nullable [] fit (final int width, final int height, final int... positions) {
        // Reads x, y pairs; a trailing odd value is ignored, and no pairs give null.
        for (int i = 0; i + 1 < positions.length; i += 2)
            if (this.free (positions[i], positions[i + 1], width, height)) {
                this.take (positions[i], positions[i + 1], width, height);
                return new int[] { positions[i], positions[i + 1] };
            }
        return null;
    }

    /** Takes the first clear space, or the first position regardless when none is clear. */
    public int[] block (final int width, final int height, final int... positions) {
        // Needs at least one x, y pair, since it falls back to positions[0] and positions[1].
        final int[] fit = this.fit (width, height, positions);
        if (fit != null) return fit;
        // Overlap is allowed only once every clear space has been refused.
        this.take (positions[0], positions[1], width, height);
        return new int[] { positions[0], positions[1] };
    }

    /**
     * Draws a line in the first clear space, or draws nothing when none is clear.
     *
     * @return whether it was drawn
     */
    public boolean text (final GuiGraphicsExtractor graphics, final Component text, final int colour,
            final int... positions) {
        final int[] fit = this.fit (Ui.width (text, 1), MapLabels.LINE, positions);
        // When nothing fits, nothing is taken either.
        if (fit == null) return false;
        Ui.text (graphics, text, fit[0], fit[1], colour, 1);
        return true;
    }

    /**
     * Candidate label positions around a marker's ellipse, as x, y pairs in order of preference.
     *
     * <p>Labels above or below the marker are centred on it; those at the sides sit beside it.
     */
    public static int[] around (final float x, final float y, final float width, final float height,
            final int lineWidth) {
        // Degrees clockwise from straight up: the top first, then the bottom, then pairs on either
        // side working toward the horizontal.
        final float[] bearings = { 0F, 180F, 40F, -40F, 140F, -140F, 75F, -75F, 105F, -105F };
        final int[] positions = new int[bearings.length * 2];
        for (int i = 0; i < bearings.length; i++) {
            final float radians = bearings[i] * Mth.DEG_TO_RAD;
            final float anchorX = x + Mth.sin (radians) * width;
            // Screen y grows downward, so cos is subtracted to put bearing 0 above the marker.
            final float anchorY = y - Mth.cos (radians) * height;
            // cos above 0.3 is within about 72.5 degrees of straight up or down. So 40 and 140
            // count as above and below, while 75 and 105 count as sides.
            final boolean above = Mth.cos (radians) > 0.3F;
            final boolean below = Mth.cos (radians) < -0.3F;
            positions[i * 2] = Math.round (above || below ? anchorX - lineWidth / 2F
                    : Mth.sin (radians) > 0F ? anchorX + 5F : anchorX - 5F - lineWidth);
            // Above, the line ends 4 pixels over the anchor; below, it starts 4 pixels under it;
            // at the sides it is centred on the anchor.
            positions[i * 2 + 1] = Math.round (above ? anchorY - LINE - 4F
                    : below ? anchorY + 4F : anchorY - LINE / 2F);
        }
        return positions;
    }
}
