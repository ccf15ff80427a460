/*
 * Draws a seam block entity as flat cards on a vertical plane through the block, either as cut and
 * stitched segments or, in the STARS and SKY modes, as star lines and stars. extractRenderState
 * copies the block entity's shape, mode, facing, solved mask, a clock and the thread-drawing
 * progress from SeamTrace into a State each frame. submit then shifts the pose to the block centre
 * and queues an opaque cutout pass and, when Quality.glow() allows, an additive-style glow pass
 * over the halo texture. strip, dot and stitches all end in quad, while glowStrip writes its own
 * vertices. Plane maps each surface coordinate into block space.
 */
package me.welbevik.unbound.client.loom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.loom.SeamBlock;
import me.welbevik.unbound.block.loom.SeamBlockEntity;
import me.welbevik.unbound.block.loom.SeamShape;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.render.BeamPainter;
import me.welbevik.unbound.client.render.BrightVertex;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders a seam block's shape on the plane of its facing: cut segments with rims and stitched seams for the tear
 * and rift modes, or lines and stars for the STARS and SKY modes. A glow pass is added when glow quality is enabled.
 */
public final class SeamRenderer implements BlockEntityRenderer<SeamBlockEntity, SeamRenderer.State> {

    /**
     * Texture for both glow passes; glowStrip maps its width across texture u from 0 to 1 and
     * samples v at 0.5.
     */
    private static final Identifier HALO = ModCommon.id("textures/entity/orbital/halo.png");

    /**
     * One pixel of a 16-pixel block: the unit for strip widths and the grid that dot snaps card
     * centres to.
     */
    private static final float PX = 1.0F / 16.0F;
    /**
     * Opaque ARGB colours; blends made with Rgb.lerp are ORed with 0xFF000000 before use so the
     * emitted colour stays fully opaque.
     */
    private static final int DARK = 0xFF07040E;
    private static final int RIM = 0xFF6A2CB0;
    private static final int VOIDLIGHT = 0xFFB070FF;
    private static final int THREAD = 0xFF8CFFD8;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Colour of solved star lines; once the whole seam is solved it is pushed up to a quarter of
     * the way toward white by the pulse.
     */
    private static final int STARLINE = 0xFFFFE6A8;

    /** Offset of the drawn face from the block centre along the facing. */
    private static final float STAR_FACE = 0.505F;

    /**
     * Per-frame snapshot written by extractRenderState and read only by the geometry lambdas, so
     * those lambdas never touch the block entity itself.
     */
    public static final class State extends BlockEntityRenderState {
        @Nullable SeamShape shape;
        SeamBlock.Mode mode = SeamBlock.Mode.TEAR;
        Direction facing = Direction.NORTH;
        /**
         * Bit i set means segment i is solved; the solved flag overrides every bit and treats all
         * segments as solved.
         */
        int mask;
        boolean solved;
        /** Game time in seconds with partial tick — drives every flicker from one clock. */
        float time;
        /**
         * Shape vertex indices of the thread being drawn; -1 in either field means no thread, and
         * both must be non-negative for it to render.
         */
        int from = -1;
        int to = -1;
        /**
         * Fraction of the way from the from vertex toward the to vertex; it is clamped to 0..1
         * wherever it is used.
         */
        float reach;
    }

    /**
     * Maps a surface point (along-rail u, vertical v, offset d along the normal) to x = rx*u +
     * nx*d, y = v, z = rz*u + nz*d relative to the block centre.
     */
    private record Plane(float rx, float rz, float nx, float nz) {
        /**
         * Rail along the block's right (the facing's clockwise neighbour), normal along the facing.
         */
        static Plane of(Direction facing) {
            // For NORTH the clockwise neighbour is EAST, which gives rail (1, 0) and normal (0,
            // -1), so the cards lie in the x-y plane.
            var right = facing.getClockWise();
            return new Plane(right.getStepX(), right.getStepZ(), facing.getStepX(), facing.getStepZ());
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SeamBlockEntity seam, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Fills the shared position and crumbling data before the seam-specific fields are copied.
        BlockEntityRenderState.extractBase(seam, state, breakProgress);
        state.shape = seam.shape();
        state.mode = seam.mode();
        state.facing = seam.facing();
        state.mask = seam.mask();
        state.solved = seam.solved();
        // The clock restarts every 24000 ticks and is measured in seconds at 20 ticks each; game
        // time 24010 with partial tick 0.5 gives (10 + 0.5) / 20 = 0.525 s. Without a level it
        // stays at 0.
        state.time = seam.getLevel() == null ? 0.0F : (seam.getLevel().getGameTime() % 24000L + partialTick) / 20.0F;
        // A null result means no thread is being drawn at this position, and both indices become
        // -1.
        var drawing = SeamTrace.drawing(seam.getBlockPos());
        state.from = drawing == null ? -1 : drawing[0];
        state.to = drawing == null ? -1 : drawing[1];
        state.reach = SeamTrace.reach();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        var shape = state.shape;
        // Without a shape there is nothing to place, so neither pass is queued.
        if (shape == null) return;
        // The star modes use a separate path with their own face offset and a single side.
        if (state.mode == SeamBlock.Mode.STARS || state.mode == SeamBlock.Mode.SKY) {
            stars(state, shape, pose, nodes);
            return;
        }

        // Only the sprite's centre is sampled later, so every card takes its look from the vertex
        // colour.
        var sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(ModCommon.id("block/gate/glow"));
        // Distance of the strokes from the block centre: on the face for TEAR, near the centre otherwise.
        float face = state.mode == SeamBlock.Mode.TEAR ? STAR_FACE : 0.02F;

        // Everything below is expressed relative to the block centre, and the push and pop bracket
        // both submissions.
        pose.pushPose();
        pose.translate(0.5F, 0.5F, 0.5F);

        nodes.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS), (p, vb) -> crisp(p, vb, state, shape, sprite, face));

        // The glow pass is optional, and the crisp pass must look complete without it.
        if (Quality.glow()) {
            nodes.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vb) -> halo(p, vb, state, shape, face));
        }

        pose.popPose();
    }

    /**
     * Draws every segment on both faces, either as an open cut or as a stitched seam, then draws
     * the thread in progress on top.
     */
    private static void crisp(PoseStack.Pose pose, VertexConsumer vb, State state, SeamShape shape, TextureAtlasSprite sprite, float face) {
        boolean cut = state.mode == SeamBlock.Mode.TEAR;
        var plane = Plane.of(state.facing);
        // The pulse runs 0..1 with a period of about 2.1 s, from sin(time * 3).
        float pulse = 0.5F + 0.5F * Mth.sin(state.time * 3.0F);

        // side -1 and +1 place mirrored copies on the back and the front, at -face and +face along
        // the normal.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < shape.segments(); i++) {
                // A segment counts as solved when the whole seam is solved or its mask bit is set.
                boolean solved = state.solved || (state.mask >> i & 1) != 0;
                float u0 = shape.u(i), v0 = shape.v(i);
                float u1 = shape.u(i + 1), v1 = shape.v(i + 1);

                // In TEAR, solved segments are drawn open; in any other mode that reaches here,
                // unsolved segments are drawn open. The remaining segments are drawn as stitched
                // seams.
                if (cut == solved) {
                    // The cut is 5 px wide in RIFT and 3.5 px otherwise. The rim strip is 2 px
                    // wider, so 1 px shows on each edge, and the dark strip sits 0.004 further out
                    // so it covers the rim's middle.
                    float gape = state.mode == SeamBlock.Mode.RIFT ? 5.0F : 3.5F;
                    strip(pose, vb, plane, side, face, u0, v0, u1, v1, (gape + 2.0F) * PX, sprite, RIM, 0.0F);
                    strip(pose, vb, plane, side, face, u0, v0, u1, v1, gape * PX, sprite, DARK, 0.004F);
                    int motes = 3;
                    for (int m = 0; m < motes; m++) {
                        // Three motes spaced a third apart crawl along the segment at 0.35 of its
                        // length per second, and each segment is shifted by 0.17. At time 2, m = 1
                        // and i = 1: 0.7 + 0.333 + 0.17 = 1.203, which wraps to 0.203.
                        float t = (state.time * 0.35F + (float) m / motes + i * 0.17F) % 1.0F;
                        dot(pose, vb, plane, side, face, Mth.lerp(t, u0, u1), Mth.lerp(t, v0, v1), PX, sprite, m == 0 ? WHITE : VOIDLIGHT, 0.008F);
                    }
                } else {
                    // A 1-pixel base line under the stitches, using one colour for TEAR and
                    // another for the other modes.
                    strip(pose, vb, plane, side, face, u0, v0, u1, v1, PX, sprite, cut ? 0xFF1E1236 : 0xFF14302C, 0.0F);
                    // In TEAR the thread colour shifts up to 15% toward white with the pulse; in
                    // the other modes it stays plain THREAD.
                    stitches(pose, vb, plane, side, face, u0, v0, u1, v1, sprite, cut ? (0xFF000000 | Rgb.lerp(THREAD, WHITE, 0.15F * pulse)) : THREAD);
                }
            }

            // The thread being drawn, extended by the reach fraction, with a pulsing dot at its target.
            if (state.from >= 0 && state.to >= 0) {
                float reach = Mth.clamp(state.reach, 0.0F, 1.0F);
                float u0 = shape.u(state.from), v0 = shape.v(state.from);
                // The thread grows from the from vertex; with reach 0.5 it ends halfway to the to
                // vertex. At reach 0 it has zero length and strip skips it.
                strip(pose, vb, plane, side, face, u0, v0, Mth.lerp(reach, u0, shape.u(state.to)), Mth.lerp(reach, v0, shape.v(state.to)), 2.0F * PX, sprite, WHITE, 0.012F);
                // The target marker always sits on the to vertex and blends from THREAD to white
                // as the pulse runs 0..1.
                dot(pose, vb, plane, side, face, shape.u(state.to), shape.v(state.to), 2.0F * PX, sprite, 0xFF000000 | Rgb.lerp(THREAD, WHITE, pulse), 0.012F);
            }
        }
    }

    /**
     * Lays a soft glow over each segment, following the same open-or-seam rule as crisp so that
     * open parts glow wider and brighter.
     */
    private static void halo(PoseStack.Pose pose, VertexConsumer vb, State state, SeamShape shape, float face) {
        boolean cut = state.mode == SeamBlock.Mode.TEAR;
        var plane = Plane.of(state.facing);
        // The pulse stays between 0.5 and 1.0, so the glow dims but never vanishes.
        float pulse = 0.75F + 0.25F * Mth.sin(state.time * 2.2F);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < shape.segments(); i++) {
                boolean solved = state.solved || (state.mask >> i & 1) != 0;
                boolean lit = cut == solved;
                float width = lit ? (state.mode == SeamBlock.Mode.RIFT ? 0.9F : 0.6F) : 0.3F;
                int rgb = lit ? 0x00B070FF : 0x008CFFD8;
                // Unlit seams glow at 0.3, or at 0.18 once the whole seam is solved. The final
                // alpha is scaled by the pulse and converted to a byte in glowStrip.
                float alpha = lit ? 0.55F : (state.solved ? 0.18F : 0.3F);
                glowStrip(pose, vb, plane, side, face + 0.01F, shape.u(i), shape.v(i), shape.u(i + 1), shape.v(i + 1), width, rgb, alpha * pulse);
            }
        }
    }

    /** A quad of the given width laid along the line between two surface coordinates. */
    private static void strip(PoseStack.Pose pose, VertexConsumer vb, Plane plane, int side, float face, float u0, float v0, float u1, float v1, float width, TextureAtlasSprite sprite, int argb, float depth) {
        // The perpendicular (-dv, du) scaled to half the width sets the edges. For u 0 to 1 at v 0
        // with width 2 px, the corners are (0, -1/16), (1, -1/16), (1, 1/16) and (0, 1/16).
        float du = u1 - u0, dv = v1 - v0;
        float len = Mth.sqrt(du * du + dv * dv);
        // Near-zero lengths are skipped, because the direction would divide by len.
        if (len < 0.001F) return;
        float px = -dv / len * width * 0.5F, py = du / len * width * 0.5F;
        quad(pose, vb, plane, side, face + depth, u0 - px, v0 - py, u1 - px, v1 - py, u1 + px, v1 + py, u0 + px, v0 + py, sprite, argb);
    }

    /** Cross stitches along a seam; each stitch is two diagonals of pixel-snapped dots. */
    private static void stitches(PoseStack.Pose pose, VertexConsumer vb, Plane plane, int side, float face, float u0, float v0, float u1, float v1, TextureAtlasSprite sprite, int argb) {
        float du = u1 - u0, dv = v1 - v0;
        // About one stitch every 0.22 units, and at least one. A segment of length 1 gives
        // round(4.55) = 5 stitches, centred at t = 0.1, 0.3, 0.5, 0.7 and 0.9.
        int marks = Math.max(1, Math.round(Mth.sqrt(du * du + dv * dv) / 0.22F));
        for (int k = 0; k < marks; k++) {
            float t = (k + 0.5F) / marks;
            float cu = Mth.lerp(t, u0, u1), cv = Mth.lerp(t, v0, v1);
            // s = +1 draws the rising diagonal and s = -1 the falling one, each five pixels long,
            // so the centre pixel is drawn twice.
            for (int s = -1; s <= 1; s += 2) {
                for (int j = -2; j <= 2; j++) {
                    dot(pose, vb, plane, side, face, cu + j * PX, cv + s * j * PX, PX, sprite, argb, 0.006F);
                }
            }
        }
    }

    /** A small card centred at a surface coordinate, snapped to the pixel grid so weave stays crisp. */
    private static void dot(PoseStack.Pose pose, VertexConsumer vb, Plane plane, int side, float face, float cu, float cv, float size, TextureAtlasSprite sprite, int argb, float depth) {
        float half = size * 0.5F;
        // The centre is snapped to the pixel grid before the size is applied; cu = 0.1 becomes
        // round(1.6) / 16 = 0.125.
        float u0 = Math.round(cu / PX) * PX, v0 = Math.round(cv / PX) * PX;
        quad(pose, vb, plane, side, face + depth, u0 - half, v0 - half, u0 + half, v0 - half, u0 + half, v0 + half, u0 - half, v0 + half, sprite, argb);
    }

    /** Emits one card where {@code (x,y)} are along-rail and vertical surface coordinates; winding flips with the side. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vb, Plane plane, int side, float face, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, TextureAtlasSprite sprite, int argb) {
        // Every vertex uses the same texel at the sprite centre.
        float u = sprite.getU(0.5F), v = sprite.getV(0.5F);
        // Multiplying by side puts the back copy at the same distance on the opposite side of the
        // centre.
        float nx = plane.nx() * side * face, nz = plane.nz() * side * face;
        float rx = plane.rx(), rz = plane.rz();
        // Reverse the winding on the back side so both faces survive culling.
        if (side > 0) {
            BrightVertex.put(pose, vb, rx * ax + nx, ay, rz * ax + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * bx + nx, by, rz * bx + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * cx + nx, cy, rz * cx + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * dx + nx, dy, rz * dx + nz, u, v, argb);
        } else {
            BrightVertex.put(pose, vb, rx * dx + nx, dy, rz * dx + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * cx + nx, cy, rz * cx + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * bx + nx, by, rz * bx + nz, u, v, argb);
            BrightVertex.put(pose, vb, rx * ax + nx, ay, rz * ax + nz, u, v, argb);
        }
    }

    /**
     * A soft glow strip along a line, extended past both ends and textured across its width.
     */
    private static void glowStrip(PoseStack.Pose pose, VertexConsumer vb, Plane plane, int side, float face, float u0, float v0, float u1, float v1, float width, int rgb, float alpha) {
        float du = u1 - u0, dv = v1 - v0;
        float len = Mth.sqrt(du * du + dv * dv);
        if (len < 0.001F) return;
        // The glow runs 0.4 of the width past each end and a full width to each side. For width
        // 0.6 the strip is 1.2 across and extends 0.24 beyond both ends.
        float ex = du / len * width * 0.4F, ey = dv / len * width * 0.4F;
        float px = -dv / len * width, py = du / len * width;
        // Alpha is clamped and scaled to a byte, so 0.55 becomes 140.
        int a = Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        // {u, v, texture u} per corner, in order around the strip.
        float[][] corners = {{u0 - ex - px, v0 - ey - py, 0.0F}, {u1 + ex - px, v1 + ey - py, 0.0F}, {u1 + ex + px, v1 + ey + py, 1.0F}, {u0 - ex + px, v0 - ey + py, 1.0F}};
        for (int k = 0; k < 4; k++) {
            // On the back side the corners are read in reverse order, matching quad's winding
            // flip.
            var c = corners[side > 0 ? k : 3 - k];
            float x = plane.rx() * c[0] + plane.nx() * side * face;
            float z = plane.rz() * c[0] + plane.nz() * side * face;
            // The colour takes rgb's three low bytes plus the computed alpha, so any alpha bits in
            // rgb are ignored.
            vb.addVertex(pose, x, c[1], z).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, a).setUv(c[2], 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, 0.0F, 1.0F, 0.0F);
        }
    }

    /** SKY draws on the centre plane, STARS on the face. */
    private static float starFace(State state) {
        return state.mode == SeamBlock.Mode.SKY ? 0.0F : STAR_FACE;
    }

    /** Star modes: thin lines between the stars without rims, plus the stars themselves. */
    private static void stars(State state, SeamShape shape, PoseStack pose, SubmitNodeCollector nodes) {
        var sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(ModCommon.id("block/gate/glow"));
        pose.pushPose();
        pose.translate(0.5F, 0.5F, 0.5F);
        nodes.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS), (p, vb) -> starsCrisp(p, vb, state, shape, sprite));
        if (Quality.glow()) {
            nodes.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (p, vb) -> starsHalo(p, vb, state, shape));
        }
        pose.popPose();
    }

    /**
     * Draws only the front side. Lines appear only for solved segments, the thread in progress has
     * no target marker, and every vertex gets a star.
     */
    private static void starsCrisp(PoseStack.Pose pose, VertexConsumer vb, State state, SeamShape shape, TextureAtlasSprite sprite) {
        var plane = Plane.of(state.facing);
        int side = 1;
        float pulse = 0.5F + 0.5F * Mth.sin(state.time * 2.0F);
        for (int i = 0; i < shape.segments(); i++) {
            if (state.solved || (state.mask >> i & 1) != 0) {
                int rgb = state.solved ? (0xFF000000 | Rgb.lerp(STARLINE, WHITE, 0.25F * pulse)) : STARLINE;
                strip(pose, vb, plane, side, starFace(state), shape.u(i), shape.v(i), shape.u(i + 1), shape.v(i + 1), PX, sprite, rgb, 0.002F);
            }
        }
        if (state.from >= 0 && state.to >= 0) {
            float reach = Mth.clamp(state.reach, 0.0F, 1.0F);
            float u0 = shape.u(state.from), v0 = shape.v(state.from);
            strip(pose, vb, plane, side, starFace(state), u0, v0, Mth.lerp(reach, u0, shape.u(state.to)), Mth.lerp(reach, v0, shape.v(state.to)), 2.0F * PX, sprite, WHITE, 0.006F);
        }
        for (int i = 0; i < shape.vertices(); i++) {
            float radius = shape.size(i);
            int rgb = 0xFF000000 | shape.tint(i);
            // Each star twinkles at its own rate and phase: star 0 at 1.7 rad/s, and star 2 at
            // 2.44 rad/s with a phase of 4.2.
            float twinkle = 0.75F + 0.25F * Mth.sin(state.time * (1.7F + 0.37F * i) + i * 2.1F);
            // Each star is a bright core with rays fading outward in four directions.
            int side2 = 1 + Math.round(radius);
            dot(pose, vb, plane, side, starFace(state), shape.u(i), shape.v(i), side2 * PX, sprite, 0xFF000000 | Rgb.lerp(rgb, WHITE, 0.7F * twinkle), 0.008F);
            // Ray length follows the twinkle; radius 2 at twinkle 1 gives 1 + round(2.6) = 4 dots
            // per direction.
            int fade = 1 + Math.round(radius * 1.3F * twinkle);
            for (int k = 1; k <= fade; k++) {
                // Rays fade toward a dark colour by k / (fade + 1) * 0.6; with fade 4 that runs
                // from 0.12 at the inner dot to 0.48 at the outer one.
                float alpha = (float) k / (fade + 1) * 0.6F;
                int ray = 0xFF000000 | Rgb.lerp(rgb, 0xFF0A0C1C, alpha);
                // Rays start just past the core's half width, one pixel further out for each k.
                float s = (side2 * 0.5F + k) * PX;
                dot(pose, vb, plane, side, starFace(state), shape.u(i) + s, shape.v(i), PX, sprite, ray, 0.007F);
                dot(pose, vb, plane, side, starFace(state), shape.u(i) - s, shape.v(i), PX, sprite, ray, 0.007F);
                dot(pose, vb, plane, side, starFace(state), shape.u(i), shape.v(i) + s, PX, sprite, ray, 0.007F);
                dot(pose, vb, plane, side, starFace(state), shape.u(i), shape.v(i) - s, PX, sprite, ray, 0.007F);
            }
        }
    }

    private static void starsHalo(PoseStack.Pose pose, VertexConsumer vb, State state, SeamShape shape) {
        var plane = Plane.of(state.facing);
        // The pulse stays between 0.4 and 1.0, and solved-seam lines glow brighter at 0.5 against
        // 0.32.
        float pulse = 0.7F + 0.3F * Mth.sin(state.time * 2.0F);
        for (int i = 0; i < shape.segments(); i++) {
            if (state.solved || (state.mask >> i & 1) != 0) {
                glowStrip(pose, vb, plane, 1, starFace(state) + 0.01F, shape.u(i), shape.v(i), shape.u(i + 1), shape.v(i + 1), 0.22F, 0xFFD890, (state.solved ? 0.5F : 0.32F) * pulse);
            }
        }
        for (int i = 0; i < shape.vertices(); i++) {
            // Each star glows as a horizontal and a vertical strip crossing at its centre, each
            // reaching size to either side. A star with size 1 reaches 0.34.
            float size = 0.18F + 0.16F * shape.size(i);
            float twinkle = 0.7F + 0.3F * Mth.sin(state.time * (1.7F + 0.37F * i) + i * 2.1F);
            float alpha = 0.5F * twinkle;
            int rgb = shape.tint(i);
            glowStrip(pose, vb, plane, 1, starFace(state) + 0.012F, shape.u(i) - size, shape.v(i), shape.u(i) + size, shape.v(i), size * 0.55F, rgb, alpha);
            glowStrip(pose, vb, plane, 1, starFace(state) + 0.012F, shape.u(i), shape.v(i) - size, shape.u(i), shape.v(i) + size, size * 0.55F, rgb, alpha);
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Returning true keeps the seam drawn even when the block's own bounds are outside the
        // view.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Seams are drawn up to 64 blocks away.
        return 64;
    }
}
