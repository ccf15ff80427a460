package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftAnomalies;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * THE TIDE as staged in the world while its front is near.
 *
 * Ahead of the front: a curtain of roots stands out toward it, embers rise as it closes in,
 * and the scene is graded and rumbles. Behind the front: a receding curtain, shards and
 * motes, a flash and a grade that eases out over {@link #SHADOW} blocks.
 */
public final class TideStage {

    /** The approach starts this far ahead of the front. */
    static final double SEEN_FROM = 9000;
    /** The wake lasts this far behind the front. */
    static final double SHADOW = 6000;

    private static final int ROOT = 0x7CE8D0;
    private static final int CREST = 0xDFFFF6;
    private static final int ROOT_DARK = 0x1E6E66;

    /**
     * The springs use SEED, SEED + 1 and SEED + 2, and hash mixes in SEED, so changing it moves
     * every scatter.
     */
    private static final int SEED = 0x71de;        // base seed for the ember springs

    private static boolean ready;

    private TideStage() {
    }

    static void init() {
        // Only the first call registers the sources, so repeated calls add no duplicate feeds or
        // scenes.
        if (ready) {
            return;
        }
        ready = true;
        Stage.source(TideStage::feed);
        MomentScene.source(TideStage::scene);
    }

    /**
     * How far the camera is ahead of the Tide front, with the front advanced by the
     * frame's partial tick. NaN when not in the Inter-Rift or when no Tide runs.
     */
    static double ahead(ClientLevel level, double camX, float pt) {
        if (level == null || !RealmSpaces.INTERRIFT.equals(level.dimension())) {
            return Double.NaN;
        }
        double front = RiftAnomalies.tideFront(level.getGameTime());
        // Positive when the camera's x is past the front. The front is interpolated at 30 blocks
        // per tick of partial time.
        return Double.isNaN(front) ? Double.NaN
                : camX - (front + pt * 30.0);
    }

    private static void feed(Stage.Frame f) {
        double ahead = ahead(f.level, f.camera.x, f.partial);
        // Staging covers only the band from SHADOW behind the front to SEEN_FROM ahead of it.
        if (Double.isNaN(ahead) || ahead > SEEN_FROM || ahead < -SHADOW) {
            return;
        }
        // Wrapping keeps t small enough for float precision in the sines.
        float t = (float) (f.time % 100000.0);
        Vec3 cam = f.camera;
        if (ahead > 0) {
            // THE APPROACH: the curtain stands between the camera and the front, and
            // shards rise once it is close.
            float k = (float) (1.0 - ahead / SEEN_FROM);
            // The curtain closes from 260 blocks to 40 as the front nears, and never stands past
            // the front. At ahead 4500, k = 0.5 and depth = 150.
            curtain(f, cam, Math.min(ahead, 40 + 220 * (1.0 - k)), k, t);
            // Shard strength rises from 0 at 1800 blocks to 0.85 at the front.
            if (ahead < 1800) {
                f.embers(new Stage.Embers(cam.add(-6, -10, 0), "shard",
                        ROOT, CREST, 90, 26, 22, 0.04f, 0.3f, 0.85f * (float) (1.0 - ahead / 1800), SEED));
            }
        } else {
            // THE WAKE: the curtain recedes behind the camera.
            float k = 1.0f - (float) (-ahead / SHADOW);
            // A negative depth places the curtain on the far side of the camera, at most 260 away.
            // Its alpha falls as k² over the wake.
            curtain(f, cam, -Math.min(-ahead, 260), k * k * 0.8f, t);

            // shards and motes around the camera, fading out with the wake
            f.embers(new Stage.Embers(cam.add(0, -8, 0), "shard",
                    ROOT_DARK, ROOT, 120, 24, 18, 0.02f, 0.28f, 0.9f * k, SEED + 1));
            f.embers(new Stage.Embers(cam.add(0, -6, 0), "mote",
                    ROOT, CREST, 70, 14, 12, 0.06f, 0.20f, 0.8f * k, SEED + 2));
        }
    }

    // ------------------------------------------------------------------
    // the roots
    // ------------------------------------------------------------------

    /**
     * A curtain of roots at {@code depth} along x from the camera, spread across z:
     * stems rising above and reaching below a wavering spine.
     */
    private static void curtain(Stage.Frame f, Vec3 cam, double depth, float k, float t) {
        // A nearly invisible curtain is skipped entirely.
        if (k <= 0.01f) {
            return;
        }
        // At least 10 roots. With 34, spacing over the 840-block span is about 24.7.
        int roots = Math.max(10, Quality.particles(34));
        double width = 420;
        double spacing = width * 2 / roots;
        // intensity builds height, never span
        float rise = 40 + 190 * k;
        boolean glow = Quality.glow();
        double anchorX = cam.x - depth;
        double baseY = cam.y + 2.0f * Mth.sin(t * 0.05f);
        // The feet widen with distance, 12% of depth up to 30.
        float footWidth = (float) Math.min(30, Math.abs(depth) * 0.12);

        // The wall's feet: a spine along which the roots stand, from each side in to the centre.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 diadema = new Vec3(anchorX, baseY, cam.z + side * width);
            Vec3 spine = new Vec3(anchorX, baseY, cam.z);
            f.ray(new Stage.Ray(diadema, spine, ROOT, footWidth * 0.4f, footWidth, 0.6f * k));
            if (glow) {
                f.ray(new Stage.Ray(diadema, spine, CREST, footWidth * 0.08f, footWidth * 0.25f, 0.75f * k));
            }
        }

        for (int i = 0; i < roots; i++) {
            float r = hash(i, 1);
            double z = cam.z - width + (i + 0.5) * spacing
                    + 7.0 * Mth.sin(t * 0.05f + i * 1.3f);
            double x = cam.x - depth - Math.signum(depth) * 14.0 * Mth.sin((float) (z * 0.017) + t * 0.08f);

            float up = rise * (0.65f + 0.35f * r) + 9 * Mth.sin(t * 0.11f + i * 1.7f);
            float down = rise * (0.55f + 0.35f * hash(i, 2));
            float phase = 0.82f + 0.18f * Mth.sin(t * 0.3f + i * 2.1f);
            float fade = Mth.clamp(k * phase, 0, 1);

            // Every root meets at a knot near the camera's height: one stem above, one below.
            Vec3 knot = new Vec3(x, cam.y + 6 * Mth.sin(t * 0.07f + i), z);
            // Shafts are 1.5 times the spacing, so neighbouring roots overlap into a wall.
            float shaft = (float) spacing * 1.5f;
            f.ray(new Stage.Ray(new Vec3(x, cam.y + up, z), knot,
                    ROOT, shaft * 0.5f, shaft, 0.55f * fade));
            f.ray(new Stage.Ray(new Vec3(x, cam.y - down, z), knot,
                    ROOT_DARK, shaft * 0.5f, shaft, 0.45f * fade));
            // About 60% of roots get cores, and the same roots every frame.
            if (glow && hash(i, 3) < 0.6f) {
                // bright cores on some of the roots
                f.ray(new Stage.Ray(new Vec3(x, cam.y + up * 0.45f, z), knot,
                        CREST, shaft * 0.08f, shaft * 0.22f, 0.7f * fade));
                f.ray(new Stage.Ray(new Vec3(x, cam.y - down * 0.4f, z), knot,
                        CREST, shaft * 0.08f, shaft * 0.22f, 0.5f * fade));
            }
        }
    }

    // ------------------------------------------------------------------
    // recede
    // ------------------------------------------------------------------

    private static void scene(MomentScene.Mix m, ClientLevel level, Vec3 cam, float pt) {
        double ahead = ahead(level, cam.x, pt);
        if (Double.isNaN(ahead) || ahead > SEEN_FROM || ahead < -SHADOW) {
            return;
        }
        if (ahead > 0) {
            float k = (float) (1.0 - ahead / SEEN_FROM); // 0 at threshold, 1 at the front
            m.grade(0.22f * k * k, 0.60f * k * k, ROOT);
            if (ahead < 600) {
                // Grows from 0 at 600 blocks to 0.7 at the front.
                m.rumble(0.7f * (float) (1 - ahead / 600));
            }
        } else {
            float receding = (float) (-ahead / SHADOW);
            // The flash and rumble are gone after a ninth of the wake, about 667 blocks. The grade
            // eases out over all of SHADOW.
            float k = Mth.clamp(1f - receding * 9f, 0, 1);
            m.flash(0.8f * k, CREST);
            m.rumble(k);
            m.grade(0.62f * (1 - receding), 0.55f * (1 - receding), ROOT_DARK);
        }
    }

    /** Stable per-index value (the same every frame, so the scatter holds still). */
    private static float hash(int i, int c) {
        int h = (i * 0x27d4eb2d) ^ (c * 0x165667b1) ^ SEED;
        h = (h ^ (h >>> 15)) * 0x2c1b3c6d;
        h = h ^ (h >>> 12);
        return (h & 0xffffff) / 16777216f;
    }
}
