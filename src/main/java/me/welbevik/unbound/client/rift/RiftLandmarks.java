package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftAnomalies;
import me.welbevik.unbound.space.rift.RiftSites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Inter-Rift's landmarks, painted into the sky: the Knot, the First Nest and the
 * Drifting Seams. Each one is gated by discovery (or by being close enough to see it).
 *
 * <p>The per-frame cosmetic is throttled by {@link Quality}.
 */
public final class RiftLandmarks {
    // palette
    private static final int KNOT_RIM = 0x59E8D0;
    private static final int KNOT_SPARK = 0xC8FFF0;
    private static final int BREATH = 0xC070FF;            // the First Nest's soft light
    private static final int BREATH_CORE = 0xF0D8FF;
    private static final double PILLAR = 620.0;
    private static final double PILLAR_WIDTH = 64.0;
    private static final int SEAM = 0xFF7AD8;
    private static final int SEAM_CORE = 0xFFB8EC;
    private static final int SEAM_HAZE = 0xA060D8;

    private RiftLandmarks() {
    }

    /** Paints every landmark as seen from {@code cam}, on a sky sphere of radius {@code R}. */
    public static void paint(Vec3 cam, double R, TextureAtlasSprite core, TextureAtlasSprite ray,
                             double t, Painter painter) {
        Progress progress = ModCommon.client().progress();
        knot(cam, R, core, ray, t, progress, painter);
        nest(cam, R, core, ray, t, progress, painter);
        pocket(cam, R, core, ray, t, progress, painter);
    }

    // ------------------------------------------------------------------
    // discovery
    // ------------------------------------------------------------------

    /** Shown once the advancement is earned, or when close enough to see it anyway. */
    private static boolean found(Progress progress, String advId, double dist) {
        // Proximity alone shows a landmark within 1400 blocks; beyond that it needs the
        // advancement, so a null progress allows only the proximity case.
        return dist < 1400 || (progress != null && progress.has(advId));
    }

    // ------------------------------------------------------------------
    // I. THE KNOT
    // ------------------------------------------------------------------

    private static void knot(Vec3 cam, double R, TextureAtlasSprite core, TextureAtlasSprite ray,
                             double t, Progress progress, Painter painter) {
        double radius = 1000;
        double[] dir = new double[3];
        double dist = toward(cam, RealmSpaces.KNOT, dir);
        // The Knot is a sphere of radius 1000, so discovery is measured from its surface. Within
        // 4% of the radius from its centre nothing is drawn.
        if (dist < radius * 1.04 || !found(progress, "anomaly/knot", dist - radius)) {
            return;
        }
        // Fades in from 0 at 1.04 radii to 1 at 1.34 radii; at dist 1190 it is (1.19 - 1.04) /
        // 0.30 = 0.5.
        float fade = (float) Mth.clamp((dist / radius - 1.04) / 0.30, 0, 1);

        // A dark disc with a soft halo behind it, sized to the Knot's apparent radius.
        double apparent = Math.min(Math.toRadians(68), Math.asin(Math.min(0.999, radius / dist)));
        // Capping the angle at 68° and the asin argument at 0.999 keeps the tangent finite, so al
        // stays below about 2.5 R.
        double al = R * Math.tan(apparent);

        // basis around the bearing
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        // e1 and e2 are unit vectors perpendicular to dir and to each other, so onCircle can trace
        // a ring around the bearing.
        basis(dir, e1, e2);

        // The halo is 1.45 times the disc and fainter (0.55 against 0.90), so only its edge shows
        // past the disc.
        painter.paint(false, dir[0], dir[1], dir[2], al * 1.45, core, argb(0x020406, 0.55f * fade), 0);
        painter.paint(false, dir[0], dir[1], dir[2], al * 1.0, core, argb(0x010203, 0.90f * fade), 0);

        int rim = Quality.high() ? 28 : Quality.glow() ? 18 : 10;
        double spin = t * 0.02;
        double[] p = new double[3];
        for (int i = 0; i < rim; i++) {
            // The sine term nudges each rim sprite up to 0.08 rad off even spacing, the same
            // amount every frame.
            double a = spin + i * (Math.PI * 2 / rim) + Math.sin(i * 2.3) * 0.08;
            // The ring's radius breathes between 0.57 and 0.67 of al.
            onCircle(dir, e1, e2, R, al * (0.62 + 0.05 * Math.sin(i * 1.7 + t * 0.4)), a, p);
            painter.paint(true, p[0], p[1], p[2], al * 0.20, core, argb(KNOT_RIM, 0.16f * fade), 0);
        }
        if (!Quality.glow()) {
            return;
        }

        // Sparks crawl the rim: born on the halo, riding its curve for a fraction of a
        // turn, then fading.
        int sparks = Quality.high() ? 36 : 18;
        for (int i = 0; i < sparks; i++) {
            // Each spark cycles through phase 0 to 1 at 0.05–0.09 cycles per unit of t, offset so
            // the sparks are not in step.
            double phase = (t * (0.05 + 0.04 * hash(i, 1)) + hash(i, 2)) % 1.0;
            // Even sparks run one way and odd sparks the other, up to 2.4 rad over one life.
            double a = hash(i, 3) * Math.PI * 2 + phase * (2.4 * (i % 2 == 0 ? 1 : -1));
            onCircle(dir, e1, e2, R, al * (0.64 + 0.12 * hash(i, 4) + 0.05 * Math.sin(phase * Math.PI * 3)), a, p);
            // Zero at birth and at death, full halfway through, so sparks never pop in or out.
            float life = (float) Math.sin(phase * Math.PI);
            painter.paint(true, p[0], p[1], p[2], Math.max(0.12, al * 0.022), ray,
                    argb(KNOT_SPARK, 0.85f * life * fade), a + Math.PI / 4);
        }
    }

    // ------------------------------------------------------------------
    // II. THE FIRST NEST
    // ------------------------------------------------------------------

    private static void nest(Vec3 cam, double R, TextureAtlasSprite core, TextureAtlasSprite ray,
                             double t, Progress progress, Painter painter) {
        Vec3 base = RiftSites.NEST;
        double[] dir = new double[3];
        double dist = toward(cam, base, dir);
        if (!found(progress, "anomaly/call_of_first", dist)) {
            return;
        }
        // far is 0 within 160 blocks and 1 beyond 660, so the feather vanishes up close. The
        // pillar keeps at least 35%: at dist 410, far = 0.5 and draw = 0.675.
        float far = (float) Mth.clamp((dist - 160) / 500, 0, 1);
        float draw = 0.35f + 0.65f * far;

        // THE PILLAR. Strips of light stacked up the column above the nest, thinning with
        // height.
        double height = RiftLandmarks.PILLAR;
        double breadth = RiftLandmarks.PILLAR_WIDTH;
        int strips = Quality.high() ? 18 : Quality.glow() ? 11 : 6;
        double[] p = new double[3];
        for (int s = 0; s < strips; s++) {
            double k = (s + 0.5) / strips;
            // The sway grows with height and is zero when sky motion is off.
            double wob = Quality.skyMotion() ? Math.sin(t * 0.25 + s * 0.9) * 14.0 * k : 0;
            double wobZ = Quality.skyMotion() ? Math.cos(t * 0.20 + s * 1.3) * 10.0 * k : 0;
            // Strips start 30 blocks above the nest and reach 30 + PILLAR.
            double wx = base.x + wob, wy = base.y + 30 + k * height, wz = base.z + wobZ;
            double d = toward(cam, new Vec3(wx, wy, wz), p);
            // Strip size goes as 1/d, so strips within 30 blocks are skipped rather than blown up.
            if (d < 30) {
                continue;
            }
            // a floor on the apparent size keeps distant strips visible
            double shortSide = Math.max(R * 0.011, R * (breadth * (1 - 0.55 * k) * (1 + 0.08 * Math.sin(t * 0.6 + s))) / d) * 1.6;
            // Alpha falls with height, to about 0.14 and 0.08 of draw at the top strip.
            painter.paint(true, p[0], p[1], p[2], shortSide, core, argb(BREATH, (0.50f - 0.36f * (float) k) * draw), 0);
            painter.paint(true, p[0], p[1], p[2], shortSide * 0.30, core, argb(BREATH_CORE, (0.40f - 0.32f * (float) k) * draw), 0);
        }

        // THE FIRST FEATHER: a bright point of light at the nest itself.
        if (dist < 60) {
            return;
        }
        // The feather shrinks as 1/dist down to a floor of 0.55. At dist 600 it is R * 0.1.
        double fAl = Math.max(0.55, R * 60 / dist);
        painter.paint(true, dir[0], dir[1], dir[2], fAl * 1.8, core, argb(BREATH, 0.45f * far), 0);
        painter.paint(true, dir[0], dir[1], dir[2], fAl * 0.7, core, argb(BREATH_CORE, 0.70f * far), 0);
        if (Quality.glow()) {
            // star points
            double sp = Quality.skyMotion() ? t * 0.05 : 0;
            painter.paint(true, dir[0], dir[1], dir[2], fAl * 2.6, ray, argb(BREATH_CORE, 0.55f * far), sp);
        }

        // FALLING FEATHERS: sparks drifting down the pillar, fading in and out along the way.
        if (Quality.high() && Quality.skyMotion()) {
            int count = 14;
            for (int i = 0; i < count; i++) {
                // life is the spark's height above the pillar's foot. It advances 14–24 blocks per
                // unit of t and wraps at PILLAR.
                double life = (t * (14 + 10 * hash(i, 5)) + hash(i, 6) * height) % height;
                double frac = life / height;
                // The sparks' spread narrows to half at the pillar's top.
                double spread = breadth * 0.8 * (1 - 0.5 * frac);
                double fx = (hash(i, 7) - 0.5) * 2 * spread;
                double fz = (hash(i, 8) - 0.5) * 2 * spread;
                double fd = toward(cam, new Vec3(base.x + fx, base.y + 30 + life, base.z + fz), p);
                if (fd < 30) {
                    continue;
                }
                // Zero at the foot and at the top, where life wraps.
                float fade = (float) Math.sin(frac * Math.PI);
                painter.paint(true, p[0], p[1], p[2], Math.max(0.10, R * 7.0 / fd), ray,
                        argb(BREATH_CORE, 0.80f * fade * draw), 0);
            }
        }
    }

    // ------------------------------------------------------------------
    // III. THE DRIFTING SEAMS
    // ------------------------------------------------------------------

    private static void pocket(Vec3 cam, double R, TextureAtlasSprite core, TextureAtlasSprite ray,
                               double t, Progress progress, Painter painter) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        int realm = RiftAnomalies.pocketOf(RiftAnomalies.day(level.getGameTime()));
        // A negative realm means no seam on this day.
        if (realm < 0) {
            return;
        }
        // pocketOf must return an index below POCKETS.length here.
        Vec3 base = RiftSites.POCKETS[realm];
        double[] dir = new double[3];
        double dist = toward(cam, base, dir);
        if (!found(progress, "anomaly/drifting_seam", dist)) {
            return;
        }
        // Never below 0.33. It is full beyond 400 blocks, and at dist 260 it is 0.33 + 0.67 * 0.5
        // = 0.665.
        float far = 0.33f + 0.67f * (float) Mth.clamp((dist - 120) / 280, 0, 1);

        // THE HAZE. Dim arcs hanging in the sky around the point, turning slowly.
        double[] p = new double[3];
        int arcs = Quality.high() ? 10 : Quality.glow() ? 7 : 5;
        for (int i = 0; i < arcs; i++) {
            double a = i * Math.PI * 2 / arcs + (Quality.skyMotion() ? t * 0.02 : 0);
            // A ring 22–34 blocks wide and 6 below the point; the per-arc radius is fixed by hash.
            double rr = 22 + 12 * hash(i, 11);
            double wx = base.x + Math.cos(a) * rr;
            double wy = base.y - 6;
            double wz = base.z + Math.sin(a) * rr;
            double rd = toward(cam, new Vec3(wx, wy, wz), p);
            // Sizes go as 1/rd, so near arcs are skipped.
            if (rd < 40) {
                continue;
            }
            painter.paint(true, p[0], p[1], p[2], Math.max(R * 0.014, R * 30 / rd), core,
                    argb(SEAM_HAZE, 0.42f * far), 0);
        }

        // THE SEAM ITSELF. A vertical tear hanging open in the sky, widest at its middle.
        int glints = Quality.high() ? 16 : Quality.glow() ? 10 : 6;
        // Pulses between 0.6 and 1.0.
        float breathe = Quality.skyMotion() ? 0.80f + 0.20f * Mth.sin((float) t * 1.7f) : 1.0f;
        for (int s = 0; s < glints; s++) {
            double k = (s + 0.5) / glints;
            // 0 at both ends and 1 in the middle. With 6 glints the end glint has k = 1/12, so
            // tear = 1 - (5/6)^2 ≈ 0.31.
            double tear = 1.0 - Math.pow(Math.abs(k * 2 - 1), 2);   // long, narrow, tapering
            // The tear spans from 40 below the point to 110 above it.
            double wy = base.y - 40 + k * 150;
            double d = toward(cam, new Vec3(base.x, wy, base.z), p);
            if (d < 40) {
                continue;
            }
            double shortSide = Math.max(R * 0.009 * tear, R * 9.0 * tear / d) * 1.4;
            painter.paint(true, p[0], p[1], p[2], shortSide, core, argb(SEAM, 0.55f * (float) tear * far * breathe), 0);
            painter.paint(true, p[0], p[1], p[2], shortSide * 0.35, core, argb(SEAM_CORE, 0.6f * (float) tear * far * breathe), 0);
        }
        // Skipped within 80 blocks, where pAl would grow large.
        if (Quality.glow() && dist > 80) {
            double pAl = Math.max(0.5, R * 40 / dist);
            double sp = Quality.skyMotion() ? t * 0.04 : 0;
            painter.paint(true, dir[0], dir[1], dir[2], pAl * 2.4, ray, argb(SEAM_CORE, 0.60f * far), sp);
        }
    }

    // ------------------------------------------------------------------

    /** Unit bearing: writes into {@code dir}, returns the distance. */
    private static double toward(Vec3 cam, Vec3 base, double[] dir) {
        double bx = base.x - cam.x, by = base.y - cam.y, bz = base.z - cam.z;
        double len = Math.sqrt(bx * bx + by * by + bz * bz);
        // A camera on the point gets an upward bearing and distance 0. The callers' distance
        // checks then skip or hide the sprites.
        if (len < 1.0e-6) {
            dir[0] = 0;
            dir[1] = 1;
            dir[2] = 0;
            return 0;
        }
        dir[0] = bx / len;
        dir[1] = by / len;
        dir[2] = bz / len;
        return len;
    }

    private static void basis(double[] dir, double[] e1, double[] e2) {
        // A horizontal vector perpendicular to dir. It falls back to +x when dir is near vertical
        // and the horizontal part vanishes.
        double ax = -dir[2], az = dir[0];
        double l = Math.sqrt(ax * ax + az * az);
        if (l < 1.0e-4) {
            ax = 1;
            az = 0;
            l = 1;
        }
        e1[0] = ax / l;
        e1[1] = 0;
        e1[2] = az / l;
        // e2 = e1 × dir. This is already unit length, since e1 and dir are perpendicular unit
        // vectors.
        e2[0] = e1[1] * dir[2] - e1[2] * dir[1];
        e2[1] = e1[2] * dir[0] - e1[0] * dir[2];
        e2[2] = e1[0] * dir[1] - e1[1] * dir[0];
    }

    /** A point at angle {@code a} on the ring around {@code dir} at radius {@code al}. */
    private static void onCircle(double[] dir, double[] e1, double[] e2, double R, double al,
                                 double a, double[] out) {
        double ox = dir[0] * R + (e1[0] * Math.cos(a) + e2[0] * Math.sin(a)) * al;
        double oy = dir[1] * R + (e1[1] * Math.cos(a) + e2[1] * Math.sin(a)) * al;
        double oz = dir[2] * R + (e1[2] * Math.cos(a) + e2[2] * Math.sin(a)) * al;
        // Normalised back onto the unit sphere. Only the ratio al / R sets the angle from dir.
        double l = Math.sqrt(ox * ox + oy * oy + oz * oz);
        out[0] = ox / l;
        out[1] = oy / l;
        out[2] = oz / l;
    }

    /** Stable per-(index, channel) value in [0,1): scatter that holds still between frames. */
    private static double hash(int i, int channel) {
        long h = i * -7046029254386353131L ^ channel * -4417276706812531889L;
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        h = h ^ (h >>> 29);
        // The low 24 bits over 2^24 give [0, 1), never 1.
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    /** Packs an RGB colour with an alpha taken from {@code intensity} clamped to [0,1]. */
    private static int argb(int rgb, float intensity) {
        // Rounded to 0..255. Intensity 0.5 gives 128, and anything outside [0, 1] saturates.
        int a = Math.round(Mth.clamp(intensity, 0, 1) * 255);
        // Masking drops any alpha bits already in rgb.
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** Draws one landmark sprite. */
    public interface Painter {
        /** {@code al} = sprite size; {@code rad} = sprite rotation in radians. */
        void paint(boolean additive, double dx, double dy, double dz, double al,
                   TextureAtlasSprite sprite, int color, double rad);
    }
}
