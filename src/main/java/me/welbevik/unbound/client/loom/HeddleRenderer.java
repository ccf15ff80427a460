package me.welbevik.unbound.client.loom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.loom.LoomHeddleBlockEntity;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the heddle's camera-facing halo above the block and, while it is awake, a slowly expanding
 * horizontal ring.
 */
public final class HeddleRenderer implements BlockEntityRenderer<LoomHeddleBlockEntity, HeddleRenderer.State> {

    private static final Identifier HALO = ModCommon.id("textures/entity/orbital/halo.png");

    /**
     * Constructing the renderer also calls LoomThreads.init().
     */
    public HeddleRenderer() { LoomThreads.init(); }

    public static final class State extends BlockEntityRenderState {
        float kindled;
        boolean awake;
        float time;
        /** Offset from the heddle center to the camera, so the heart turns to face you. */
        Vec3 eye = Vec3.ZERO;
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(LoomHeddleBlockEntity be, State s, float partial, Vec3 cam,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(be, s, crumbling);
        s.awake = be.awake();
        s.kindled = be.kindled(partial);
        // A dormant heddle reports 0.
        LoomThreads.seen(s.awake ? s.kindled : 0f);   // the threads follow how kindled an awake heddle is
        Level lvl = be.getLevel();
        // Seconds of game time within the day. The value wraps every 1200 s, and the ring's 2.5 s
        // period divides that evenly.
        s.time = lvl == null ? 0 : (lvl.getGameTime() % 24000L + partial) / 20f;
        s.eye = cam.subtract(Vec3.atCenterOf(be.getBlockPos()));
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cam) {
        if (!Quality.glow()) return;   // drawn only when glow effects are enabled
        pose.pushPose();
        // Draw above the block.
        pose.translate(0.5f, 1.4f, 0.5f);
        // Camera direction relative to the translated origin, used to face the heart toward the viewer.
        Vector3f eye = new Vector3f((float) s.eye.x, (float) s.eye.y - 0.9f, (float) s.eye.z);
        collector.submitCustomGeometry(pose, BeamPainter.glowOver(HALO), (mat, buf) -> {
            float pulse = 0.8f + 0.2f * Mth.sin(s.time * 1.8f);
            // Awake and dormant hues.
            int hue = s.awake ? 0x8CFFD8 : 0xB070FF;
            // The halo is centered on the origin and spans 2.8 across; pulse keeps alpha between
            // 80% and 100% of its base.
            billboard(mat, buf, eye, 0f, 1.4f, hue, (s.awake ? 0.55f : 0.25f) * pulse);
            if (s.awake) {
                float ring = (s.time * 0.4f) % 1f;            // a slow ping from the heart
                // Over each 2.5 s cycle the ring rises from 0 to 2.4, its half-size grows from 0.6
                // to 2.2, and alpha fades from 0.5 to 0.
                flat(mat, buf, ring * 2.4f, 0.6f + ring * 1.6f, hue, 0.5f * (1f - ring));
            }
        });
        pose.popPose();
    }

    private static void billboard(PoseStack.Pose mat, VertexConsumer buf, Vector3f eye, float at,
                                  float size, int color, float alpha) {
        // Unit vector from the quad's center, at height at, to the camera.
        Vector3f f = new Vector3f(eye.x, eye.y - at, eye.z).normalize();   // toward camera
        Vector3f right = new Vector3f(0, 1, 0).cross(f, new Vector3f());
        // With the camera straight above or below, the cross product vanishes, so +X is used
        // instead.
        if (right.lengthSquared() < 1e-6f) right.set(1, 0, 0);
        right.normalize().mul(size);
        Vector3f up = f.cross(right, new Vector3f()).normalize().mul(size);
        // Alpha is clamped to 0..1 and scaled to a 0–255 value.
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        BrightVertex.put(mat, buf, -right.x - up.x, at - right.y - up.y, -right.z - up.z, 0, 1, color, a);
        BrightVertex.put(mat, buf,  right.x - up.x, at + right.y - up.y,  right.z - up.z, 1, 1, color, a);
        BrightVertex.put(mat, buf,  right.x + up.x, at + right.y + up.y,  right.z + up.z, 1, 0, color, a);
        BrightVertex.put(mat, buf, -right.x + up.x, at - right.y + up.y, -right.z + up.z, 0, 0, color, a);
    }

    /** Horizontal square at height {@code at} with half-size {@code size}. */
    private static void flat(PoseStack.Pose mat, VertexConsumer buf, float at, float size, int color, float alpha) {
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        // Emit both windings so the ring shows from above and below.
        for (int side = 0; side < 2; side++)
            for (float[] v : side == 0
                    ? new float[][]{{-size,-size,0,0},{size,-size,1,0},{size,size,1,1},{-size,size,0,1}}
                    : new float[][]{{-size,size,0,1},{size,size,1,1},{size,-size,1,0},{-size,-size,0,0}})
                BrightVertex.put(mat, buf, v[0], at, v[1], v[2], v[3], color, a);
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the halo extends beyond the block
    /**
     * Drawn up to 128 blocks away.
     */
    @Override public int getViewDistance() { return 128; }
}
