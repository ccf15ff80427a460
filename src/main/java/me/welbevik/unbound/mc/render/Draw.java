package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Shortcut for drawing into a buffer source.
 */
public final class Draw {

    /**
     * One shared instance, replaced whenever a different source is asked for.
     */
    private static Draw last;

    private final MultiBufferSource buffers;

    private Draw(MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    /**
     * Shortcut for the given buffer source; the last one is reused while the source stays the same.
     */
    public static Draw of(MultiBufferSource buffers) {
        Draw last = Draw.last;
        // Sources are compared by identity, so an equal but distinct source makes a new Draw.
        return last != null && last.buffers == buffers ? last : (Draw.last = new Draw(buffers));
    }

    /**
     * The buffer source directly.
     */
    public MultiBufferSource buffers() {
        return buffers;
    }

    /**
     * Draws the geometry into the buffer of a custom {@link RenderType}, with the last pose of the stack.
     */
    public void custom(PoseStack stack, RenderType renderType, Geometry geometry) {
        // Only the top pose of the stack is used.
        geometry.render(stack.last(), buffers.getBuffer(renderType));
    }

    /**
     * Writes a shape's vertices for the given pose.
     */
    @FunctionalInterface
    public interface Geometry {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
