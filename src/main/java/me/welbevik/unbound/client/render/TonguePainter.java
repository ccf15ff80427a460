/*
 * Builds a tongue mesh on the CPU between two points and submits it as custom geometry. submit
 * derives a frame of three perpendicular axes from the from-to direction and queues the same
 * drawing routine twice: once lit with the base texture, and once at full brightness with a
 * glowmask texture. tongue cuts the tube into segments and emits four side quads per segment, then
 * boxFaces closes the tip with a six-faced knob. Every face takes its UVs from face, which follows
 * the vanilla box texture layout, and quad and vertex write the vertices.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a tongue by hand as a textured tube between two points, capped with a knob box at the
 * far end. UVs follow the vanilla box layout of the given cube dimensions.
 */
public final class TonguePainter {
    private TonguePainter() {}

    /**
     * One tongue to draw.
     *
     * @param from where the tube starts
     * @param to   where the tube ends and the knob sits
     * @param tube the tube box, as {@code u, v, w, h, d, texSize}
     * @param knob the knob box, in the same layout
     */
    public record Shape(Vec3 from, Vec3 to, Identifier texture, int[] tube, int[] knob) {}

    /** Submits the tongue twice: lit with its texture, then its glowmask at full brightness. */
    public static void submit(Shape shape, PoseStack stack, SubmitNodeCollector collector, int lightCoords) {
        Vec3 run = shape.to().subtract(shape.from());
        double length = run.length();
        // Tongues shorter than 0.05 blocks draw nothing, which also keeps the division by length
        // below away from zero.
        if (length < 0.05) {
            return;
        }
        Vec3 forward = run.scale(1.0 / length);
        // side axis from world up; falls back to +X when the tongue points straight up or down
        Vec3 cross = forward.cross(new Vec3(0, 1, 0));
        Vec3 side = cross.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : cross.normalize();
        // Crossing side with forward gives an up axis at right angles to both, so side, up and
        // forward form the frame every face is built in.
        Vec3 up = side.cross(forward).normalize();
        int[] tube = shape.tube();
        int[] knob = shape.knob();
        // Every .png in the path is swapped, so tongue.png becomes tongue_glowmask.png.
        Identifier mask = shape.texture().withPath(path -> path.replace(".png", "_glowmask.png"));
        collector.submitCustomGeometry(stack, RenderTypes.entityCutout(shape.texture()),
                (pose, consumer) -> tongue(pose, consumer, shape, forward, side, up, length, tube, knob, lightCoords));
        // 15728880 is full-bright packed light
        collector.submitCustomGeometry(stack, RenderTypes.eyes(mask),
                (pose, consumer) -> tongue(pose, consumer, shape, forward, side, up, length, tube, knob, 15728880));
    }

    private static void tongue(PoseStack.Pose pose, VertexConsumer buffer, Shape shape,
                               Vec3 forward, Vec3 side, Vec3 up, double length,
                               int[] tube, int[] knob, int light) {
        // Knob depth in blocks; the knob centre sits 0.3 of it beyond the end point.
        double tail = knob[4] / 16.0;
        double span = Math.max(0.05, length);
        // Segment length is the tube depth in blocks but never under 0.25: a depth of 8 pixels
        // gives 0.5, and a depth of 2 gives 0.25.
        double step = Math.max(0.25, tube[4] / 16.0);
        // Dividing by 32 gives half the width in blocks, so a 2-pixel tube reaches 0.0625 to each
        // side of the centre line.
        Vec3 across = side.scale(tube[2] / 32.0);
        Vec3 rise = up.scale(tube[3] / 32.0);
        for (double distance = 0; distance < span; distance += step) {
            // With span 0.6 and step 0.25 the segments end at 0.25, 0.5 and 0.6, and the last one
            // has fraction 0.4.
            double next = Math.min(span, distance + step);
            // a shorter last segment uses only the matching part of the face's UV
            double fraction = (next - distance) / step;
            Vec3 a = shape.from().add(forward.scale(distance));
            Vec3 b = shape.from().add(forward.scale(next));
            float[] top = face(tube, "up");
            float[] bottom = face(tube, "down");
            float[] right = face(tube, "east");
            float[] left = face(tube, "west");
            // Top and bottom faces run V along the tongue and the two sides run U, so only that
            // coordinate is shortened.
            float top2 = top[1] + (top[3] - top[1]) * (float) fraction;
            float bottom2 = bottom[1] + (bottom[3] - bottom[1]) * (float) fraction;
            float right2 = right[0] + (right[2] - right[0]) * (float) fraction;
            float left2 = left[0] + (left[2] - left[0]) * (float) fraction;
            quad(pose, buffer, a.add(rise).subtract(across), a.add(rise).add(across),
                    b.add(rise).add(across), b.add(rise).subtract(across), top[0], top[1], top[2], top2, false, up, light);
            quad(pose, buffer, a.subtract(rise).add(across), a.subtract(rise).subtract(across),
                    b.subtract(rise).subtract(across), b.subtract(rise).add(across), bottom[0], bottom[1], bottom[2], bottom2, false, up.scale(-1), light);
            quad(pose, buffer, a.add(across).add(rise), a.add(across).subtract(rise),
                    b.add(across).subtract(rise), b.add(across).add(rise), right[0], right[1], right2, right[3], true, side, light);
            // The V bounds come reversed because this quad starts on its lower edge, so the upper
            // edge still gets the rectangle's top.
            quad(pose, buffer, a.subtract(across).subtract(rise), a.subtract(across).add(rise),
                    b.subtract(across).add(rise), b.subtract(across).subtract(rise), left[0], left[3], left2, left[1], true, side.scale(-1), light);
        }
        // Knob dimensions divided by 32 are half-extents along side, up and forward around that
        // centre.
        boxFaces(pose, buffer, new Box(shape.to().add(forward.scale(tail * 0.3)),
                        side.scale(knob[2] / 32.0), up.scale(knob[3] / 32.0), forward.scale(knob[4] / 32.0)),
                knob, side, up, forward, light);
    }

    private record Box(Vec3 centre, Vec3 across, Vec3 rise, Vec3 out) {
        Vec3 corner(int a, int b, int c) {
            // Each argument is -1 or 1 and picks which side of the centre the corner lies on along
            // that axis.
            return centre.add(across.scale(a)).add(rise.scale(b)).add(out.scale(c));
        }
    }

    private static void boxFaces(PoseStack.Pose pose, VertexConsumer buffer, Box box, int[] knob,
                                 Vec3 side, Vec3 up, Vec3 forward, int light) {
        float[] top = face(knob, "up");
        float[] bottom = face(knob, "down");
        float[] right = face(knob, "east");
        float[] left = face(knob, "west");
        float[] out = face(knob, "north");
        float[] far = face(knob, "south");
        quad(pose, buffer, box.corner(-1, 1, 1), box.corner(-1, 1, -1), box.corner(1, 1, -1), box.corner(1, 1, 1), top[0], top[1], top[2], top[3], true, up, light);
        quad(pose, buffer, box.corner(-1, -1, -1), box.corner(-1, -1, 1), box.corner(1, -1, 1), box.corner(1, -1, -1), bottom[0], bottom[1], bottom[2], bottom[3], true, up.scale(-1), light);
        // The north rectangle maps onto the face pointing along forward, and the south one onto
        // the face pointing back toward the tube.
        quad(pose, buffer, box.corner(-1, 1, 1), box.corner(1, 1, 1), box.corner(1, -1, 1), box.corner(-1, -1, 1), out[0], out[1], out[2], out[3], false, forward, light);
        quad(pose, buffer, box.corner(1, 1, -1), box.corner(-1, 1, -1), box.corner(-1, -1, -1), box.corner(1, -1, -1), far[0], far[1], far[2], far[3], false, forward.scale(-1), light);
        quad(pose, buffer, box.corner(1, 1, -1), box.corner(1, -1, -1), box.corner(1, -1, 1), box.corner(1, 1, 1), right[0], right[1], right[2], right[3], true, side, light);
        quad(pose, buffer, box.corner(-1, 1, 1), box.corner(-1, -1, 1), box.corner(-1, -1, -1), box.corner(-1, 1, -1), left[0], left[1], left[2], left[3], true, side.scale(-1), light);
    }

    /**
     * UV rectangle of one face in the vanilla box layout, as {@code u0, v0, u1, v1} divided by
     * the texture size.
     */
    private static float[] face(int[] box, String which) {
        int u = box[0];
        int v = box[1];
        int w = box[2];
        int h = box[3];
        int d = box[4];
        float s = box[5];
        // For u 0, v 0, w 2, h 2, d 4 this gives up at 4,0, down at 6,0, east at 0,4, west at 6,4,
        // north at 4,4 and south at 10,4; any name not listed falls to the south rectangle.
        int[] r = switch (which) {
            case "up"    -> new int[]{u + d, v, w, d};
            case "down"  -> new int[]{u + d + w, v, w, d};
            case "east"  -> new int[]{u, v + d, d, h};
            case "west"  -> new int[]{u + d + w, v + d, d, h};
            case "north" -> new int[]{u + d, v + d, w, h};
            default      -> new int[]{u + d + w + d, v + d, w, h};
        };
        // Dividing by the texture size turns pixels into 0 to 1 coordinates: with size 64 the up
        // rectangle above becomes 0.0625, 0, 0.09375, 0.0625.
        return new float[]{r[0] / s, r[1] / s, (r[0] + r[2]) / s, (r[1] + r[3]) / s};
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float u0, float v0, float u1, float v1, boolean swap, Vec3 normal, int light) {
        // With swap, V changes along the a-b edge and U changes between that edge and the c-d
        // edge; without it the two roles are exchanged.
        if (swap) {
            vertex(pose, buffer, a, u0, v0, normal, light);
            vertex(pose, buffer, b, u0, v1, normal, light);
            vertex(pose, buffer, c, u1, v1, normal, light);
            vertex(pose, buffer, d, u1, v0, normal, light);
        } else {
            vertex(pose, buffer, a, u0, v0, normal, light);
            vertex(pose, buffer, b, u1, v0, normal, light);
            vertex(pose, buffer, c, u1, v1, normal, light);
            vertex(pose, buffer, d, u0, v1, normal, light);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, Vec3 p, float u, float v, Vec3 n, int light) {
        // Colour -1 sets every channel to full, giving opaque white, and the normal is transformed
        // by the same pose as the position.
        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
