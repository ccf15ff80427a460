/*
 * Draws a chain or thread between two heights as two textured strips crossed along x and z, built
 * during the collector's geometry callback. tether picks texture and half-width, splits the height
 * range into repeat-length segments and hands each quad to strip, which writes four vertices
 * through vertex.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

// Draws a vertical chain or thread between two heights as two crossed,
// textured strips.
public final class WirePainter {
    public static final DataTicket<Boolean> VISIBLE = DataTicket.create(
        ModCommon.id("visible").toString(), Boolean.class);

    private static final Identifier CHAIN =
        ModCommon.id("textures/machine/chain.png");
    private static final Identifier THREAD =
        ModCommon.id("textures/machine/thread.png");

    // half the strip width
    private static final float HALF_CHAIN = 0.11F;
    private static final float HALF_THREAD = 0.03F;

    private WirePainter() {}

    public static void tether(PoseStack pose, SubmitNodeCollector collector,
            double carrier, double cargo, boolean chain, int light) {
        Identifier source = chain ? CHAIN : THREAD;
        float half = chain ? HALF_CHAIN : HALF_THREAD;
        // Both strips are submitted with the cutout entity render type for the chosen texture.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(source),
            (p, vc) -> {
            // The ends may come in either order; equal heights make the loop below draw nothing.
            double lo = Math.min(carrier, cargo), hi = Math.max(carrier, cargo);
            // one texture repeat per segment: a block for chain, four for thread
            double each = chain ? 1.0 : 4.0;
            // For a chain from 0 to 2.5 this makes segments 0–1, 1–2 and 2–2.5.
            for (double y0 = lo; y0 < hi; y0 += each) {
                double y1 = Math.min(hi, y0 + each);
                // The last segment in that example gets v = 0.5, showing half the texture instead
                // of squashing a full repeat into half a block.
                float span = (float) ((y1 - y0) / each); // v of the last, shorter segment
                Vec3 bl = new Vec3(0, y0, 0), br = new Vec3(0, y1, 0);
                Vec3 sx = new Vec3(half, 0, 0);
                Vec3 sz = new Vec3(0, 0, half);
                // two strips crossed along x and z so it reads from every side
                strip(p, vc, bl.subtract(sx), bl.add(sx), br.add(sx), br.subtract(sx), span, light);
                strip(p, vc, bl.subtract(sz), bl.add(sz), br.add(sz), br.subtract(sz), span, light);
            }
        });
    }

    private static void strip(PoseStack.Pose pose, VertexConsumer vc,
            Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, float span, int light) {
        vertex(pose, vc, v0, 0, 0, light);
        vertex(pose, vc, v1, 1, 0, light);
        vertex(pose, vc, v2, 1, span, light);
        vertex(pose, vc, v3, 0, span, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer v, Vec3 pos,
            float u, float vv, int light) {
        // Colour -1 sets every channel to full, leaving the texture untinted; the normal always
        // points up, so lighting is the same on every face.
        v.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
            .setColor(-1)
            .setUv(u, vv)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
