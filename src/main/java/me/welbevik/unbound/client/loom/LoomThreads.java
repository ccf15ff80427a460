package me.welbevik.unbound.client.loom;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.util.Since;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * The loom's threads in the Interrift sky: beams fed to the {@link Stage} near the
 * {@link RealmSpaces#KNOT Knot}, running from the frame out toward a narrower point far away.
 *
 * <p>Before {@code loom/awake} the threads are dim, and some of them stop short. Once awake they light
 * up from the centre outward, and a soft light sits near the frame while the camera is close.
 *
 * <p>Positions are given in a fixed frame around the Knot and converted by {@link #frame}.
 */
public final class LoomThreads {

    /** Horizontal distance from the Knot beyond which nothing is drawn. */
    private static final double REACH = 1_700.0;
    /** Length of every beam along the frame's depth axis. */
    private static final double LENGTH = 420.0;
    /** How much of a thread's sideways offset remains at the far end of its beam. */
    private static final double CONVERGE = 0.32;
    /** Largest sideways offset of a thread from the centre line. */
    private static final int HALF = 19;

    private static boolean ready;
    /** Latest kindling value handed in through {@link #seen}; negative until one arrives. Trusted over
     * the progress flag for two seconds after it was set. */
    private static volatile float kindled = -1f;
    /** When {@link #kindled} was last set, in {@link Util#getMillis()} time. */
    private static volatile long seenAt = Long.MIN_VALUE;

    private LoomThreads() {
    }

    /** Registers the stage source once; later calls do nothing. */
    public static void init() {
        // The guard keeps the stage source from being registered twice.
        if (ready) return;
        ready = true;
        Stage.source(LoomThreads::feed);
    }

    /** Records the current kindling value and when it was seen. */
    public static void seen(float kindled) {
        LoomThreads.kindled = kindled;
        seenAt = Util.getMillis();
    }

    /**
     * Fixed-frame point to world, anchored at {@link RealmSpaces#KNOT}: {@code fx} (centred on 28) runs
     * along world z, {@code fy} (centred on 6) is height, and {@code fz} runs along negative world x
     * starting from 16.
     */
    private static Vec3 frame(double fx, double fy, double fz) {
        // For example, fx 28, fy 6 and fz 16 land at KNOT + (1, 0, 0).
        double x = fx - 28.0;
        double y = fy - 6.0;
        return new Vec3(
                RealmSpaces.KNOT.x + 1.0 - (fz - 16.0),
                RealmSpaces.KNOT.y + y,
                RealmSpaces.KNOT.z + x);
    }

    private static void feed(Stage.Frame frame) {
        if (frame.level == null || !frame.level.dimension().equals(RealmSpaces.INTERRIFT)) return;
        Vec3 knot = RealmSpaces.KNOT;
        // Only horizontal distance counts, so height does not affect the reach check.
        double h = Math.hypot(frame.camera.x - knot.x, frame.camera.z - knot.z);
        if (h > REACH) return;

        boolean owned = ClientProgress.get().has("loom/awake");
        float awake = owned ? 1f : 0f;
        // A freshly seen kindling value overrides the progress flag for a short while.
        if (Since.within(Util.getMillis(), seenAt, 2_000) && kindled >= 0f) awake = kindled;
        // Far is 0 within 60 blocks of the Knot and reaches 1 at 460 blocks.
        float far = (float) Mth.clamp((h - 60.0) / 400.0, 0.0, 1.0);
        float phase = (float) (frame.time % 8192.0);

        int budget = Quality.layers(3);
        // There are 20 threads at full quality, 12 at level 2 and 8 otherwise.
        int threads = budget >= 3 ? 20 : budget == 2 ? 12 : 8;
        for (int i = 0; i < threads; i++) {
            // Threads alternate sides with odd offsets: i = 0 gives 29, 1 gives 27, 2 gives 31, 3
            // gives 25. Thread 19 reaches 28 − 19.
            double tx = 28.0 + (i / 2) * ((i % 2 == 0) ? 1 : -1) * 2.0 + (i % 2 == 0 ? 1.0 : -1.0);
            if (Math.abs(tx - 28.0) > HALF) continue;

            // How lit this thread is: the centre ones light first, the outer ones later.
            float within = Mth.clamp((awake - (float) i / threads * 0.85f) / 0.15f, 0f, 1f);
            boolean lit = within > 0f;
            // Each thread is drawn as an upper and a lower strand.
            for (int side = 0; side < 2; side++) {
                Vec3 from = frame(tx, side == 0 ? 49.0 : 14.0, 25.0);
                // The far end is 420 deeper, which is LENGTH, and the sideways offset shrinks to
                // 32%, so the threads draw together.
                Vec3 to = frame(28.0 + (tx - 28.0) * CONVERGE, side == 0 ? 30.0 : 22.0, 445.0);
                // Strands only stop short before loom/awake is owned, and which ones do depends
                // only on the index and the side.
                if (!owned && !lit && (i * 7 + side * 3) % 5 == 0) {
                    // Some unlit strands stop partway along.
                    to = from.lerp(to, 0.35 + 0.1 * (i % 3));
                }

                int rgb = lit ? 0x8CFFD8 : 0xB070FF;
                // Wider with distance from the Knot, and a little wider when lit.
                float width = Mth.lerp(far, 0.35f, 2.2f) * (1f + 0.25f * within);
                float alpha = Mth.lerp(within, 0.32f, 1f) * (0.9f + 0.1f * Mth.sin(phase * 0.07f + i));
                // The last value is different for every strand, since it adds i × 7 and the side.
                frame.beam(new Stage.Beam(from, to, "gaze", rgb, width, alpha, 200f,
                        false, 0f, true, 4200 + i * 7 + side));
            }
        }

        // A soft light near the frame once awake, while the camera is close.
        if (awake > 0f && h < 200.0) {
            frame.light(new Stage.Light(frame(28.0, 8.0, 22.0), 26f, 0x8CFFD8, 0.35f * awake));
        }
    }
}
