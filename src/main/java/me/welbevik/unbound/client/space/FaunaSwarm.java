/*
 * Draws flocks from the last server payload without entities. set swaps in a new flock list and
 * stamps the time. each and paint then dead-reckon every flock's centre from that stamp and stop
 * drawing once the data is 15 seconds old. Both run the same position, fade and speck math: each
 * hands the lights to a Spot callback, and paint writes them straight into a SkyMesh. Speck
 * offsets come from a splitMix chain seeded by the flock id, so a flock keeps the same speck
 * pattern frame to frame and between the two methods.
 */
package me.welbevik.unbound.client.space;

import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.network.FaunaPayload;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * The creatures of the open black, drawn from a flat position list - each flock a
 * centre drifting forward and a shell of specks around it. No entity, no model, no
 * collision.
 */
public final class FaunaSwarm {
    /** Farthest distance a flock is drawn at, before quality scaling. */
    private static final double FAR = 760;
    /**
     * The list is replaced whole and never changed in place. Readers take one local copy of the
     * reference per frame.
     */
    private static volatile List<FaunaPayload.Flock> flocks = List.of();
    /**
     * Milliseconds of the last set. It drives both the dead-reckoning age and the 15 second
     * cutoff.
     */
    private static volatile long since;

    private FaunaSwarm() {
    }

    public static void set(FaunaPayload payload) {
        flocks = List.copyOf(payload.flocks());
        since = Util.getMillis();
    }

    /**
     * Counts every flock in the last payload, including those too far, too near or too stale to
     * draw.
     */
    public static int known() {
        return flocks.size();
    }

    /** Receives one light spot: direction, angular size, colour and whether it is a flock's halo. */
    @FunctionalInterface
    public interface Spot {
        /**
         * dx, dy, dz form a unit direction from the eye, and sizeRad is an angle.
         */
        void accept(double dx, double dy, double dz, double sizeRad, int argb, boolean halo);
    }

    /**
     * The swarm as light-sources rather than pixels - {@code fn(dx, dy, dz, sizeRad, argb, halo)}
     * per speck and, with glow on, per flock halo.
     */
    public static void each(Vec3 eye, Spot point) {
        // Reading the volatile once keeps the whole frame on one list even if set runs meanwhile.
        List<FaunaPayload.Flock> here = flocks;
        if (here.isEmpty() || Util.getMillis() - since > 15_000) return;
        double far = Quality.far(FAR);
        // Age is counted in 50 ms steps, the unit the velocities are multiplied by. For example,
        // 2.5 s since the update gives 50.
        double age = (Util.getMillis() - since) / 50.0;
        double clock = Util.getMillis() / 1000.0;
        boolean glow = Quality.glow();
        for (FaunaPayload.Flock flock : here) {
            // Capped at 300 steps, which is 15 s, the same as the staleness cutoff.
            double dt = Math.min(age, 300);
            double cx = flock.x() + flock.vx() * dt;
            double cy = flock.y() + flock.vy() * dt;
            double cz = flock.z() + flock.vz() * dt;
            double dis = Math.sqrt(Mth.square(cx - eye.x) + Mth.square(cy - eye.y)
                    + Mth.square(cz - eye.z));
            // The lower bound also keeps the divisions by dis away from zero.
            if (dis > far || dis < 1) continue;
            // Real flocks fade in between 90 and 135 blocks, others between 24 and 54, and all
            // fade out over the last quarter of far. With far 760, a real flock at 112.5 gets
            // (112.5 - 90) / 45 = 0.5 times 1.
            float bright = (float) Mth.clamp((dis - (flock.real() ? 90 : 24)) / (flock.real() ? 45 : 30), 0, 1)
                    * (float) Mth.clamp((far - dis) / (far * 0.25), 0, 1);
            if (bright <= 0.02f) continue;
            int tone = tone(flock.kind());
            // Mood 2 brightens the halo and enlarges each speck.
            boolean alarmed = flock.mood() == 2;
            if (glow) {
                // The whole flock's glow, wide and soft.
                point.accept((cx - eye.x) / dis, (cy - eye.y) / dis, (cz - eye.z) / dis,
                        Math.atan2(9, dis) * 1.5, SkyMesh.argb(tone, (alarmed ? 0.4f : 0.26f) * bright), true);
            }
            // Seeding from the id alone gives the same three draws per speck on every call.
            long h = flock.id() * 0x9E3779B97F4A7C15L;
            for (int i = 0; i < flock.count(); ++i) {
                h = Hashing.splitMix(h);
                // The shell turns slowly, at 0.07 rad per second of wall clock.
                double azim = unit(h) * Math.PI * 2 + clock * 0.07;
                h = Hashing.splitMix(h);
                double cosy = unit(h) * 2 - 1;
                h = Hashing.splitMix(h);
                double radius = 3 + unit(h) * 6;
                // Scaling cosy² by 0.6 keeps sy at or above √0.4, so the ring never pinches at the
                // poles. The halved vertical offset flattens the shell, and radius runs from 3 to
                // 9 blocks.
                double sy = Math.sqrt(1 - cosy * cosy * 0.6);
                double ox = cx + Math.cos(azim) * sy * radius - eye.x;
                double oy = cy + cosy * radius * 0.5 - eye.y;
                double oz = cz + Math.sin(azim) * sy * radius - eye.z;
                double od = Math.sqrt(ox * ox + oy * oy + oz * oz);
                // Twinkle runs from 0.24 to 1.0, with a different frequency and phase per speck.
                float twinkle = 0.62f + 0.38f * Mth.sin((float) (clock * (2.2 + i * 0.31) + i * 1.7 + flock.id()));
                // Size is 0.75 / od clamped to 0.0016–0.0046 rad. At 300 blocks that is 0.0025,
                // then times 2.4, or 3.4 when alarmed.
                point.accept(ox / od, oy / od, oz / od,
                        Mth.clamp(0.75 / od, 0.0016, 0.0046) * (alarmed ? 3.4 : 2.4),
                        SkyMesh.argb(tone, bright * twinkle), false);
            }
        }
    }

    /** Each flock written to the mesh - its glow and its specks. */
    static void paint(SkyMesh mesh, Vec3 eye, Vec3 right, Vec3 up) {
        List<FaunaPayload.Flock> here = flocks;
        if (here.isEmpty() || Util.getMillis() - since > 15_000) return;
        double far = Quality.far(FAR);
        double age = (Util.getMillis() - since) / 50.0;
        double clock = Util.getMillis() / 1000.0;
        boolean glow = Quality.glow();
        for (FaunaPayload.Flock flock : here) {
            double dt = Math.min(age, 300); // dead-reckoned from the last update, capped
            double cx = flock.x() + flock.vx() * dt;
            double cy = flock.y() + flock.vy() * dt;
            double cz = flock.z() + flock.vz() * dt;
            double dis = Math.sqrt(Mth.square(cx - eye.x) + Mth.square(cy - eye.y)
                    + Mth.square(cz - eye.z));
            if (dis > far || dis < 1) continue;
            float bright = (float) Mth.clamp((dis - (flock.real() ? 90 : 24)) / (flock.real() ? 45 : 30), 0, 1)
                    * (float) Mth.clamp((far - dis) / (far * 0.25), 0, 1);
            if (bright <= 0.02f) continue;
            int tone = tone(flock.kind());
            boolean alarmed = flock.mood() == 2;
            if (glow) {
                // A light around the whole flock, wide and soft.
                Vec3 dir = new Vec3((cx - eye.x) / dis, (cy - eye.y) / dis, (cz - eye.z) / dis);
                Vec3[] b = SkyMesh.basis(dir);
                double reach = Math.atan2(9, dis);
                // Inner disc out to 0.4 of reach, fading from 0.22 to 0.1 alpha (0.34 to 0.16
                // alarmed). The outer ring then runs from 0.4 to 1.5 of reach and fades to
                // nothing.
                mesh.annulus(dir, b[0], b[1], 0, reach * 0.4,
                        SkyMesh.argb(tone, (alarmed ? 0.34f : 0.22f) * bright),
                        SkyMesh.argb(tone, (alarmed ? 0.16f : 0.1f) * bright), 10);
                mesh.annulus(dir, b[0], b[1], reach * 0.4, reach * 1.5,
                        SkyMesh.argb(tone, (alarmed ? 0.16f : 0.1f) * bright), SkyMesh.argb(tone, 0), 10);
            }
            long h = flock.id() * 0x9E3779B97F4A7C15L;
            for (int i = 0; i < flock.count(); ++i) {
                h = Hashing.splitMix(h);
                double azim = unit(h) * Math.PI * 2 + clock * 0.07;
                h = Hashing.splitMix(h);
                double cosy = unit(h) * 2 - 1;
                h = Hashing.splitMix(h);
                double radius = 3 + unit(h) * 6;
                double sy = Math.sqrt(1 - cosy * cosy * 0.6);
                double ox = cx + Math.cos(azim) * sy * radius - eye.x;
                double oy = cy + cosy * radius * 0.5 - eye.y;
                double oz = cz + Math.sin(azim) * sy * radius - eye.z;
                double od = Math.sqrt(ox * ox + oy * oy + oz * oz);
                float twinkle = 0.62f + 0.38f * Mth.sin((float) (clock * (2.2 + i * 0.31) + i * 1.7 + flock.id()));
                float alpha = bright * twinkle;
                double size = Mth.clamp(0.75 / od, 0.0016, 0.0046);
                Vec3 at = new Vec3(ox / od, oy / od, oz / od);
                mesh.dot(at.x, at.y, at.z, size, SkyMesh.argb(tone, alpha));
                // A half-size white dot over the coloured one gives the speck a white-hot kernel.
                mesh.dot(at.x, at.y, at.z, size * 0.5, SkyMesh.argb(0xFFFFFF, alpha)); // a white-hot kernel
                if (glow) {
                    // A small cross of light around each speck, longer when alarmed.
                    double arm = (alarmed ? 0.034 : 0.014) * (0.6 + 0.4 * twinkle);
                    mesh.cross(at, right, up, arm, size * 0.55,
                            SkyMesh.argb(tone, alpha * (alarmed ? 0.9f : 0.7f)), SkyMesh.argb(tone, 0));
                }
            }
        }
    }

    /**
     * The top 53 bits become a double in [0, 1).
     */
    private static double unit(long h) {
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Returns plain RGB with no alpha; callers add alpha through SkyMesh.argb. The catch covers
     * kinds CreatureRoster.of rejects with IllegalArgumentException.
     */
    private static int tone(String kind) {
        // The trail colour first, then the first light's, else a pale fallback.
        try {
            CreatureKind.Drift drift = CreatureRoster.of(kind).drift();
            if (drift != null && drift.trail() != null) return drift.trail().color();
            if (drift != null && !drift.lights().isEmpty()) return drift.lights().get(0).color();
        } catch (IllegalArgumentException absent) { // no such creature kind - draw the fallback
        }
        return 0xE8F0FF;
    }
}
