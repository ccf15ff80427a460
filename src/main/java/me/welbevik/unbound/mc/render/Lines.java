/*
 * Helpers for emitting line geometry: the lines render type, a line width that grows with window
 * width, and single vertices carrying position, colour, normal and width.
 */
package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public final class Lines {
    private Lines() {}

    public static RenderType type() {
        return RenderTypes.lines();
    }

    public static float width() {
        // Width scales with the window's pixel width relative to 1920 but never drops below 2.5:
        // 3840 gives 5 and 1280 stays at 2.5.
        return Math.max(2.5F, Minecraft.getInstance().getWindow().getWidth() / 1920F * 2.5F);
    }

    public static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, int colour, float nx, float ny, float nz, float width) {
        consumer.addVertex(pose, x, y, z).setColor(colour).setNormal(pose, nx, ny, nz).setLineWidth(width);
    }
}
