// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: an integer rectangle on the GUI surface.
package net.minecraft.client.gui.navigation;

import org.jspecify.annotations.Nullable;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Holds only part of Minecraft's record; the game's also has empty(), containsPoint, overlaps and
 * other helpers.
 */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The rectangle through the pose, from its two corners. */
    public ScreenRectangle transformAxisAligned(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        return bounds(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    /** The smallest rectangle holding all four corners through the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            Vector2f p = pose.transformPosition((corner & 1) == 0 ? left : right(), (corner & 2) == 0 ? top : bottom(), new Vector2f());
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return bounds(minX, minY, maxX, maxY);
    }

    private static ScreenRectangle bounds(float minX, float minY, float maxX, float maxY) {
        int l = (int) Math.floor(minX), t = (int) Math.floor(minY);
        return new ScreenRectangle(l, t, (int) Math.ceil(maxX) - l, (int) Math.ceil(maxY) - t);
    }
}
