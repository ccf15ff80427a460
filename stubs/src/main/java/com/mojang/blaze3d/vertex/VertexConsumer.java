// Stand-in for Minecraft's VertexConsumer: takes vertices one attribute at a time; the posed forms transform first.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
                   float normalX, float normalY, float normalZ);

    default VertexConsumer setUv3(float u, float v) {
        return this;
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }

    default VertexConsumer setOverlay(int overlayCoords) {
        return setUv1(overlayCoords & 0xFFFF, overlayCoords >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int lightCoords) {
        return setUv2(lightCoords & 0xFFFF, lightCoords >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f moved = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(moved.x(), moved.y(), moved.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f moved = pose.transformPosition(x, y, new Vector2f());
        return addVertex(moved.x(), moved.y(), 0.0F);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f turned = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(turned.x(), turned.y(), turned.z());
    }

    /**
     * Adds nothing here; Minecraft's default writes the quad's four vertices through the pose with
     * the instance's colour and light.
     */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
    }
}
