package me.welbevik.unbound.client.gui;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

/**
 * Clipping with the axis-aligned scissor of the vanilla renderer. Only straight rectangular
 * screen areas can be cut: transformed content is clipped to its axis-aligned bounds.
 */
public final class Clip {
    private Clip() {}

    /**
     * Intersection of the transformed rectangle with the gui surface, or null if the
     * rectangle is empty or lies outside the gui.
     */
    public static @Nullable ScreenRectangle frame(final GuiGraphicsExtractor g,
            final int left, final int top, final int right, final int bottom) {
        // An empty or inverted rectangle is rejected before it is transformed.
        if (right <= left || bottom <= top) return null;
        final ScreenRectangle screen = new ScreenRectangle(left, top, right - left, bottom - top)
            .transformAxisAligned(g.pose());
        return fit(screen, g.guiWidth(), g.guiHeight());
    }

    /** An intersection with the gui surface, not empty. */
    static @Nullable ScreenRectangle fit(final ScreenRectangle rect, final int guiWidth, final int guiHeight) {
        // Example: left -10, width 30 on a 320-wide gui gives left 0, right 20.
        final int l = Math.max(rect.left(), 0);
        final int t = Math.max(rect.top(), 0);
        final int r = Math.min(rect.right(), guiWidth);
        final int b = Math.min(rect.bottom(), guiHeight);
        if (l >= r || t >= b) return null;
        return new ScreenRectangle(l, t, r - l, b - t);
    }

    /**
     * Opens the scissor for the rectangle under the current transformation; it must be closed
     * by {@link #pop}. If nothing of it is visible, a zero-size scissor is opened so everything
     * is cut. Returns whether anything is visible.
     */
    public static boolean push(final GuiGraphicsExtractor g,
            final int left, final int top, final int right, final int bottom) {
        final ScreenRectangle inside = frame(g, left, top, right, bottom);
        g.pose().pushMatrix();
        // The rectangle is already in gui coordinates. Identity stops the scissor from applying
        // the pose a second time.
        g.pose().identity();
        if (inside != null) g.enableScissor(inside.left(), inside.top(), inside.right(), inside.bottom());
        else g.enableScissor(0, 0, 0, 0);
        g.pose().popMatrix();
        return inside != null;
    }

    /** Closes the scissor opened by {@link #push} (exactly one, strictly in pairs). */
    public static void pop(final GuiGraphicsExtractor g) {
        g.disableScissor();
    }

    /**
     * Scissor directly on a render pass (not {@code GuiGraphicsExtractor}), clipped to
     * {@code maxWidth} × {@code maxHeight}. Returns false and sets nothing if the area is empty.
     */
    public static boolean pass(final RenderPass pass, final int x, final int y,
            final int width, final int height, final int maxWidth, final int maxHeight) {
        // Computed in long so x + width cannot overflow int near Integer.MAX_VALUE.
        final long left = Math.max(x, 0);
        final long top = Math.max(y, 0);
        final long right = Math.min((long) x + width, maxWidth);
        final long bottom = Math.min((long) y + height, maxHeight);
        if (left >= right || top >= bottom) return false;
        pass.enableScissor((int) left, (int) top, (int) (right - left), (int) (bottom - top));
        return true;
    }
}
