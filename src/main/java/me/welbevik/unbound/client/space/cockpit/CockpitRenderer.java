package me.welbevik.unbound.client.space.cockpit;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the cockpit model, its instruments and the weather and damage on its windows as
 * custom geometry submitted in several passes.
 */
public final class CockpitRenderer {
    private CockpitRenderer() {
    }

    /** Packed light value for full block and sky light. */
    private static final int FULL_BRIGHT = 15728880;

    /** Start angle and total sweep of the round dials, in degrees. */
    private static final float SWEEP_FROM = 215.0F;
    private static final float SWEEP = 250.0F;

    /* Render cost counters: frames submitted and nanoseconds spent building geometry. */
    private static long spentFrames;

    private static long spentNanos;

    /** Frames submitted and nanoseconds spent since the last reset; resets both when asked to. */
    public static long[] stats(boolean reset) {
        // The snapshot is taken before the reset, so the caller gets the totals being cleared.
        var result = new long[]{spentFrames, spentNanos};
        if (reset) {
            spentFrames = 0;
            spentNanos = 0;
        }
        return result;
    }

    /**
     * Pushes the cockpit pose, then queues up to five passes: the lit body; the glow with
     * instruments, sparks and cracks; the colour washes; and, when needed, the glass weather and
     * the ink. Without a model nothing is queued.
     */
    public static void submit(CockpitView.Frame frame, PoseStack poseStack, SubmitNodeCollector collector) {
        var model = frame.model;
        // Returning before pushPose keeps the pose stack balanced, and nothing is counted.
        if (model == null) {
            return;
        }

        poseStack.pushPose();
        /* Rotate around the pivot height, then move to the eye position. */
        poseStack.translate(0, frame.pivot, 0);
        poseStack.rotate(frame.orientation);
        // Subtracting the pivot undoes the first lift, so eyeUp is measured from the origin, not
        // from the pivot.
        poseStack.translate(0, frame.eyeUp - frame.pivot, frame.eyeForward);

        var boneMatrices = bones(frame, model);

        // One frame per submit. The nanoseconds are added by each pass when the collector runs it.
        spentFrames++;

        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityCutout(model.texture),
                (pose, vertexConsumer) -> {
                    final var start = System.nanoTime();
                    mesh(frame, model, boneMatrices, pose, vertexConsumer);
                    spentNanos += System.nanoTime() - start;
                }
        );

        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.eyes(model.glowTexture),
                (pose, vertexConsumer) -> {
                    final var start = System.nanoTime();
                    glow(frame, model, boneMatrices, pose, vertexConsumer);
                    /* The instruments, sparks and cracks go out in the same self-lit pass. */
                    gauges(frame, model, pose, vertexConsumer);
                    sparks(frame, model, pose, vertexConsumer);
                    cracks(frame, model, pose, vertexConsumer);
                    spentNanos += System.nanoTime() - start;
                }
        );

        /* Self-lit colour washes over the body: engine heat, tunnel, boost, alarm, night backlight and impact flash. */
        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.eyes(model.texture),
                (pose, vertexConsumer) -> {
                    final var start = System.nanoTime();
                    lights(frame, model, boneMatrices, pose, vertexConsumer);
                    spentNanos += System.nanoTime() - start;
                }
        );

        /* Frost and rain drops on the window panes. */
        if (frame.frost > 0.02f || frame.wet > 0.02f) {
            collector.submitCustomGeometry(
                    poseStack,
                    RenderTypes.eyes(GLASS),
                    (pose, vertexConsumer) -> {
                        final var start = System.nanoTime();
                        glass(frame, model, pose, vertexConsumer);
                        spentNanos += System.nanoTime() - start;
                    }
            );
        }

        /* Ink along the pane edges, blended translucently. */
        if (frame.ink > 0.02f) {
            collector.submitCustomGeometry(
                    poseStack,
                    RenderTypes.entityTranslucent(GLASS),
                    (pose, vertexConsumer) -> {
                        final var start = System.nanoTime();
                        ink(frame, model, pose, vertexConsumer);
                        spentNanos += System.nanoTime() - start;
                    }
            );
        }

        poseStack.popPose();
    }

    /**
     * One matrix per bone. The stick and throttle follow the controls, and every bone named with a
     * "sway" prefix follows the sway angles; other bones get an identity turn about their pivot.
     */
    private static Matrix4f[] bones(CockpitView.Frame frame, CockpitModel model) {
        var boneMatrices = new Matrix4f[model.bones.length];
        // Index 0 is left null because emit only reads entries for bone > 0, so bone 0 never
        // moves.
        for (int i = 1; i < boneMatrices.length; i++) {
            var bone = model.bones[i];
            var pivot = bone.pivot();

            var transform = new Matrix4f().translate(pivot);
            switch (bone.name()) {
                case "stick" -> transform
                        .rotateZ(frame.stickRoll * Mth.DEG_TO_RAD)
                        .rotateX(frame.stickPitch * Mth.DEG_TO_RAD);
                case "throttle" -> transform
                        .rotateX(frame.throttle * Mth.DEG_TO_RAD);
                default -> {
                    if (bone.name().startsWith("sway")) {
                        transform
                                .rotateZ(frame.swayZ * Mth.DEG_TO_RAD)
                                .rotateX(frame.swayX * Mth.DEG_TO_RAD);
                    }
                }
            }
            // Translating to the pivot, rotating and translating back turns the bone about its
            // pivot rather than about the model origin.
            boneMatrices[i] = transform.translate(-pivot.x, -pivot.y, -pivot.z);
        }
        return boneMatrices;
    }

    /**
     * The body faces, lit by the frame's light value. The alarm dims the interior and a strong
     * sun darkens the faces turned away from it.
     */
    private static void mesh(
            CockpitView.Frame frame,
            CockpitModel model,
            Matrix4f[] boneMatrices,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        // Alarm 1 dims interior faces to 60%; outside faces ignore it.
        float wash = 1.0f - 0.4f * frame.alarm;
        float direct = frame.sunPower;
        var at = new Vector3f();
        var normal = new Vector3f();
        for (var quad : model.quads) {
            /* Faces above the frame's detail level are skipped */
            if (quad.level > frame.level) {
                continue;
            }
            float brightness = quad.outside ? 1.0f : wash;
            if (direct > 0.02f) {
                // These are the modelled normals, not turned by bones. Example: a face turned
                // fully away (hit 0) in full sun (direct 1) keeps 74% outside, and 80% of wash
                // inside.
                float hit = Math.max(0.0f, quad.nx * frame.sun.x + quad.ny * frame.sun.y + quad.nz * frame.sun.z);
                brightness *= 1.0f - (quad.outside ? 0.26f : 0.20f) * direct * (1.0f - hit);
            }
            emit(quad, boneMatrices, pose, vertexConsumer, gray(brightness), frame.light, at, normal);
        }
    }

    /** The glowing faces at full brightness, flickering while sparks fly. */
    private static void glow(
            CockpitView.Frame frame,
            CockpitModel model,
            Matrix4f[] boneMatrices,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        // The product of the two sines tops 0.55 only now and then, and the glow drops to 45% for
        // those moments.
        int color = alpha(0xFFFFFF,
                frame.sparks > 0.05f && Mth.sin(frame.time * 37.0f) * Mth.sin(frame.time * 11.3f) > 0.55f ? 0.45f : 1.0f);
        var at = new Vector3f();
        var normal = new Vector3f();
        for (var quad : model.quads) {
            if (quad.glow && quad.level <= frame.level) {
                emit(quad, boneMatrices, pose, vertexConsumer, color, FULL_BRIGHT, at, normal);
            }
        }
    }

    /** Additive colour washes over the body faces, weighted by which way each face points. */
    private static void lights(
            CockpitView.Frame frame,
            CockpitModel model,
            Matrix4f[] boneMatrices,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        // flicker stays in 0.6..1.0 and pulse in 0.5..1.0.
        float flicker = 0.8f + 0.2f * Mth.sin(frame.time * 23.0f) * Mth.sin(frame.time * 7.1f);
        float pulse = 0.75f + 0.25f * Mth.sin(frame.time * 9.0f);
        float heat = frame.heat * flicker;
        float wake = frame.tunnel * pulse;
        /* Nothing lit: skip the pass entirely. */
        boolean lit = heat > 0.02f || wake > 0.02f || frame.boost > 0.02f || frame.alarm > 0.02f
                || frame.night > 0.05f || frame.impact > 0.02f;
        if (!lit) {
            return;
        }

        var at = new Vector3f();
        var normal = new Vector3f();

        for (var quad : model.quads) {
            if (quad.level > frame.level) {
                continue;
            }
            float r = 0.0f;
            float g = 0.0f;
            float b = 0.0f;
            float a = 0.0f;

            if (heat > 0.02f) {
                float s = heat * Mth.clamp(0.5f + 0.5f * (quad.nz * 0.85f - quad.ny * 0.2f + Math.abs(quad.nx) * 0.3f), 0.0f, 1.0f)
                        * (quad.outside ? 0.80f : 0.62f);
                r += s * ((frame.heatColor >> 16) & 0xFF) / 255.0f;
                g += s * ((frame.heatColor >> 8) & 0xFF) / 255.0f;
                b += s * (frame.heatColor & 0xFF) / 255.0f;
                a += s;
            }

            if (wake > 0.02f) {
                float s = wake * Mth.clamp(0.6f + 0.4f * quad.nz + 0.2f * quad.ny, 0.0f, 1.0f) * 0.70f;
                r += s * ((frame.roadColor >> 16) & 0xFF) / 255.0f;
                g += s * ((frame.roadColor >> 8) & 0xFF) / 255.0f;
                b += s * (frame.roadColor & 0xFF) / 255.0f;
                a += s;
            }

            if (frame.boost > 0.02f && quad.nz < 0.0f) {
                /* Boost only lights faces pointing backwards, in the engine colour */
                float s = frame.boost * (-quad.nz) * 0.3f;
                r += s * ((frame.engineColor >> 16) & 0xFF) / 255.0f;
                g += s * ((frame.engineColor >> 8) & 0xFF) / 255.0f;
                b += s * (frame.engineColor & 0xFF) / 255.0f;
                a += s;
            }

            if (frame.alarm > 0.02f) {
                float s = frame.alarm * (quad.outside ? 0.12f : 0.50f);
                r += s;
                g += s * 0.10f;
                b += s * 0.06f;
                a += s;
            }

            if (frame.night > 0.05f && quad.backlight > 0.02f) {
                float s = frame.night * quad.backlight * 0.60f;
                r += s * ((frame.glow >> 16) & 0xFF) / 255.0f;
                g += s * ((frame.glow >> 8) & 0xFF) / 255.0f;
                b += s * (frame.glow & 0xFF) / 255.0f;
                a += s;
            }

            if (frame.impact > 0.02f) {
                /* The impact flash whitens every face equally */
                float s = frame.impact * 0.30f;
                r += s;
                g += s;
                b += s;
                a += s;
            }

            // a is the summed weight of every wash that applied. Below 0.02 the face would be
            // nearly invisible and the divisions by a below would blow up, so the face is skipped.
            if (a < 0.02f) {
                continue;
            }

            // The colour is the weighted mean of the contributions and alpha is their total
            // weight, capped at 85%. Example: heat alone with s = 0.5 and heatColor 0xFF8000 gives
            // r 0.5, g about 0.25 and a 0.5, so roughly FF8000 at alpha 127.
            int color = ((int) (Math.min(0.85f, a) * 255.0f) << 24)
                    | (((int) (Math.min(1.0f, r / a) * 255.0f)) << 16)
                    | (((int) (Math.min(1.0f, g / a) * 255.0f)) << 8)
                    | ((int) (Math.min(1.0f, b / a) * 255.0f));

            emit(quad, boneMatrices, pose, vertexConsumer, color, FULL_BRIGHT, at, normal);
        }
    }

    /**
     * One textured quad out, transformed through its bone matrix when it belongs to a moving bone.
     */
    private static void emit(
            CockpitModel.Quad quad,
            Matrix4f[] boneMatrices,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            int color,
            int light,
            Vector3f at,
            Vector3f normal
    ) {
        // Bone 0, or any lower index, means the quad is drawn as modelled.
        var boneMatrix = quad.bone > 0 ? boneMatrices[quad.bone] : null;

        normal.set(quad.nx, quad.ny, quad.nz);
        if (boneMatrix != null) {
            // transformDirection ignores the matrix's translation, so only the bone's rotation
            // turns the normal.
            boneMatrix.transformDirection(normal);
        }

        // Each quad holds four vertices: 12 position floats and 8 UV floats.
        for (int i = 0; i < 4; i++) {
            at.set(quad.at[i * 3], quad.at[i * 3 + 1], quad.at[i * 3 + 2]);
            if (boneMatrix != null) {
                boneMatrix.transformPosition(at);
            }

            vertexConsumer.addVertex(pose, at.x, at.y, at.z)
                    .setColor(color)
                    .setUv(quad.uv[i * 2], quad.uv[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * Draws flat shapes on a gauge's plane, lifted slightly along its normal, using the model's
     * white texel so the vertex colour is the shape's colour.
     */
    private static final class Pen {
        private final PoseStack.Pose pose;
        private final VertexConsumer buffer;
        private final float u;
        private final float v;
        private CockpitModel.Gauge gauge;
        private float lift;

        Pen(PoseStack.Pose pose, VertexConsumer buffer, CockpitModel model) {
            this.pose = pose;
            this.buffer = buffer;
            this.u = model.whiteU;
            this.v = model.whiteV;
        }

        /**
         * Must run before any drawing, since gauge starts null. A later call changes the lift only
         * for the shapes drawn after it.
         */
        void on(CockpitModel.Gauge gauge, float lift) {
            this.gauge = gauge;
            this.lift = lift;
        }

        /**
         * Maps gauge coordinates, x along right and y along up, onto the gauge plane.
         */
        private void vertex(float x, float y, int color) {
            var at = gauge.at();
            var right = gauge.right();
            var up = gauge.up();
            var normal = gauge.normal();

            /* The lift is measured in gauge units, scaled like the right axis */
            float t = right.length() * lift;

            buffer.addVertex(
                            pose,
                            at.x + right.x * x + up.x * y + normal.x * t,
                            at.y + right.y * x + up.y * y + normal.y * t,
                            at.z + right.z * x + up.z * y + normal.z * t
                    )
                    .setColor(color)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(FULL_BRIGHT)
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }

        /**
         * Vertices go out in the order given, so callers choose the winding.
         */
        void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int color) {
            vertex(ax, ay, color);
            vertex(bx, by, color);
            vertex(cx, cy, color);
            vertex(dx, dy, color);
        }

        void rect(float x0, float y0, float x1, float y1, int color) {
            quad(x0, y0, x1, y0, x1, y1, x0, y1, color);
        }

        void line(float x0, float y0, float x1, float y1, float width, int color) {
            float dx = x1 - x0;
            float dy = y1 - y0;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length line has no direction and is skipped.
            if (length < 1.0e-4f) {
                return;
            }
            // (-dy, dx) scaled to half the width is the side offset.
            float nx = -dy / length * width * 0.5f;
            float ny = dx / length * width * 0.5f;
            quad(x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, x0 + nx, y0 + ny, color);
        }

        void arc(float inner, float outer, float startDeg, float endDeg, int color) {
            float span = endDeg - startDeg;
            // About one segment per 15 degrees, so a full 250-degree dial sweep makes ceil(250 /
            // 15) = 17 quads. A zero span still makes one empty quad.
            int steps = Math.max(1, (int) Math.ceil(Math.abs(span) / 15.0f));
            for (int i = 0; i < steps; i++) {
                float a0 = (startDeg + span * i / steps) * Mth.DEG_TO_RAD;
                float a1 = (startDeg + span * (i + 1) / steps) * Mth.DEG_TO_RAD;
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                // angle() falls as the value rises, so most gauge arcs have a negative span.
                // Swapping inner and outer then keeps every quad wound the same way.
                if (span > 0) {
                    quad(c0 * inner, s0 * inner, c0 * outer, s0 * outer, c1 * outer, s1 * outer, c1 * inner, s1 * inner, color);
                } else {
                    quad(c0 * outer, s0 * outer, c0 * inner, s0 * inner, c1 * inner, s1 * inner, c1 * outer, s1 * outer, color);
                }
            }
        }

        /** As arc, but around the given centre and in coarser steps. */
        void arcAt(float cx, float cy, float inner, float outer, float startDeg, float endDeg, int color) {
            float span = endDeg - startDeg;
            // A full circle comes out as 12 quads here.
            int steps = Math.max(1, (int) Math.ceil(Math.abs(span) / 30.0f));
            for (int i = 0; i < steps; i++) {
                float a0 = (startDeg + span * i / steps) * Mth.DEG_TO_RAD;
                float a1 = (startDeg + span * (i + 1) / steps) * Mth.DEG_TO_RAD;
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                if (span > 0) {
                    quad(cx + c0 * inner, cy + s0 * inner, cx + c0 * outer, cy + s0 * outer,
                            cx + c1 * outer, cy + s1 * outer, cx + c1 * inner, cy + s1 * inner, color);
                } else {
                    quad(cx + c0 * outer, cy + s0 * outer, cx + c0 * inner, cy + s0 * inner,
                            cx + c1 * inner, cy + s1 * inner, cx + c1 * outer, cy + s1 * outer, color);
                }
            }
        }

        /** An elliptical ring of the given radii and thickness. */
        void oval(float rx, float ry, float thickness, int color) {
            // Inner radii stop at 0, so a thickness above a radius fills to the centre.
            float irx = Math.max(0.0f, rx - thickness);
            float iry = Math.max(0.0f, ry - thickness);
            int steps = 20;
            for (int i = 0; i < steps; i++) {
                float a0 = Mth.TWO_PI * i / steps;
                float a1 = Mth.TWO_PI * (i + 1) / steps;
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                quad(c0 * irx, s0 * iry, c0 * rx, s0 * ry, c1 * rx, s1 * ry, c1 * irx, s1 * iry, color);
            }
        }

        /** A rounded dot built from three rectangles. */
        void dot(float cx, float cy, float size, int color) {
            // A centre column of half-width 0.55 × size and full height, plus two side pieces of
            // half-height 0.55 × size.
            float k = size * 0.55f;
            rect(cx - k, cy - size, cx + k, cy + size, color);
            rect(cx - size, cy - k, cx - k, cy + k, color);
            rect(cx + k, cy - k, cx + size, cy + k, color);
        }

        /** A ribbon from a to b whose width goes from wa to wb. */
        void taper(float ax, float ay, float bx, float by, float wa, float wb, int color) {
            float dx = bx - ax;
            float dy = by - ay;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (length < 1.0e-4f) {
                return;
            }
            // A half-unit sideways vector, scaled by each end's own width below.
            float nx = -dy / length * 0.5f;
            float ny = dx / length * 0.5f;
            quad(ax - nx * wa, ay - ny * wa, bx - nx * wb, by - ny * wb, bx + nx * wb, by + ny * wb, ax + nx * wa, ay + ny * wa, color);
        }

        /** A number from 0 to 9999 in 3x5 pixel digits, centred on cx. */
        void number(int value, float cx, float y, float scale, int color) {
            // Clamping keeps at most four digits and no minus sign, so every character indexes
            // DIGITS.
            String text = Integer.toString(Math.max(0, Math.min(9999, value)));
            // Each digit takes 3 columns plus a 1-column gap, less the trailing gap: four digits
            // span 15 × scale.
            float text_width = (text.length() * 4 - 1) * scale;
            float x = cx - text_width * 0.5f;
            for (int i = 0; i < text.length(); i++) {
                var glyph = DIGITS[text.charAt(i) - '0'];
                for (int r = 0; r < 5; r++) {
                    for (int c = 0; c < 3; c++) {
                        // Bit 2 is the leftmost column.
                        if (((glyph[r] >> (2 - c)) & 1) != 0) {
                            float px = x + (i * 4 + c) * scale;
                            // Row 0 is the top of the glyph, and y grows upward on the gauge
                            // plane.
                            float py = y + (4 - r) * scale;
                            rect(px, py, px + scale, py + scale, color);
                        }
                    }
                }
            }
        }
    }

    /** Packed 3x5 digit glyphs, row by row from the top. */
    private static final int[][] DIGITS = {
            {0b111, 0b101, 0b101, 0b101, 0b111},
            {0b010, 0b110, 0b010, 0b010, 0b111},
            {0b111, 0b001, 0b111, 0b100, 0b111},
            {0b111, 0b001, 0b111, 0b001, 0b111},
            {0b101, 0b101, 0b111, 0b001, 0b001},
            {0b111, 0b100, 0b111, 0b001, 0b111},
            {0b111, 0b100, 0b111, 0b101, 0b111},
            {0b111, 0b001, 0b010, 0b010, 0b010},
            {0b111, 0b101, 0b111, 0b101, 0b111},
            {0b111, 0b101, 0b111, 0b001, 0b111},
    };

    /**
     * Draws every gauge of the model. needle and crit are the frame's two accent colours, and a
     * kind not listed draws nothing.
     */
    private static void gauges(
            CockpitView.Frame frame,
            CockpitModel model,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        var pen = new Pen(pose, vertexConsumer, model);
        int needle = frame.glow;
        int crit = frame.glowSecond;

        for (var gauge : model.gauges) {
            /* Lift the readouts a little off their bezels */
            pen.on(gauge, 0.15f);

            switch (gauge.kind()) {
                case "dial" -> dial(frame, pen, gauge, needle, crit);
                case "pearl" -> pearl(frame, pen, gauge, needle, crit);
                case "sector" -> sector(frame, pen, gauge, needle, crit);
                case "tube" -> tube(frame, pen, gauge, needle, crit);
                case "lamp" -> lamp(frame, pen, gauge, needle, crit);
                case "bar" -> bar(frame, pen, gauge, crit);
                case "beads" -> beads(frame, pen, gauge, crit);
                case "scope" -> {
                    /* Scopes stay dark at the lowest detail level */
                    if (frame.level > 0) {
                        scope(frame, pen, gauge, needle, crit);
                    }
                }

                case "scan" -> scan(frame, pen, gauge, needle, crit);
                case "hold" -> hold(frame, pen, gauge, needle, model.family.equals("rift"));
                case "finds" -> finds(frame, pen, gauge, needle, crit);
                case "sight" -> sight(frame, pen, gauge, needle);
                case "ring" -> ring(frame, pen, gauge, needle, crit);
            }
        }
    }

    private static float angle(float value) {
        // Value 0 points at 215 degrees and value 1 at -35. The clamp lets the needle overshoot to
        // 1.06, i.e. -50 degrees, and no further.
        return SWEEP_FROM - SWEEP * Mth.clamp(value, 0.0f, 1.06f);
    }

    private static float value(CockpitView.Frame frame, String id) {
        return switch (id) {
            case "speed" -> frame.speed;
            case "thrust" -> frame.thrust;
            case "fuel" -> frame.fuel;
            case "jump" -> frame.jump;
            // Any other id, an unknown one included, reads the hull.
            default -> frame.hull;
        };
    }

    private static int tone(CockpitView.Frame frame, String id, int needle, int crit) {
        return switch (id) {
            case "jump" -> crit;
            case "fuel" -> frame.fuel < 0.15f ? 0xFF4A30 : frame.fuelColor;
            case "hull" -> frame.hull < 0.25f ? 0xFF4A30 : 0x6CF47C;
            default -> needle;
        };
    }

    private static void dial(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();
        float value = value(frame, gauge.id());

        /* At the lowest detail level only the needle is drawn */
        int point = 0xFFF4F0E0;
        if (frame.level == 0) {
            float degrees = angle(value) * Mth.DEG_TO_RAD;
            pen.on(gauge, 0.30f);
            pen.line(
                    -Mth.cos(degrees) * 1.2f, -Mth.sin(degrees) * 1.2f,
                    Mth.cos(degrees) * (radius - 0.4f), Mth.sin(degrees) * (radius - 0.4f),
                    0.9f, point
            );
            return;
        }

        switch (gauge.id()) {
            case "speed" -> {
                /* While reversing, the readout and the needle take the second colour */
                boolean reverse = frame.lamps[8] > 0;
                zone(pen, radius, 0.0f, frame.cruise, value, needle);
                zone(pen, radius, frame.cruise, 1.0f, value, crit);
                pen.number(frame.speedNumber, 0.0f, -radius - 0.4f, 1.00f,
                        alpha(reverse ? crit : needle, 0.95f));
                if (reverse) {
                    // crit is plain RGB, so full alpha is added here.
                    point = 0xFF000000 | crit;
                }
            }

            case "thrust" -> {
                zone(pen, radius, 0.0f, 0.55f, value, needle);
                zone(pen, radius, 0.55f, 1.0f, value, crit);
            }

            case "fuel" -> {
                /* Red warning zone at the low end */
                zone(pen, radius, 0.0f, 0.15f, value, 0xFF4A30);
                zone(pen, radius, 0.15f, 1.0f, value, needle);
            }

            default -> {
                zone(pen, radius, 0.0f, 0.25f, value, 0xFF4A30);
                zone(pen, radius, 0.25f, 1.0f, value, 0x6CF47C);
            }
        }

        float degrees = angle(value) * Mth.DEG_TO_RAD;
        pen.on(gauge, 0.30f);
        pen.line(
                -Mth.cos(degrees) * 1.2f, -Mth.sin(degrees) * 1.2f,
                Mth.cos(degrees) * (radius - 0.4f), Mth.sin(degrees) * (radius - 0.4f),
                0.9f, point
        );
        pen.rect(-0.8f, -0.8f, 0.8f, 0.8f, 0xFF9AA4B8);
    }

    private static void zone(Pen pen, float radius, float from, float to, float value, int color) {
        // The fill is clamped into the zone. Example: in the fuel zone 0.15..1 with fuel 0.1,
        // filled = 0.15, so there is no bright part and the whole zone is faint.
        float filled = Mth.clamp(value, from, to);
        float inner = radius + 0.10f;
        float outer = radius + 0.90f;
        if (filled > from) {
            pen.arc(inner, outer, angle(from), angle(filled), alpha(color, 0.95f));
        }
        if (to > filled) {
            pen.arc(inner, outer, angle(filled), angle(to), alpha(color, 0.30f));
        }
    }

    /**
     * A round gauge with a filled rim arc, a tapered needle with side hands, a light running
     * along the needle and a tip dot.
     */
    private static void pearl(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();
        String id = gauge.id();
        /* Large gauges get digits and a thicker needle */
        boolean large = radius > 6f;
        float value = value(frame, id);
        /* While reversing, speed and thrust switch to the second colour */
        boolean reverse = (id.equals("speed") || id.equals("thrust")) && frame.lamps[8] > 0;
        int accent = reverse ? crit : tone(frame, id, needle, crit);

        float spin = angle(value) * Mth.DEG_TO_RAD;
        float cos = Mth.cos(spin);
        float sin = Mth.sin(spin);
        /* Needle length, up to the inner edge of the rim */
        float length = radius - 0.70f;

        if (frame.level > 0) {
            /* The filled part of the rim ... */
            pen.arc(radius - 0.70f, radius, angle(0.0f), angle(value), alpha(accent, 0.60f));
            /* ... and the rest, faintly */
            pen.arc(radius - 0.40f, radius, angle(value), angle(1.0f), alpha(accent, 0.16f));

            if (id.equals("speed")) {
                float cruise = angle(frame.cruise) * Mth.DEG_TO_RAD;
                pen.dot(Mth.cos(cruise) * (radius - 0.35f), Mth.sin(cruise) * (radius - 0.35f), 0.7f, alpha(crit, 0.95f));
                if (large) {
                    pen.number(frame.speedNumber, 0.0f, -radius + 1.5f, 0.80f, alpha(accent, 0.9f));
                }
            }
        }

        pen.on(gauge, 0.30f);
        pen.taper(0.0f, 0.0f, cos * length, sin * length, large ? 1.4f : 1.0f, 0.4f, alpha(accent, 0.95f));

        if (frame.level > 0) {
            /* Two short hands branching off the needle */
            float hubX = cos * length * 0.5f;
            float hubY = sin * length * 0.5f;
            float reach = length * (large ? 0.30f : 0.24f);
            pen.taper(hubX, hubY, hubX + Mth.cos(spin + 0.7f) * reach, hubY + Mth.sin(spin + 0.7f) * reach, 0.6f, 0.2f, alpha(accent, 0.70f));
            pen.taper(hubX * 1.3f, hubY * 1.3f, hubX * 1.3f + Mth.cos(spin - 0.7f) * reach,
                    hubY * 1.3f + Mth.sin(spin - 0.7f) * reach, 0.6f, 0.2f, alpha(accent, 0.70f));

            /* A white highlight on the needle and a light running out along it */
            pen.on(gauge, 0.40f);
            pen.taper(0.0f, 0.0f, cos * length * 0.85f, sin * length * 0.85f, 0.5f, 0.15f, alpha(0xFFFFFF, 0.70f));
            // Offsetting the phase by the radius keeps gauges of different sizes out of step. Each
            // light run repeats every 1.25 time units.
            float shine = (frame.time * 0.8f + radius * 0.37f) % 1.0f;
            // Fades as 1 - shine², so the light dies out toward the tip.
            pen.dot(cos * length * shine, sin * length * shine, 0.5f, alpha(0xFFFFFF, 0.9f * (1.0f - shine * shine)));
        }

        pen.dot(0.0f, 0.0f, large ? 1.2f : 0.9f, alpha(accent, 1.0f));
        /* White dot at the needle tip */
        pen.dot(cos * length, sin * length, 0.55f, 0xFFFFFFFF);
    }

    private static float sweep(float value) {
        /* The sector's angle, from 166 degrees down to 14 */
        return 166.0f - 152.0f * Mth.clamp(value, 0.0f, 1.06f) / 1.06f;
    }

    private static void sector(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();
        float value = value(frame, gauge.id());
        boolean reverse = frame.lamps[8] > 0;

        if (frame.level > 0) {
            /* Below and above the cruise mark in the two colours */
            band(pen, radius, 0.0f, frame.cruise, value, needle);
            band(pen, radius, frame.cruise, 1.0f, value, crit);

            /* The speed digits, when the gauge has room for them below */
            if (gauge.h() > 0.0f) {
                pen.number(frame.speedNumber, 0.0f, -gauge.h(), 1.0f, alpha(reverse ? crit : needle, 0.95f));
            }
        }

        /* The needle takes the second colour while reversing */
        float degrees = sweep(value) * Mth.DEG_TO_RAD;
        pen.on(gauge, 0.30f);
        // The needle pivots at (0, 0.2), just above the hub rectangle below.
        pen.taper(0.0f, 0.2f, Mth.cos(degrees) * (radius - 2.4f), 0.2f + Mth.sin(degrees) * (radius - 2.4f), 1.9f, 0.7f,
                reverse ? 0xFF000000 | crit : 0xFFF4E4C8);
        pen.rect(-1.3f, -0.4f, 1.3f, 1.1f, 0xFF9A8E80);
    }

    /** One band of the sector gauge, filled up to the value and faint beyond it. */
    private static void band(Pen pen, float radius, float from, float to, float value, int color) {
        float filled = Mth.clamp(value, from, to);
        float inner = radius - 1.9f;
        float outer = radius - 0.2f;
        if (filled > from) {
            pen.arc(inner, outer, sweep(from), sweep(filled), alpha(color, 0.95f));
        }
        if (to > filled) {
            pen.arc(inner, outer, sweep(filled), sweep(to), alpha(color, 0.26f));
        }
    }

    /** A vertical tube filled to the value, pulsing when low or while jumping. */
    private static void tube(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float halfX = gauge.w() * 0.5f;
        float height = gauge.h();
        String id = gauge.id();
        float value = Mth.clamp(value(frame, id), 0.0f, 1.0f);
        /* Nothing to draw in an empty tube */
        if (value < 0.004f) {
            return;
        }
        int color = tone(frame, id, needle, crit);
        // Pulses between 0.2 and 1.0 when fuel is under 15% or the hull under 25%. The jump pulse
        // below replaces it.
        float beat = (id.equals("fuel") && frame.fuel < 0.15f) || (id.equals("hull") && frame.hull < 0.25f) ? 0.6f + 0.4f * Mth.sin(frame.time * 8.0f) : 1.0f;
        if (id.equals("jump") && frame.jumping) {
            beat = 0.7f + 0.3f * Mth.sin(frame.time * 10.0f);
        }

        float bottom = -height * 0.5f;
        float top = bottom + height * value;
        pen.rect(-halfX, bottom, halfX, top, alpha(color, 0.82f * beat));

        if (frame.level == 0) {
            return;
        }

        /* Highlights on the left edge and the fill line */
        pen.on(gauge, 0.25f);
        pen.rect(-halfX, bottom, -halfX + 0.7f, top, alpha(0xFFFFFF, 0.30f));
        // max keeps the fill-line highlight within the fill on very short tubes.
        pen.rect(-halfX, Math.max(bottom, top - 0.7f), halfX, top, alpha(0xFFFFFF, 0.60f * beat));
        if (top - bottom > 3.0f) {
            /* One bubble rising and wobbling sideways */
            float shine = (frame.time * 0.33f + Math.abs(gauge.at().x()) * 9.0f) % 1.0f;
            float y = bottom + 0.5f + (top - bottom - 1.6f) * shine;
            float sx = halfX * 0.35f * Mth.sin(shine * 17.0f);
            pen.rect(sx - 0.4f, y - 0.4f, sx + 0.4f, y + 0.4f, alpha(0xFFFFFF, 0.55f * (1.0f - shine * 0.6f)));
        }
    }

    /** A warning lamp matched to CockpitView.LAMPS by the gauge id, each in its own colour. */
    private static void lamp(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        int light = -1;
        // There is no break, so with a repeated name the last match wins.
        for (int i = 0; i < CockpitView.LAMPS.length; i++) {
            if (CockpitView.LAMPS[i].equals(gauge.id())) {
                light = i;
            }
        }
        // An id not in LAMPS, or a lamp at or near 0, draws nothing.
        if (light < 0 || frame.lamps[light] <= 0.01f) {
            return;
        }

        int color = switch (light) {
            case 0 -> 0xFF7A28;
            case 1 -> 0x9CF0FF;
            case 2 -> 0xC078FF;
            case 3 -> 0xFFD848;
            case 4 -> 0xFFB030;
            case 5 -> 0xFF3A28;
            case 6 -> 0x6CF47C;
            case 7 -> needle;
            // Index 8 and any beyond use crit.
            default -> crit;
        };

        /* A round bead with a highlight, or a plain rectangle */
        if (gauge.style().equals("bead")) {
            pen.dot(0.0f, 0.0f, gauge.radius(), alpha(color, 0.85f * frame.lamps[light]));
            if (frame.level > 0) {
                pen.on(gauge, 0.25f);
                pen.rect(-gauge.radius() * 0.5f, gauge.radius() * 0.10f, -gauge.radius() * 0.05f, gauge.radius() * 0.55f,
                        alpha(0xFFFFFF, 0.50f * frame.lamps[light]));
            }
            return;
        }

        float halfX = gauge.w() * 0.5f;
        float halfY = gauge.h() * 0.5f;
        pen.rect(-halfX, -halfY, halfX, halfY, alpha(color, 0.78f * frame.lamps[light]));
    }

    /** The jump charge as a row of segments, vertical or horizontal. */
    private static void bar(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int crit) {
        boolean vertical = gauge.style().equals("v");
        float length = vertical ? gauge.h() : gauge.w();
        float half = (vertical ? gauge.w() : gauge.h()) * 0.5f;
        // Vertical bars get about one segment per 2 units, at least one; horizontal bars always
        // have 14.
        int steps = vertical ? Math.max(1, Math.round(length / 2.0f)) : 14;
        float step = length / steps;
        // Rounded, so jump 0.5 lights 7 of 14 segments.
        int lit = Math.round(Mth.clamp(frame.jump, 0.0f, 1.0f) * steps);
        for (int i = 0; i < lit; i++) {
            /* A chase of light along the lit segments while jumping */
            float chase = frame.jumping ? 0.6f + 0.4f * Mth.sin(frame.time * 10.0f - i * 0.8f) : 1.0f;
            float low = -length * 0.5f + i * step;
            if (vertical) {
                pen.rect(-half, low + 0.25f, half, low + step - 0.25f, alpha(crit, 0.90f * chase));
            } else {
                pen.rect(low + 0.25f, -half, low + step - 0.25f, half, alpha(crit, 0.90f * chase));
            }
        }
    }

    /** The jump charge as a string of beads sagging in the middle. */
    private static void beads(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int crit) {
        // At least two beads, so count - 1 below never divides by zero.
        int count = Math.max(2, Math.round(gauge.n()));
        float span = gauge.w();
        int lit = Math.round(Mth.clamp(frame.jump, 0.0f, 1.0f) * count);
        for (int i = 0; i < lit; i++) {
            /* Parabolic sag, rounded to whole units */
            float x = -1.0f + 2.0f * i / (count - 1);
            float px = -span * 0.5f + span * i / (count - 1);
            float py = -Math.round(gauge.sag() * (1.0f - x * x));
            float shine = frame.jumping ? 0.6f + 0.4f * Mth.sin(frame.time * 10.0f - i * 0.8f) : 1.0f;
            pen.dot(px, py, 1.15f, alpha(crit, 0.90f * shine));
            if (frame.level > 0) {
                pen.rect(px - 0.6f, py + 0.1f, px - 0.1f, py + 0.6f, alpha(0xFFFFFF, 0.60f * shine));
            }
        }
    }

    /** Half-width of the scope silhouette at height t: a circle of radius w, or a superellipse of half-axes w and h. */
    private static float halfWidth(boolean pointed, float w, float h, float t) {
        if (!pointed) {
            // h plays no part in the round shape; rows past the radius give 0.
            return (float) Math.sqrt(Math.max(0.0f, w * w - t * t));
        }
        // At t = 0 the width is w. It narrows as |t| / h rises to the power 1.6667 and is 0 from
        // |t| = h.
        return w * (float) Math.sqrt(Math.max(0.0, 1.0 - Math.pow(Math.min(1.0f, Math.abs(t) / h), 1.6667)));
    }

    /**
     * Binary search for how far one can go from (ox, oy) along (dx, dy) before leaving the
     * scope silhouette.
     */
    private static float edge(boolean pointed, float w, float h, float ox, float oy, float dx, float dy) {
        float lo = 0.0f;
        // Nine halvings of [0, 2w] pin the edge to within 2w / 512. The result is the last
        // distance known to be inside, or 0 if even the first probe is out.
        float hi = 2.0f * w;
        for (int i = 0; i < 9; i++) {
            float s = (lo + hi) * 0.5f;
            float y = oy + dy * s;
            if (Math.abs(y) < h && Math.abs(ox + dx * s) <= halfWidth(pointed, w, h, y)) {
                lo = s;
            } else {
                hi = s;
            }
        }
        return lo;
    }

    /**
     * A scope: an artificial horizon when the frame asks for one, otherwise a radar with a
     * scan ring and blips. "port" scopes can be covered by a shutter.
     */
    private static void scope(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        boolean eye = gauge.style().equals("eye");
        boolean port = gauge.style().equals("port");
        // Round scopes use the radius for both half-axes.
        float w = eye ? gauge.w() : gauge.radius();
        float h = eye ? gauge.h() : gauge.radius();

        /* Fully shut: only the shutter */
        if (port && frame.shutter > 0.985f) {
            shutter(pen, gauge, h, 1.0f);
            return;
        }

        if (frame.horizon) {
            float rad = frame.roll * Mth.DEG_TO_RAD;
            float cos = Mth.cos(rad);
            float sin = Mth.sin(rad);
            // Pitch maps 60 degrees to the full half-height, clamped to 85% of it so the line
            // stays inside the silhouette. Beyond about 51 degrees the horizon stops moving.
            float off = Mth.clamp(-frame.pitch / 60.0f, -0.85f, 0.85f) * h;
            /* A point on the horizon line and the line's normal */
            float ox = -sin * -off;
            float oy = cos * -off;
            float nx = -sin;
            float ny = cos;
            for (float y = -h + 0.5f; y < h; y += 1.0f) {
                float half = halfWidth(eye, w, h, y);
                /* The part of this row on the lower side of the horizon */
                float left = -half;
                float right = half;
                // side is the signed distance of the row's point at x = 0 from the horizon line.
                // Along the row it changes by nx per unit of x, so the lower part ends where nx·x
                // + side reaches zero, at x = -side / nx.
                float side = ny * (y - oy) - nx * ox;
                // With a level horizon the distance does not change along the row, so the whole
                // row is either below the line and fully drawn, or skipped.
                if (Math.abs(nx) < 0.001f) {
                    if (side >= 0.0f) {
                        continue;
                    }
                } else {
                    float cut = -side / nx;
                    if (nx > 0) {
                        right = Math.min(right, cut);
                    } else {
                        left = Math.max(left, cut);
                    }
                }
                if (right - left > 0.05f) {
                    pen.rect(left, y - 0.5f, right, y + 0.5f, alpha(crit, 0.26f));
                }
            }
            /* The horizon line, clipped to the silhouette */
            pen.on(gauge, 0.25f);
            float fwd = edge(eye, w, h, ox, oy, cos, sin);
            float back = edge(eye, w, h, ox, oy, -cos, -sin);
            pen.line(ox - cos * back, oy - sin * back, ox + cos * fwd, oy + sin * fwd, 0.7f, alpha(needle, 0.95f));
            /* The fixed aircraft symbol */
            pen.on(gauge, 0.35f);
            pen.rect(-5.0f, -0.4f, -1.6f, 0.4f, 0xFFF4F0E0);
            pen.rect(1.6f, -0.4f, 5.0f, 0.4f, 0xFFF4F0E0);
            pen.rect(-0.5f, -0.5f, 0.5f, 0.5f, 0xFFF4F0E0);
        } else {
            if (eye) {
                pen.arc(h * 0.56f - 0.3f, h * 0.56f + 0.3f, 0.0f, 360.0f, alpha(needle, 0.36f));
                pen.rect(-0.4f, -h * 0.34f, 0.4f, h * 0.34f, alpha(needle, 0.55f));
                /* The scan ring, following the silhouette */
                if (frame.scan >= 0.0f) {
                    pen.oval(w * 0.90f * frame.scan, h * 0.90f * frame.scan, 0.6f, alpha(needle, 0.9f * (1.0f - frame.scan * 0.6f)));
                }
            } else {
                /* Range ring and centre cross */
                pen.arc(h * 0.5f - 0.2f, h * 0.5f + 0.2f, 0.0f, 360.0f, alpha(needle, 0.30f));
                pen.rect(-0.3f, -1.6f, 0.3f, 1.6f, alpha(needle, 0.45f));
                pen.rect(-1.6f, -0.3f, 1.6f, 0.3f, alpha(needle, 0.45f));
                if (frame.scan >= 0.0f) {
                    float r = frame.scan * h;
                    pen.arc(Math.max(0.0f, r - 0.60f), r, 0.0f, 360.0f, alpha(needle, 0.90f * (1.0f - frame.scan * 0.6f)));
                }
            }

            /* The blips */
            pen.on(gauge, 0.30f);
            for (int i = 0; i < frame.blips; i++) {
                float py = frame.blipY[i] * (h - 0.9f);
                float px = frame.blipX[i] * (w - 0.9f);
                if (eye) {
                    /* Kept inside the eye silhouette */
                    float edge = Math.max(0.0f, halfWidth(true, w, h, py) - 1.0f);
                    px = Mth.clamp(px, -edge, edge);
                }
                int color = alpha(frame.blipColor[i], 0.95f);
                /* Marked blips get a pulsing ring */
                if (frame.blipRing[i]) {
                    float swell = 1.5f + 0.4f * Mth.sin(frame.time * 6.0f);
                    pen.arcAt(px, py, swell - 0.45f, swell, 0.0f, 360.0f, color);
                }
                float d = frame.blipRing[i] ? 0.7f : 0.5f;
                pen.rect(px - d, py - d, px + d, py + d, color);
            }
        }

        if (port && frame.shutter > 0.02f) {
            shutter(pen, gauge, h, frame.shutter);
        }
    }

    /** The shutter closing down over a round port: one-unit slats in repeating tints. */
    private static void shutter(Pen pen, CockpitModel.Gauge gauge, float r, float closed) {
        pen.on(gauge, 0.45f);
        // The edge moves from r when open to -r when shut; closed 0.5 gives edge 0, covering the
        // upper half.
        float edge = r - 2.0f * r * closed;
        int i = 0;
        // Slats run from the top down in one-unit steps. i counts every slat, skipped ones too, so
        // the tint cycle stays tied to position.
        for (float y = r - 0.5f; y > edge - 0.5f; y -= 1.0f, i++) {
            /* The port's half-width at this slat */
            float half = (float) Math.sqrt(Math.max(0.0f, r * r - y * y));
            // Near the top and bottom of the circle the slat would be a sliver, so it is left out.
            if (half < 0.3f) {
                continue;
            }
            /* The slat, clipped to the shutter's lower edge */
            float top = Math.max(y - 0.5f, edge);
            if (y + 0.5f - top < 0.05f) {
                continue;
            }
            int tone = switch (i % 4) {
                case 0 -> 0xFF6A5A4C;
                case 3 -> 0xFF17120F;
                default -> 0xFF3C332C;
            };
            pen.rect(-half, top, half, y + 0.5f, tone);
        }
    }

    /**
     * The scanner: rings, a recharge arc, a rotating sweep (faster in space), the scan ping and
     * the marks, which brighten as the sweep passes over them.
     */
    private static void scan(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();

        /* Outer and inner rings */
        pen.arc(radius - 0.4f, radius, 0.0f, 360.0f, alpha(needle, 0.34f));
        pen.arc(radius * 0.5f - 0.2f, radius * 0.5f + 0.2f, 0.0f, 360.0f, alpha(needle, 0.22f));

        /* Recharge arc until the scanner is ready */
        if (frame.scanReady < 0.995f) {
            // Runs clockwise from 12 o'clock (negative span): ready 0.25 draws a quarter circle.
            pen.arc(radius - 1.1f, radius - 0.4f, 90.0f, 90.0f - 360.0f * Mth.clamp(frame.scanReady, 0.0f, 1.0f), alpha(crit, 0.85f));
        }

        /* The sweep with its fading trail */
        float angle = 90.0f - frame.time * (frame.space ? 140.0f : 36.0f) % 360.0f;
        float reach = radius - 0.6f;
        // Angles above the current one are where the sweep has just been, so the trail covers
        // those 16 to 40 degrees.
        pen.arc(0.0f, reach, angle, angle + 16.0f, alpha(needle, frame.space ? 0.34f : 0.20f));
        pen.arc(0.0f, reach, angle + 16.0f, angle + 40.0f, alpha(needle, frame.space ? 0.15f : 0.08f));

        pen.on(gauge, 0.25f);
        pen.line(0.0f, 0.0f, Mth.cos(angle * Mth.DEG_TO_RAD) * reach, Mth.sin(angle * Mth.DEG_TO_RAD) * reach, 0.5f,
                alpha(needle, frame.space ? 0.95f : 0.50f));

        /* The scan ping */
        if (frame.scan >= 0.0f) {
            float r = frame.scan * radius;
            pen.arc(Math.max(0.0f, r - 0.7f), r, 0.0f, 360.0f, alpha(crit, 0.9f * (1.0f - frame.scan * 0.6f)));
        }

        /* The marks, brightest just after the sweep has passed them */
        pen.on(gauge, 0.35f);
        for (int i = 0; i < frame.marks; i++) {
            float x = frame.markX[i] * (radius - 1.2f);
            float y = frame.markY[i] * (radius - 1.2f);
            /* Fraction of a turn since the sweep passed: 0 just passed, near 1 about to pass again */
            float dark = Mth.positiveModulo((float) Math.toDegrees(Mth.atan2(y, x)) - angle, 360.0f) / 360.0f;
            float glow = 1.0f - dark;
            // Squaring makes the glow drop fast after the pass: alpha runs from 1.0 just after the
            // sweep down to 0.45 before the next one.
            pen.dot(x, y, 0.80f, alpha(frame.markColor[i], 0.45f + 0.55f * glow * glow));
        }
        /* Centre dot */
        pen.rect(-0.45f, -0.45f, 0.45f, 0.45f, alpha(0xFFFFFF, 0.90f));
    }

    /**
     * The cargo hold fill as a grid of cells (offset round beads on rift hulls), turning amber
     * from 85% and pulsing red when full, with the percentage above.
     */
    private static void hold(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, boolean cubic) {
        float radius = gauge.radius();
        float value = Mth.clamp(frame.hold, 0.0f, 1.0f);
        // Above 99.5% counts as full.
        boolean capped = value > 0.995f;
        int color = capped ? 0xFF5A38 : value >= 0.85f ? 0xFFB030 : needle;
        float pulse = capped ? 0.65f + 0.35f * Mth.sin(frame.time * 6.0f) : 1.0f;

        int cols = cubic ? 4 : 3;
        int rows = cubic ? 3 : 4;
        float left = -radius * 0.86f;
        float bottom = radius * 0.24f;
        float spanW = radius * 1.56f;
        // Odd rows of the bead layout shift by half a pitch, so the width is shared among cols +
        // 0.5 pitches.
        float pitchX = spanW / (cols + (cubic ? 0.5f : 0.0f));
        // Rows share the span from -0.86 to 0.24 of the radius, 1.1 × radius in all.
        float pitchY = (bottom - left) / rows;
        float cells = value * cols * rows;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells fill in order, row by row from the bottom. Example: hold 0.54 with 12
                // cells gives 6.48, so six full cells and the seventh at 0.48.
                float fill = Mth.clamp(cells - (row * cols + col), 0.0f, 1.0f);
                float x = -spanW * 0.5f + col * pitchX + (cubic && row % 2 == 1 ? pitchX * 0.5f : 0.0f);
                float y = left + row * pitchY;
                // Empty cells still show at 13%, so the grid stays visible.
                int tone = alpha(color, (0.13f + 0.77f * fill) * pulse);
                if (cubic) {
                    pen.dot(x + pitchX * 0.5f, y + pitchY * 0.5f, Math.min(pitchX, pitchY) * 0.5f - 0.2f, tone);
                } else {
                    pen.rect(x + 0.35f, y + 0.3f, x + pitchX - 0.35f, y + pitchY - 0.3f, tone);
                    /* Highlight along the top of filled cells */
                    if (fill > 0.5f) {
                        pen.rect(x + 0.35f, y + pitchY - 0.8f, x + pitchX - 0.35f, y + pitchY - 0.3f,
                                alpha(0xFFFFFF, 0.28f * pulse));
                    }
                }
            }
        }

        pen.on(gauge, 0.25f);
        pen.number(Math.round(value * 100.0f), 0.0f, radius * 0.40f, 0.80f, alpha(color, 0.95f * pulse));
    }

    /**
     * Finds: four tally columns in their category colours, a scan-ready bar, and a spectrum
     * strip with tracks placed from the spectrum value.
     */
    private static void finds(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();
        float strip = radius * 1.50f;
        float lane = strip / 4.0f;
        float bottom = -radius * 0.60f;
        float step = radius * 0.98f / 6.0f;
        int finds = 0;
        for (int i = 0; i < 4; i++) {
            float left = -strip * 0.5f + i * lane + 0.4f;
            float right = left + lane - 0.8f;
            // Columns show at most six segments, but the finds total counts every tally in full.
            int lit = Math.min(6, frame.tally[i]);
            finds += frame.tally[i];
            int color = CockpitView.FIND_COLORS[i];
            for (int seg = 0; seg < 6; seg++) {
                float low = bottom + seg * step;
                pen.rect(left, low + 0.2f, right, low + step - 0.2f, alpha(color, seg < lit ? 0.92f : 0.10f));
            }
            pen.rect(left, bottom - 1.5f, right, bottom - 0.6f, alpha(color, 0.70f));
        }
        /* With nothing found in space, a line wanders up and down the columns */
        if (finds == 0 && frame.space) {
            float wave = 0.5f + 0.5f * Mth.sin(frame.time * 1.7f);
            float y = bottom + 6 * step * wave;
            pen.rect(-strip * 0.5f, y - 0.25f, strip * 0.5f, y + 0.25f, alpha(needle, 0.55f));
        }
        /* The scan-ready bar */
        pen.rect(-strip * 0.30f, -radius * 0.94f, -strip * 0.30f + strip * 0.60f * Mth.clamp(frame.scanReady, 0.0f, 1.0f), -radius * 0.94f + 0.5f,
                alpha(crit, 0.80f));

        /* The spectrum strip */
        float plotTop = radius * 0.50f;
        float plotBottom = radius * 0.82f;
        float plotWidth = radius * 1.24f;
        float bin = plotWidth / SPECTRUM.length;
        for (int i = 0; i < SPECTRUM.length; i++) {
            float x = -plotWidth * 0.5f + i * bin;
            // The strip is dimmer while tracks are drawn over it.
            pen.rect(x, plotTop, x + bin, plotBottom, alpha(SPECTRUM[i], frame.spectrum == 0 ? 0.20f : 0.12f));
        }
        if (frame.spectrum == 0) {
            return;
        }

        /* Five tracks at positions from a linear congruential sequence seeded by the spectrum value */
        pen.on(gauge, 0.25f);
        int state = frame.spectrum;
        for (int i = 0; i < 5; i++) {
            // Java int overflow wraps modulo 2^32, so this is well defined. Bits 16 to 25 give a
            // value 0..1023, and the same spectrum value always places the same tracks.
            state = state * 1103515245 + 12345;
            float bright = ((state >>> 16) & 1023) / 1023.0f;
            float cx = -plotWidth * 0.5f + 0.3f + (plotWidth - 0.6f) * bright;
            float flicker = 0.80f + 0.20f * Mth.sin(frame.time * 5.0f + i * 1.9f);
            pen.rect(cx - 0.30f, plotTop - 0.30f, cx + 0.30f, plotBottom + 0.30f,
                    alpha(SPECTRUM[Math.min(SPECTRUM.length - 1, (int) (bright * SPECTRUM.length))], flicker));
        }
        pen.rect(-plotWidth * 0.5f, plotBottom + 0.5f, plotWidth * 0.5f, plotBottom + 0.9f, alpha(frame.spectrumColor, 0.85f));
    }

    /** Colours of the spectrum strip's bins, left to right. */
    private static final int[] SPECTRUM = {
            0xFF5040, 0xFF9038, 0xFFD848, 0x8CF060,
            0x48E8C8, 0x58A8FF, 0x8870FF, 0xC060F0
    };

    /**
     * The gun sight: corner brackets closing in as the lock builds, a centre cross, weapon heat
     * and arming cells, the shield bar, and the driver and rack indicators.
     */
    private static void sight(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle) {
        float radius = gauge.radius();
        float lock = Mth.clamp(frame.lock, 0.0f, 1.0f);
        boolean trigger = lock > 0.9f;
        int color = lock > 0.5f ? 0xFF5038 : needle;

        float flash = trigger ? 0.75f + 0.25f * Mth.sin(frame.time * 9.0f) : 1.0f;
        /* The brackets close in as the lock builds */
        float extent = Mth.lerp(lock, radius * 0.78f, radius * 0.46f);
        float ell = radius * 0.36f;
        int shine = alpha(color, 0.95f * flash);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float cx = sx * extent;
                float cy = sy * extent;
                // Each horizontal arm runs from its corner ell back toward the centre; min and max
                // keep the rectangle ordered on either side.
                pen.rect(Math.min(cx, cx - sx * ell), cy - 0.45f, Math.max(cx, cx - sx * ell), cy + 0.45f, shine);
                // The vertical arm stops 0.45 short where it meets the horizontal arm, so the
                // translucent corner is not drawn twice.
                pen.rect(cx - 0.45f, Math.min(cy, cy - sy * ell) + (sy > 0 ? 0.0f : 0.45f), cx + 0.45f, Math.max(cy, cy - sy * ell) - (sy > 0 ? 0.45f : 0.0f), shine);
            }
        }

        /* The centre cross */
        int pip = alpha(needle, 0.80f);
        pen.rect(-2.6f, -0.25f, -1.0f, 0.25f, pip);
        pen.rect(1.0f, -0.25f, 2.6f, 0.25f, pip);
        pen.rect(-0.25f, 1.0f, 0.25f, 2.6f, pip);
        pen.rect(-0.25f, -2.6f, 0.25f, -1.0f, pip);
        pen.rect(-0.4f, -0.4f, 0.4f, 0.4f, alpha(color, 1.0f));
        /* A diamond once locked */
        if (trigger) {
            pen.on(gauge, 0.25f);
            float len = radius * 0.34f;
            pen.line(-len, 0.0f, 0.0f, len, 0.5f, shine);
            pen.line(0.0f, len, len, 0.0f, 0.5f, shine);
            pen.line(len, 0.0f, 0.0f, -len, 0.5f, shine);
            pen.line(0.0f, -len, -len, 0.0f, 0.5f, shine);
        }

        /* One cell per hardpoint along the bottom, lit for armed ones in the gun heat colour */
        int muzzles = Math.max(1, frame.hardpoints);
        float width = 2.6f;
        float gap = 0.8f;
        // Centres the row: three cells span 3 × 2.6 + 2 × 0.8 = 9.4, starting at -4.7.
        float start = -(muzzles * width + (muzzles - 1) * gap) * 0.5f;
        for (int i = 0; i < muzzles; i++) {
            float cx = start + i * (width + gap);
            /* Overheated guns blink */
            int light = frame.gunHeat > 1.0f ? Mth.sin(frame.time * 22.0f) > 0.0f ? 0xFF3020 : 0x802018 : frame.gunHeat > 0.5f
                    ? 0xFF6A28 : 0xFFB030;
            pen.rect(cx, -radius * 0.98f, cx + width, -radius * 0.98f + 1.1f, alpha(i < frame.armed ? light : 0xFFB030, i < frame.armed ? 0.95f : 0.25f));
        }

        /* The shield bar along the top; blinks red when down */
        if (frame.shield >= 0.0f) {
            float seat = radius * 0.62f;
            pen.rect(-seat, radius * 0.86f, seat, radius * 0.86f + 1.0f, alpha(0x7AD4FF, 0.20f));
            if (frame.shield > 0) {
                pen.rect(-seat, radius * 0.86f, -seat + seat * 2.0f * frame.shield, radius * 0.86f + 1.0f,
                        alpha(frame.shield > 0.3f ? 0x7AD4FF : 0xFF7A28, 0.95f));
            } else if (Mth.sin(frame.time * 14.0f) > 0.0f) {
                pen.rect(-seat, radius * 0.86f, seat, radius * 0.86f + 1.0f, alpha(0xFF3020, 0.95f));
            }
        }

        /* Driver indicator on the left edge, rack indicator and its pack count on the right */
        if (frame.driver > 0) {
            pen.rect(-radius * 0.98f, -1.6f, -radius * 0.98f + 1.1f, 1.6f, alpha(0x7AD4FF, frame.driver > 1 ? 0.95f : 0.30f));
        }
        if (frame.rack > 0) {
            pen.rect(radius * 0.98f - 1.1f, -1.6f, radius * 0.98f, 1.6f, alpha(frame.packs == 0 ? 0xFF3020 : 0xFFD27A, frame.rack > 1 ? 0.95f : 0.30f));
            /* One notch per pack, at most seven */
            for (int i = 0; i < Math.min(7, Math.max(0, frame.packs)); i++) {
                pen.rect(radius * 0.98f - 1.1f, 2.4f + i * 1.1f, radius * 0.98f - 0.3f, 3.1f + i * 1.1f, alpha(0xFFD27A, 0.9f));
            }
        }
    }

    /**
     * The ring speedometer: a filled arc up to the cruise mark, five segments beyond it, a
     * tapered needle, the speed digits and two thrust lamps.
     */
    private static void ring(CockpitView.Frame frame, Pen pen, CockpitModel.Gauge gauge, int needle, int crit) {
        float radius = gauge.radius();
        float value = Mth.clamp(frame.speed, 0.0f, 1.06f);
        boolean reverse = frame.lamps[8] > 0;

        float band = radius - 1.9f;
        /* The arc up to the cruise mark */
        float ceiling = Mth.clamp(frame.cruise, 0.05f, 0.95f);
        float accelerate = Math.min(value, ceiling);
        if (accelerate > 0.0f) {
            pen.arc(band, radius, angle(0.0f), angle(accelerate), alpha(needle, 0.95f));
        }
        if (ceiling > accelerate) {
            pen.arc(band, radius, angle(accelerate), angle(ceiling), alpha(needle, 0.24f));
        }
        /* Five segments past the cruise mark, lit once the speed reaches them */
        float chase = reverse ? 0.75f + 0.25f * Mth.sin(frame.time * 12.0f) : 1.0f;
        {
            int steps = 5;
            // Each segment covers 15% to 80% of its step, leaving gaps. Example: ceiling 0.5 makes
            // steps of 0.1 and the first segment 0.515..0.58.
            float step = (1.0f - ceiling) / steps;
            for (int i = 0; i < steps; i++) {
                float from = ceiling + step * (i + 0.15f);
                pen.arc(band - 0.5f, radius + 0.3f, angle(from), angle(ceiling + step * (i + 0.8f)),
                        alpha(crit, value >= from ? 0.95f * chase : 0.34f));
            }
        }

        /* The needle, in the second colour while reversing */
        float degrees = angle(value) * Mth.DEG_TO_RAD;
        pen.on(gauge, 0.30f);
        pen.taper(Mth.cos(degrees) * (band - 1.1f), Mth.sin(degrees) * (band - 1.1f), Mth.cos(degrees) * (radius + 0.3f), Mth.sin(degrees) * (radius + 0.3f), 0.5f, 1.7f,
                reverse ? 0xFF000000 | crit : 0xFFFFFFFF);

        /* The speed digits, smaller for four places */
        int digits = frame.speedNumber;
        pen.number(digits, 0.0f, -2.6f, digits > 999 ? 0.80f : 1.00f, alpha(reverse ? crit : needle, 0.98f));

        /* Two thrust lamps: above 30% and above 80% */
        float thrust = frame.thrust;
        pen.rect(-2.6f, -4.6f, -0.4f, -3.9f, alpha(needle, thrust > 0.3f ? 0.90f : 0.20f));
        pen.rect(0.4f, -4.6f, 2.6f, -3.9f, alpha(crit, thrust > 0.8f ? 0.95f * chase : 0.20f));
    }

    /**
     * Sparks flying off in arcs, drawn on the plane of the first gauge. More of them appear as
     * frame.sparks grows; the count follows the quality setting.
     */
    private static void sparks(CockpitView.Frame frame, CockpitModel model, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        if (frame.sparks < 0.05f || model.gauges.length == 0) {
            return;
        }

        var pen = new Pen(pose, vertexConsumer, model);
        pen.on(model.gauges[0], 1.5f);
        int streaks = Quality.cues(10);
        for (int i = 0; i < streaks; i++) {
            float seed = i * 0.618f;
            // Each spark runs on a 2.6-unit cycle and shows only in its first 0.9, about a third
            // of the time.
            float t = (frame.time * 0.7f + seed * 3.1f) % 2.6f;
            // Thresholds are 0.15, 0.27, 0.39, 0.51 and 0.63 by i % 5, so at sparks 0.3 only two
            // sparks in five show.
            if (t > 0.9f || frame.sparks < 0.15f + (i % 5) * 0.12f) {
                continue;
            }
            /* How far along its arc the spark is, 0..1 */
            float fall = t / 0.9f;
            /* Alternating sides, arcing up then down */
            float x = (i % 2 == 0 ? -1.0f : 1.0f) * 30.0f + Mth.sin(seed * 12.9f) * 9.0f * fall;
            // The -22 × fall² term bends the path over: up first, then down past the start.
            float y = -4.0f + (10.0f + Mth.cos(seed * 7.3f) * 6.0f) * fall - 22.0f * fall * fall;
            float size = 0.55f * (1.0f - fall * 0.6f);
            /* Pale yellow, then orange, then a fading red */
            pen.rect(x - size, y - size, x + size, y + size,
                    fall < 0.3f ? 0xFFFFF4C8 : fall < 0.65f ? 0xFFFFB040 : alpha(0xFF5020, 0.8f));
        }
    }

    /** Frost and rain drops on each window pane. */
    private static void glass(CockpitView.Frame frame, CockpitModel model, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        for (int p = 0; p < model.panes.length; p++) {
            var c = model.panes[p].corners();
            // The normal comes from corners 0, 1 and 2, and their order decides which side it
            // faces. Strips, ferns and drops all use it.
            var normal = new Vector3f(c[1]).sub(c[0]).cross(new Vector3f(c[2]).sub(c[0])).normalize();

            if (frame.frost > 0.02f) {
                frost(frame, model, pose, vertexConsumer, c, normal);
            }
            if (frame.wet > 0.02f && frame.level > 0) {
                drops(frame, pose, vertexConsumer, c, normal, p, model.cell, model.glass);
            }
        }
    }

    /**
     * Frost growing inward from every pane edge in four texture bands, plus fern patterns in the
     * corners. The frost level picks how many bands are solid and how far the next one has faded in.
     */
    private static void frost(
            CockpitView.Frame frame,
            CockpitModel model,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Vector3f[] c,
            Vector3f normal
    ) {
        // grown runs 0..4: solid counts complete bands and growing is the fraction of the next.
        // Example: frost 0.6 gives 2.4, so band 1 is drawn at 0.72 and band 2 at 0.72 × 0.4.
        float grown = Mth.clamp(frame.frost, 0.0f, 1.0f) * 4.0f;
        // Frost 1 gives 4 solid bands and nothing growing.
        int solid = Math.min(4, (int) grown);
        float growing = grown - solid;
        var centre = new Vector3f(c[0]).add(c[1]).add(c[2]).add(c[3]).mul(0.25f);

        var axis = new Vector3f();
        var into = new Vector3f();
        int lit = FULL_BRIGHT;
        /* Dimmer at night */
        float payload = 1.0f - 0.60f * frame.night;
        // Night 1 scales the frost tint to 40%.
        int white = 0xFF000000 | (Math.round(206.0f * payload) << 16) | (Math.round(228.0f * payload) << 8) | Math.round(250.0f * payload);

        /* A strip along each edge */
        for (int i = 0; i < 4; i++) {
            var a = c[i];
            float len = axis.set(c[(i + 1) % 4]).sub(a).length();
            if (len < 1.0e-4f) {
                continue;
            }
            axis.div(len);
            /* Direction from the edge toward the pane centre, perpendicular to the edge */
            into.set(centre).sub(a);
            // Removing the along-edge part leaves the inward direction square to the edge even
            // when the pane is not a rectangle.
            into.sub(new Vector3f(axis).mul(into.dot(axis)));
            if (into.lengthSquared() < 1.0e-8f) {
                continue;
            }
            into.normalize();
            if (solid > 0) {
                // Only one solid strip is drawn, with the texture row of the highest complete
                // band.
                strip(pose, vertexConsumer, a, axis, into, normal, len, model.cell, solid - 1, alpha(white, 0.72f), lit);
            }
            if (solid < 4 && growing > 0.02f) {
                strip(pose, vertexConsumer, a, axis, into, normal, len, model.cell, solid, alpha(white, 0.72f * growing), lit);
            }
        }

        /* A fern in each corner */
        for (int i = 0; i < 4; i++) {
            var corner = c[i];
            // A corner that coincides with the previous one has no second edge to grow a fern
            // along.
            if (corner.distanceSquared(c[(i + 3) % 4]) < 1.0e-8f) {
                continue;
            }
            /* Skip a degenerate next corner */
            var first = c[(i + 1) % 4];
            if (first.distanceSquared(corner) < 1.0e-8f) {
                first = c[(i + 2) % 4];
            }
            var along = new Vector3f(first).sub(corner);
            var toCap = new Vector3f(c[(i + 3) % 4]).sub(corner);
            float la = along.length();
            float lc = toCap.length();
            if (la < 1.0e-4f || lc < 1.0e-4f) {
                continue;
            }
            along.div(la);
            toCap.div(lc);
            if (along.dot(toCap) < -0.95f) {
                continue; // nearly straight corner: no fern
            }
            /* Fern size: at most 32 cells and 30% of the shorter edge */
            float fern = Math.min(32.0f * model.cell, 0.3f * Math.min(la, lc));
            if (solid > 0) {
                fern(pose, vertexConsumer, corner, along, toCap, normal, fern, solid - 1, alpha(white, 0.8f), lit);
            }
            if (solid < 4 && growing > 0.02f) {
                fern(pose, vertexConsumer, corner, along, toCap, normal, fern, solid, alpha(white, 0.8f * growing), lit);
            }
        }
    }

    /** One fern quad in a pane corner, its texture picked by the frost band. */
    private static void fern(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Vector3f corner,
            Vector3f along,
            Vector3f toCap,
            Vector3f normal,
            float fern,
            int band,
            int color,
            int light
    ) {
        // Each band has its own 32-texel column of the 256-texel texture, starting at 64; 0.125 is
        // 32 / 256.
        float u0 = (64.0f + 32.0f * band) / 256.0f;
        float u1 = u0 + 0.125f;
        float v0 = 0.0f;
        float v1 = 0.125f;
        // Corner, corner + along, that + toCap, then corner + toCap: a parallelogram with sides of
        // length fern.
        var a = new Vector3f(along).mul(fern).add(corner);
        var b = new Vector3f(toCap).mul(fern).add(a);
        var d = new Vector3f(toCap).mul(fern).add(corner);
        vertexConsumer.addVertex(pose, corner.x, corner.y, corner.z).setColor(color).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
        vertexConsumer.addVertex(pose, a.x, a.y, a.z).setColor(color).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
        vertexConsumer.addVertex(pose, b.x, b.y, b.z).setColor(color).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
        vertexConsumer.addVertex(pose, d.x, d.y, d.z).setColor(color).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
    }

    /** Ink along every pane edge: two dark bands, one pulsing, and a pulsing lighter band. */
    private static void ink(CockpitView.Frame frame, CockpitModel model, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        float drawn = Mth.clamp(frame.ink, 0.0f, 1.0f);
        // living runs 0..1.
        float living = 0.5f + 0.5f * Mth.sin(frame.time * 6.3f);
        int light = FULL_BRIGHT;
        int deep = 0xFF040A10;
        int bright = 0xFF0C3A38;

        var axis = new Vector3f();
        var into = new Vector3f();
        for (int p = 0; p < model.panes.length; p++) {
            var c = model.panes[p].corners();
            var normal = new Vector3f(c[1]).sub(c[0]).cross(new Vector3f(c[2]).sub(c[0])).normalize();
            var centre = new Vector3f(c[0]).add(c[1]).add(c[2]).add(c[3]).mul(0.25f);

            for (int e = 0; e < 4; e++) {
                var a0 = c[e];
                float len = axis.set(c[(e + 1) % 4]).sub(a0).length();
                if (len < 1.0e-4f) {
                    continue;
                }
                axis.div(len);
                into.set(centre).sub(a0);
                into.sub(new Vector3f(axis).mul(into.dot(axis)));
                if (into.lengthSquared() < 1.0e-8f) {
                    continue;
                }
                into.normalize();

                // Drawn in this order in the translucent pass: the steady deep band, the pulsing
                // deep band, then the lighter band on top.
                strip(pose, vertexConsumer, a0, axis, into, normal, len, model.cell, 2, alpha(deep, 0.92f * drawn), light);
                strip(pose, vertexConsumer, a0, axis, into, normal, len, model.cell, 3, alpha(deep, 0.80f * drawn * (0.45f + 0.55f * living)), light);
                strip(pose, vertexConsumer, a0, axis, into, normal, len, model.cell, 0, alpha(bright, 0.55f * drawn * living), light);
            }
        }

    }

    /**
     * A textured strip along one edge, reaching inward by 16 cells, tiled every 64 cells along
     * the edge; the band selects a 16-texel row of the texture.
     */
    private static void strip(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Vector3f start,
            Vector3f along,
            Vector3f into,
            Vector3f normal,
            float length,
            float cell,
            int band,
            int color,
            int light
    ) {
        // A full tile spans u 0..0.25, 64 of 256 texels, and a shorter last piece gets a
        // proportional u, so the texture is cut rather than stretched. Example: a 100-cell edge
        // makes one 64-cell tile and a 36-cell piece ending at u 0.140625.
        float tile = 64.0f * cell;
        float width = 16.0f * cell;
        // Band n selects texel rows 16n to 16n + 16 of 256.
        float v0 = band * 16.0f / 256.0f;
        float v1 = v0 + 16.0f / 256.0f;

        // The tolerance stops rounding error from leaving a zero-length piece at the end.
        for (float run = 0.0f; run < length - 1.0e-5f; run += tile) {
            float piece = Math.min(tile, length - run);
            float u1 = piece / tile * 0.25f;
            float ax = start.x + along.x * run;
            float ay = start.y + along.y * run;
            float az = start.z + along.z * run;
            float bx = ax + along.x * piece;
            float by = ay + along.y * piece;
            float bz = az + along.z * piece;
            vertexConsumer.addVertex(pose, ax, ay, az).setColor(color).setUv(0.0f, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
            vertexConsumer.addVertex(pose, bx, by, bz).setColor(color).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
            vertexConsumer.addVertex(pose, bx + into.x * width, by + into.y * width, bz + into.z * width).setColor(color).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, normal.x, normal.y, normal.z);
            vertexConsumer.addVertex(pose, ax + into.x * width, ay + into.y * width, az + into.z * width).setColor(color).setUv(0.0f, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * Crack pattern: ten jagged rays from the impact point plus two web rings, each segment
     * tagged with the crack level (1 to 3) at which it appears.
     */
    private static final int[] CRACK_RAYS = {4, 7, 10};
    private static final int[] CRACK_STEPS = {2, 4, 6};
    /**
     * Keyed only by pane index, so pane p of every model shares one pattern. The fixed seed per
     * index makes it the same on every run.
     */
    private static final Map<Integer, float[][]> CRACKS = new HashMap<>();
    /** The crack segments of a pane, built once from a seeded random and cached; each entry is ax, ay, bx, by, level. */
    private static float[][] crackLines(int pane) {
        return CRACKS.computeIfAbsent(pane, i -> {
            var rng = new Random(97 + i * 31L);
            var built = new ArrayList<float[]>();
            /* Ray points per ray and step, for the web rings */
            var points = new float[10][7][2];
            for (int ray = 0; ray < 10; ray++) {
                float ang = ray * Mth.TWO_PI / 10 + (rng.nextFloat() - 0.5f) * 0.5f;
                float x = 0.0f;
                float y = 0.0f;
                for (int step = 1; step <= 6; step++) {
                    /* Each step turns a little and runs 4 to 7.5 units */
                    ang += (rng.nextFloat() - 0.5f) * 0.7f;
                    float s = 4.0f + rng.nextFloat() * 3.5f;
                    float nx = x + Mth.cos(ang) * s;
                    float ny = y + Mth.sin(ang) * s;
                    int tier = 3;
                    for (int k = 2; k >= 0; k--) {
                        // The loop runs from k = 2 down to 0 and overwrites, so the smallest
                        // qualifying k wins. Example: ray 5, step 3 meets k = 2 and k = 1 but not
                        // k = 0 (5 is not below 4), so it gets level 2. A segment outside all
                        // three limits stays at level 3.
                        if (ray < CRACK_RAYS[k] && step <= CRACK_STEPS[k]) {
                            tier = k + 1;
                        }
                    }
                    built.add(new float[]{x, y, nx, ny, tier});
                    points[ray][step][0] = nx;
                    points[ray][step][1] = ny;
                    x = nx;
                    y = ny;
                }
            }
            /* Inner web ring through the first seven rays at level 2, outer rings at level 3 */
            for (int ray = 0; ray < 7; ray++) {
                // Joins the step-1 points of rays 0 to 6 in a closed loop, with 6 wrapping back to
                // 0.
                built.add(new float[]{points[ray][1][0], points[ray][1][1],
                        points[(ray + 1) % 7][1][0], points[(ray + 1) % 7][1][1], 2});
            }
            // The outer rings join the step-2 and step-3 points of all ten rays, with ray 9
            // wrapping back to 0.
            for (int r = 0; r < 10; r++) {
                for (int s = 2; s <= 3; s++) {
                    built.add(new float[]{points[r][s][0], points[r][s][1],
                            points[(r + 1) % 10][s][0], points[(r + 1) % 10][s][1], 3});
                }
            }
            return built.toArray(float[][]::new);
        });
    }

    /** Draws the cracks on every pane, each line as a dark shadow under a light stroke. */
    private static void cracks(
            CockpitView.Frame frame,
            CockpitModel model,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        if (frame.cracks <= 0) {
            return;
        }
        int hot = alpha(gray(1.0f - 0.5f * frame.night), 0.80f);
        int dark = alpha(0x0C1420, 0.45f);

        var a = new Vector3f();
        var b = new Vector3f();
        for (int p = 0; p < model.panes.length; p++) {
            int level = frame.cracks - (p == 0 ? 0 : 1); // the first pane cracks one level earlier than the others
            if (level <= 0) {
                continue;
            }
            var c = model.panes[p].corners();
            /* Pane size in cells */
            float df = model.cell;
            // Pane extents in cells. Crack segments are laid out in cell units and divided by
            // these to become fractions of the pane.
            float px = new Vector3f(c[1]).sub(c[0]).length() / df;
            float py = new Vector3f(c[3]).sub(c[0]).length() / df;
            // On a pane under one cell across, the cell offsets would reach past the whole pane,
            // so such a pane gets no cracks.
            if (px < 1.0f || py < 1.0f) {
                continue;
            }
            var normal = new Vector3f(c[1]).sub(c[0]).cross(new Vector3f(c[2]).sub(c[0])).normalize();
            /* Impact point in pane coordinates */
            float cx = p == 0 ? 0.27f : 0.55f;
            float cy = p == 0 ? 0.36f : 0.40f;
            float w = 0.42f * df;
            for (var line : crackLines(p)) {
                if (line[4] > level) {
                    continue;
                }
                // Endpoints are clamped to 3..97% of the pane, so rays that would run off the
                // glass end bunched along the margin instead.
                on(c, Mth.clamp(cx + line[0] / px, 0.03f, 0.97f), Mth.clamp(cy + line[1] / py, 0.03f, 0.97f), a);
                on(c, Mth.clamp(cx + line[2] / px, 0.03f, 0.97f), Mth.clamp(cy + line[3] / py, 0.03f, 0.97f), b);
                /* The offset shadow first, then the line itself */
                stroke(pose, vertexConsumer, model, a, b, normal, w, w * 0.9f, dark);
                stroke(pose, vertexConsumer, model, a, b, normal, w, 0.00f, hot);
            }
        }
    }

    /** Bilinear point on the pane at (u, v), u along corners 0 to 1 and v from that edge toward 3 to 2. */
    private static void on(Vector3f[] c, float u, float v, Vector3f out) {
        float e0x = Mth.lerp(u, c[0].x, c[1].x);
        float e0y = Mth.lerp(u, c[0].y, c[1].y);
        float e0z = Mth.lerp(u, c[0].z, c[1].z);
        float e1x = Mth.lerp(u, c[3].x, c[2].x);
        float e1y = Mth.lerp(u, c[3].y, c[2].y);
        float e1z = Mth.lerp(u, c[3].z, c[2].z);
        out.set(Mth.lerp(v, e0x, e1x), Mth.lerp(v, e0y, e1y), Mth.lerp(v, e0z, e1z));
    }

    /** A strip from a to b of the given width across the face, shifted sideways and down by the offset. */
    private static void stroke(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            CockpitModel model,
            Vector3f a,
            Vector3f b,
            Vector3f normal,
            float width,
            float lift,
            int color
    ) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float dz = b.z - a.z;
        // c = normal × (b - a) lies in the face and runs across the segment. Its length is zero
        // when the points coincide or the segment runs along the normal, and the check below
        // rejects that case.
        float cx = normal.y * dz - normal.z * dy;
        float cy = normal.z * dx - normal.x * dz;
        float cz = normal.x * dy - normal.y * dx;
        float l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (l < 1.0e-7f) {
            return;
        }
        // Dividing by l makes the side offset exactly width / 2 long, whatever the segment length.
        float half = width * 0.5f / l;
        float ox = cx / l * lift;
        // The extra -lift on y drops the shadow straight down in pose space as well as sideways. A
        // lift of 0 leaves the stroke on the segment.
        float oy = cy / l * lift - lift;
        float oz = cz / l * lift;
        float sx = cx * half;
        float sy = cy * half;
        float sz = cz * half;
        for (var q : new float[][]{{a.x - sx + ox, a.y - sy + oy, a.z - sz + oz},
                {b.x - sx + ox, b.y - sy + oy, b.z - sz + oz},
                {b.x + sx + ox, b.y + sy + oy, b.z + sz + oz},
                {a.x + sx + ox, a.y + sy + oy, a.z + sz + oz}}) {
            vertexConsumer.addVertex(pose, q[0], q[1], q[2]).setColor(color).setUv(model.whiteU, model.whiteV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * Rain drops running down a pane from the corner 0-1 edge toward the corner 3-2 edge, faster
     * and longer with speed; the count follows the quality setting and the wetness.
     */
    private static void drops(
            CockpitView.Frame frame,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Vector3f[] c,
            Vector3f normal,
            int pane,
            float cell,
            int glass
    ) {
        // The count comes from Quality.particles(30), scaled by wetness and rounded.
        int count = Math.round(Quality.particles(30) * frame.wet);
        float payload = 1.0f - 0.60f * frame.night;
        int tint = 0xFF000000 | (Math.round(255.0f * payload) << 16) | (Math.round(255.0f * payload) << 8) | Math.round(255.0f * payload);
        float speed = 0.12f + frame.speed * 0.9f;

        var shadow = new Vector3f();
        var shadowEnd = new Vector3f();
        var center = new Vector3f();
        /* Across the pane along the corner 0-1 edge; down the pane within its plane, toward corner 3 */
        var across = new Vector3f(c[1]).sub(c[0]);
        // If corners 0 and 1 coincide, the 3-2 edge gives the across direction.
        if (across.length() < 1.0e-4f) {
            across.set(c[2]).sub(c[3]);
            across.length();
        }
        across.normalize();
        // normal × across lies in the pane, and it is flipped if needed so down always points
        // toward corner 3.
        var down = new Vector3f(normal).cross(across).normalize();
        if (down.dot(new Vector3f(c[3]).sub(c[0])) < 0.0f) {
            down.negate();
        }

        for (int i = 0; i < count; i++) {
            float seed = (i * 0.618f + pane * 0.37f) % 1.0f;
            // Each drop cycles through 0..1 at 0.6 to 1.6 times the base speed, offset by its
            // seed.
            float fall = (frame.time * speed * (0.6f + seed) + seed * 7.0f) % 1.0f;
            float along = (seed * 13.7f + i * 0.29f) % 1.0f;
            shadow.set(c[0]).lerp(c[1], along);
            shadowEnd.set(c[3]).lerp(c[2], along);
            // Runs from 8% to 92% of the way down, staying off the pane edges.
            center.set(shadow).lerp(shadowEnd, 0.08f + 0.84f * fall);
            float size = cell * (1.2f + (i % 3) * 0.45f);
            float length = size * (1.0f + frame.speed * 2.5f);
            /* Faint at the ends of the run so drops appear and vanish instead of popping */
            float edge = Math.min(1.0f, Math.min(fall, 1.0f - fall) * 6.0f);
            // Four 8-texel drop images, at texels 192, 200, 208 and 216.
            float atlasU = (192.0f + (i % 4) * 8.0f) / 256.0f;
            float atlasV = 0.25f;
            int color = alpha(tint, 0.95f * edge);
            drop(pose, vertexConsumer, center, down, across, normal, length, size, atlasU, atlasV, color, FULL_BRIGHT);
        }
    }

    /** One drop quad, textured from an 8-texel cell of the glass texture. */
    private static void drop(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            Vector3f center,
            Vector3f down,
            Vector3f across,
            Vector3f normal,
            float along,
            float wide,
            float atlasU,
            float atlasV,
            int color,
            int light
    ) {
        // 8 / 256 of the texture.
        float cell = 0.03125f;
        float[][] corner = {{-wide, -along}, {wide, -along}, {wide, along}, {-wide, along}};
        float[] cu = {atlasU, atlasU + cell, atlasU + cell, atlasU};
        float[] cv = {atlasV + cell, atlasV + cell, atlasV, atlasV};
        for (int k = 0; k < 4; k++) {
            vertexConsumer.addVertex(pose,
                            center.x + across.x * corner[k][0] + down.x * corner[k][1] - normal.x * 0.0f,
                            center.y + across.y * corner[k][0] + down.y * corner[k][1],
                            center.z + across.z * corner[k][0] + down.z * corner[k][1])
                    .setColor(color)
                    .setUv(cu[k], cv[k])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    private static int alpha(int rgb, float alpha) {
        // Any alpha already in rgb is dropped and replaced. Example: 0.5 becomes 128, since
        // round(127.5) = 128.
        return (Math.round(Mth.clamp(alpha, 0.0f, 1.0f) * 255.0f) << 24) | (rgb & 0xFFFFFF);
    }

    private static int gray(float value) {
        // Values outside 0..1 are clamped first.
        int intensity = Math.round(Mth.clamp(value, 0.0f, 1.0f) * 255.0f);
        return 0xFF000000 | (intensity << 16) | (intensity << 8) | intensity;
    }

    private static final Identifier GLASS = ModCommon.id("textures/ship/cockpit/glass.png");
}
