package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * Full-bright, overlay-free vertices with an up-facing normal.
 *
 * <p>The overloads differ in position, color encoding, and UV layout:
 * <ul>
 *   <li>{@link #put(PoseStack.Pose, VertexConsumer, Vector3f, int, int, float, float)} — position
 *       Vector3f + RGB color + alpha + UV;</li>
 *   <li>{@link #put(PoseStack.Pose, VertexConsumer, float, float, float, float, float, int, int)}
 *       — position floats + UV + RGB + alpha;</li>
 *   <li>{@link #put(PoseStack.Pose, VertexConsumer, float, float, float, float, float, int)} —
 *       position floats + UV + pre-packed ARGB color;</li>
 *   <li>{@link #put(PoseStack.Pose, VertexConsumer, float, float, float, float)} — flat white
 *       vertex at z=0 + UV.</li>
 * </ul>
 */
public final class BrightVertex {
    /**
     * Static helpers only; never instantiated.
     */
    private BrightVertex() {
    }

    /**
     * Bits 16–23 of rgb are red, 8–15 green, 0–7 blue; any top byte is ignored and alpha comes
     * from its own argument. Example: 0x58C8F0 gives 88, 200, 240.
     */
    public static void put(PoseStack.Pose pose, VertexConsumer verts, Vector3f v, int rgb, int alpha, float u, float vv) {
        verts.addVertex(pose, v.x, v.y, v.z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0) // full-bright sky + block light
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Same byte layout as the Vector3f overload.
     */
    public static void put(PoseStack.Pose pose, VertexConsumer verts, float x, float y, float z, float u, float v,
                    int rgb, int alpha) {
        verts.addVertex(pose, x, y, z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Here rgb goes whole to setColor(int), which reads it as ARGB, so a plain 0xRRGGBB value
     * arrives with alpha 0.
     */
    public static void put(PoseStack.Pose pose, VertexConsumer verts, float x, float y, float z, float u, float v, int rgb) {
        verts.addVertex(pose, x, y, z)
                .setColor(rgb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    /** A bare white, full-bright vertex in the z=0 plane of the pose. */
    public static void put(PoseStack.Pose pose, VertexConsumer verts, float x, float y, float u, float v) {
        // -1 is 0xFFFFFFFF: opaque white.
        verts.addVertex(pose, x, y, 0)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

}
