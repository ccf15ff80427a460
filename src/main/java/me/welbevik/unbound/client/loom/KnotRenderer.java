package me.welbevik.unbound.client.loom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.loom.KnotBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.render.BeamPainter;
import me.welbevik.unbound.client.render.BrightVertex;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the {@link KnotBlockEntity Knot}: a pulsing glow at its centre, dim while unlit and brighter
 * once lit. While lit and linked, a beam runs to the linked block with glowing dots travelling along it
 * toward the Knot.
 */
public final class KnotRenderer implements BlockEntityRenderer<KnotBlockEntity, KnotRenderer.State> {

    private static final Identifier HALO = ModCommon.id("textures/entity/orbital/halo.png");

    public static final class State extends BlockEntityRenderState {
        boolean lit;
        @Nullable Vec3 link;     // offset to the linked block, or null while unlit or unlinked
        float time;
        // Camera position and block centre, so the glow geometry can be built relative to the camera.
        Vec3 camera = Vec3.ZERO;
        Vec3 origin = Vec3.ZERO;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(KnotBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(be, state, crumbling);
        state.lit = be.lit();
        // The offset runs between block centres, so it lines up with the pose after the half-block
        // translate in submit. It stays null unless the Knot is lit and has a link, and that alone
        // turns the beam off.
        state.link = be.lit() && be.link() != null
                ? Vec3.atCenterOf(be.link()).subtract(Vec3.atCenterOf(be.getBlockPos())) : null;
        // Game time wraps every 24000 ticks; adding the partial tick and dividing by 20 gives
        // seconds. For example, tick 24010 with partial 0.5 gives (10 + 0.5) / 20 = 0.525 s. With
        // no level the time stays at 0.
        state.time = be.getLevel() == null ? 0f
                : (be.getLevel().getGameTime() % 24000L + partialTick) / 20f;
        state.camera = cameraPos;
        state.origin = Vec3.atCenterOf(be.getBlockPos());
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector,
                       CameraRenderState cameras) {
        poseStack.pushPose();
        // This moves the pose to the block centre, which matches state.origin, so rel and link are
        // both measured from the point where the glow is drawn.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        // Camera position relative to the block centre, captured once and read inside the lambda.
        final Vector3f rel = new Vector3f(
                (float) (state.camera.x - state.origin.x),
                (float) (state.camera.y - state.origin.y),
                (float) (state.camera.z - state.origin.z));
        nodeCollector.submitCustomGeometry(poseStack, BeamPainter.glowOver(HALO), (pose, buf) -> {
            // Throb swings between 0.6 and 1.0, once about every 2.6 s (2π / 2.4).
            float throb = 0.8f + 0.2f * Mth.sin(state.time * 2.4f);
            // Core glow: larger and brighter once lit, smaller and dimmer while unlit.
            glowBall(pose, buf, rel, state.lit ? 0.9f : 0.5f,
                    state.lit ? 0x8CFFD8 : 0xB070FF,
                    state.lit ? 0.70f * throb : 0.35f * throb);

            if (state.link != null) {
                Vector3f linkRel = new Vector3f((float) state.link.x, (float) state.link.y, (float) state.link.z);
                // The sheath is drawn before the white core so the core lands on top of it.
                if (Quality.glow()) ribbon(pose, buf, rel, linkRel, 0.32f, 0x8CFFD8, 0.45f * throb);
                // The beam: a thin white core, over a wide soft sheath when glow quality allows.
                ribbon(pose, buf, rel, linkRel, 0.07f, 0xFFFFFF, 0.95f);

                // Dots travelling along the beam from the linked block toward the Knot.
                int travellers = Quality.layers(3);
                for (int i = 0; i < travellers; i++) {
                    // Dots are spaced 1/travellers apart and move 0.4 of the beam per second.
                    // Along falls from 1 (the linked block) to 0 (the Knot), then jumps back. With
                    // 3 dots they sit a third of the beam apart.
                    float along = 1f - ((state.time * 0.4f + i / (float) travellers) % 1f);
                    glowAt(pose, buf, rel, new Vector3f(linkRel).mul(along), 0.22f, 0xFFFFFF, 0.80f);
                }
            }
        });
        poseStack.popPose();
    }

    /**
     * Flat ribbon from the render origin to {@code b}, widened perpendicular to both the beam and the
     * direction toward the viewer, with one shared alpha. {@code origin} is the camera position relative
     * to the render origin.
     */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vector3f origin, Vector3f b, float width,
                               int rgb, float alpha) {
        Vector3f d = new Vector3f(b);
        float length = d.length();
        // A beam shorter than 0.001 is skipped, because normalizing it would divide by almost
        // zero.
        if (length < 1e-3f) return;
        d.div(length);
        Vector3f mid = new Vector3f(b).mul(0.5f);
        // The ribbon's width axis from the beam axis and the direction from its midpoint to the viewer.
        Vector3f side = d.cross(new Vector3f(origin).sub(mid), new Vector3f());
        // If the viewer lies on the beam's axis the cross product is zero, so world up is used as
        // the width axis instead.
        if (side.lengthSquared() < 1e-6f) side.set(0f, 1f, 0f);
        side.normalize().mul(width);
        // Alpha is clamped and scaled to a byte. For example, the sheath at full throb gives 0.45
        // × 255 ≈ 115.
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        // Corners go start, end, end, start, with −side then +side, so the four form one unbroken
        // quad. U runs 0 to 1 across the width and v stays at the texture's middle row.
        BrightVertex.put(pose, buf, -side.x, -side.y, -side.z, 0f, 0.5f, rgb, a);
        BrightVertex.put(pose, buf, b.x - side.x, b.y - side.y, b.z - side.z, 0f, 0.5f, rgb, a);
        BrightVertex.put(pose, buf, b.x + side.x, b.y + side.y, b.z + side.z, 1f, 0.5f, rgb, a);
        BrightVertex.put(pose, buf, side.x, side.y, side.z, 1f, 0.5f, rgb, a);
    }

    /**
     * Camera-facing glow blob at the render origin. {@code origin} is the camera position relative to
     * the render origin.
     */
    private static void glowBall(PoseStack.Pose pose, VertexConsumer buf, Vector3f origin, float radius,
                                 int rgb, float alpha) {
        glowAt(pose, buf, origin, new Vector3f(), radius, rgb, alpha);
    }

    /** Camera-facing glow blob at a given offset from the render origin. */
    private static void glowAt(PoseStack.Pose pose, VertexConsumer buf, Vector3f origin, Vector3f offset,
                               float radius, int rgb, float alpha) {
        // Billboard axes toward the viewer (whose direction from the blob is origin − offset).
        Vector3f toViewer = new Vector3f(origin).sub(offset).normalize();
        // The right axis comes from world up. When the viewer is straight above or below, the
        // cross product is zero, so world x is used instead.
        Vector3f right = new Vector3f(0f, 1f, 0f).cross(toViewer, new Vector3f());
        if (right.lengthSquared() < 1e-6f) right.set(1f, 0f, 0f);
        right.normalize().mul(radius);
        // Up is at right angles to both the view direction and right, so the quad faces the viewer
        // squarely.
        Vector3f up = toViewer.cross(right, new Vector3f()).normalize().mul(radius);
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        // The UVs cover the whole texture, from corner (0,1) round to (0,0).
        BrightVertex.put(pose, buf, offset.x - right.x - up.x, offset.y - right.y - up.y, offset.z - right.z - up.z, 0f, 1f, rgb, a);
        BrightVertex.put(pose, buf, offset.x + right.x - up.x, offset.y + right.y - up.y, offset.z + right.z - up.z, 1f, 1f, rgb, a);
        BrightVertex.put(pose, buf, offset.x + right.x + up.x, offset.y + right.y + up.y, offset.z + right.z + up.z, 1f, 0f, rgb, a);
        BrightVertex.put(pose, buf, offset.x - right.x + up.x, offset.y - right.y + up.y, offset.z - right.z + up.z, 0f, 0f, rgb, a);
    }

    // Render off-screen too: the beam reaches far outside the block's own bounds.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 64;
    }

}
