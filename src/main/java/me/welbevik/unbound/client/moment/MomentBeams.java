package me.welbevik.unbound.client.moment;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.render.BeamPainter;
import me.welbevik.unbound.client.render.BeamStyles;
import me.welbevik.unbound.client.render.BossBeamRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;

/**
 * Hands every staged moment beam to {@link BossBeamRenderer}'s state and
 * submits them as one batch.
 */
public final class MomentBeams {
    public static boolean disabled;

    /** Time spent building and submitting beam batches. */
    public static long cpuNanos;

    public static int cpuFrames;

    private MomentBeams() {
    }

    public static void submit(SubmitNodeCollector q, PoseStack stack, CameraRenderState cam) {
        ClientLevel level = Minecraft.getInstance().level;
        // The shadow pass draws no beams.
        if (level == null || disabled || RenderCompat.shadowPass()) return;
        Stage.Frame frame = Stage.frame(level, cam.pos, cam.cameraEntityPartialTicks);
        // cpuFrames counts only frames that had beams.
        if (frame.beams.isEmpty()) return;
        long t0 = System.nanoTime();

        // Every beam goes into one batch.
        BeamPainter.Batch beams = new BeamPainter.Batch();
        for (Stage.Beam b : frame.beams) {
            BossBeamRenderer.State s = new BossBeamRenderer.State();
            s.start = b.from();
            // end is the vector from start, not an absolute point.
            s.end.set((float) (b.to().x - b.from().x), (float) (b.to().y - b.from().y),
                (float) (b.to().z - b.from().z));
            s.style = BeamStyles.of(b.look());
            s.color = b.colour() & 0xFFFFFF;
            s.width = b.width();
            s.power = b.power();
            s.fired = b.fired();
            s.charge = b.charge();
            // Bit 4 marks charging, and bit 1 marks a beam that is not open.
            s.flags = (b.charging() ? 4 : 0) | (b.open() ? 0 : 1);
            s.seed = b.seed();
            // Wrapped to keep the float time small and precise.
            s.time = (float) (frame.time % 16384.0);
            // Daylight is sampled two blocks above the start of an open beam,
            // otherwise above its end.
            s.daylight = BossBeamRenderer.daylight(level,
                BlockPos.containing(b.open() ? b.from() : b.to()).above(2));

            // Offsets are relative to the camera.
            beams.add(s, cam, (float) (b.from().x - cam.pos.x), (float) (b.from().y - cam.pos.y),
                (float) (b.from().z - cam.pos.z));
        }
        beams.submit(stack, q);
        // These totals only grow here, and nothing in this class resets them.
        cpuNanos += System.nanoTime() - t0;
        cpuFrames++;
    }
}
