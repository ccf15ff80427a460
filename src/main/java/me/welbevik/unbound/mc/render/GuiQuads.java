/*
 * Collects four-corner coloured quads of any shape in growable arrays and writes them all into the
 * GUI buffer in one pass. begin snapshots the current pose matrix, so later pushes and pops on the
 * pose stack don't move quads already recorded. quad appends to the arrays, and submit emits every
 * quad with an optional scissor around the batch.
 */
package me.welbevik.unbound.mc.render;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public final class GuiQuads {
    /**
     * Holds eight floats per quad (x,y for each of four corners), kept in step with colors: quad i
     * uses corners[i*8..i*8+7] and colors[i].
     */
    private float[] corners = new float[256 * 8];
    private int[] colors = new int[256];
    private final Matrix4f pose;
    private final @Nullable ScreenRectangle scissor;
    private int count;

    private GuiQuads(Matrix4f pose, @Nullable ScreenRectangle scissor) {
        this.pose = pose;
        this.scissor = scissor;
    }

    public static GuiQuads begin(GuiGraphics graphics, @Nullable ScreenRectangle scissor) {
        // Copies the matrix so that later changes to the pose stack leave this batch's transform
        // untouched.
        return new GuiQuads(new Matrix4f(graphics.pose().last().pose()), scissor);
    }

    public int count() {
        return count;
    }

    public void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        // Grows both arrays together when they are full: at 256 quads colors doubles to 512 and
        // corners to 256*16 = 4096, which is 512*8.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            corners = Arrays.copyOf(corners, count * 16);
        }
        int i = count * 8;
        corners[i] = x0;
        corners[i + 1] = y0;
        corners[i + 2] = x1;
        corners[i + 3] = y1;
        corners[i + 4] = x2;
        corners[i + 5] = y2;
        corners[i + 6] = x3;
        corners[i + 7] = y3;
        colors[count++] = color;
    }

    public void submit(GuiGraphics graphics, boolean fullbright) {
        if (count == 0) return;
        // The scissor must be enabled before vertices are added. The flush before disabling it
        // makes the gui buffer draw while the clip is still active. Without a scissor the quads
        // stay buffered until GuiGraphics flushes them.
        if (scissor != null) graphics.enableScissor(scissor.left(), scissor.top(), scissor.right(), scissor.bottom());
        var consumer = graphics.bufferSource().getBuffer(RenderType.gui());
        for (int i = 0; i < count; i++) {
            int j = i * 8;
            int color = colors[i];
            consumer.addVertex(pose, corners[j], corners[j + 1], 0).setColor(color);
            consumer.addVertex(pose, corners[j + 2], corners[j + 3], 0).setColor(color);
            consumer.addVertex(pose, corners[j + 4], corners[j + 5], 0).setColor(color);
            consumer.addVertex(pose, corners[j + 6], corners[j + 7], 0).setColor(color);
        }
        if (scissor != null) {
            graphics.flush();
            graphics.disableScissor();
        }
    }
}
