/*
 * Builds the Overlook's sky in two layers: a baked canvas and a per-frame mesh. nebula turns each
 * canvas pixel into a view direction, rotates it into galaxy-plane coordinates with galactic, and
 * casts it onto the plane z = 0 to sample the painted galaxy map. It then adds the core glow and
 * dust in float buffers. Star clouds, Andromeda and a seeded swarm of galaxies are splatted into
 * those buffers before they are tone-mapped and dithered. over draws light that changes each
 * frame, placing points from plane coordinates in the sky through toward, the inverse of galactic.
 */
package me.welbevik.unbound.client.space;

import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.stellar.GalaxyView;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The sky over the Overlook.
 *
 * The galaxy is seen at a slant from above its plane and painted into the nebula canvas, with
 * the core, Andromeda and a field of distant galaxies around it. The three routes, the sun's
 * marker and the visited places are drawn over it as mesh.
 */
final class OverlookSky extends StellarLook {

    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    static final OverlookSky LOOK = new OverlookSky();

    /** The viewpoint, in galaxy-plane coordinates. */

    private static final Vec3 VIEW = new Vec3(0, -32_000, 30_000);

    /** Elevation of the galactic core in the sky. */

    private static final double ELEVATION = Math.toRadians(30.0);

    /**
     * With ELEVATION at 30 degrees this is about (0, 0.5, -0.866), a unit vector ahead and above
     * the horizon.
     */
    private static final Vec3 CORE = new Vec3(0, Math.sin(ELEVATION), -Math.cos(ELEVATION));
    /**
     * G1 points from VIEW to the plane origin, about (0, 0.730, -0.684). G3 = G1 x G2 is about (0,
     * -0.684, -0.730), so G1, G2, G3 form an orthonormal frame because G1 has no x part.
     */
    private static final Vec3 G1 = VIEW.scale(-1).normalize(), G2 = new Vec3(1, 0, 0), G3 = G1.cross(G2);
    /**
     * The sky frame matching G: W3 = CORE x X is (0, -0.866, -0.5). Pairing W1 with G1 is what
     * puts the plane origin at CORE in the sky.
     */
    private static final Vec3 W1 = CORE, W2 = new Vec3(1, 0, 0), W3 = W1.cross(W2);

    /** Half-width of the painted galaxy map, in plane units. */

    private static final double EXTENT = 60_000.0;

    /**
     * Side length of the square galaxy map that GalaxyView.paint returns and nebula samples as TOP
     * by TOP texels.
     */
    private static final int TOP = 1024;

    /**
     * Azimuth 58 and altitude 26 degrees, passed through aim.
     */
    private static final Vec3 ANDROMEDA = aim(58, 26);
    /**
     * The same plane point as the hotel that over uses as the start of every route, so the sun
     * marker sits where the routes begin.
     */
    private static final Vec3 SUN = toward(new Vec3(0, -26_700, 0));

    /**
     * Index-aligned with ROAD_BENDS. Route i is drawn only when progress holds ROAD_KEYS[i].
     */
    private static final int[] ROAD_TINTS = {0xFFE6A8, 0xB48CFF, 0xFF7A3C};
    private static final String[] ROAD_KEYS = {"focus/wing/star", "focus/wing/dark", "focus/wing/fire"};

    /** Bezier control points of the three routes. */

    private static final Vec3[] ROAD_BENDS = {
            new Vec3(0, -13_000, 9_000),
            new Vec3(-13_000, -14_000, 3_000),
            new Vec3(13_000, -14_000, 3_000)
    };

    /**
     * Each direction is scaled out to 6000. glowTint tells the two apart by comparing against
     * STARS[0] by identity.
     */
    private static final StellarLooks.Star[] STARS = {
            new StellarLooks.Star("overlook_core", CORE.scale(6000), 0.80f, 0xFFE8C0),
            new StellarLooks.Star("overlook_andromeda", ANDROMEDA.scale(6000), 0.30f, 0xDCE4FF)
    };

    private OverlookSky() {}

    /**
     * Azimuth turns from -z toward +x and altitude lifts toward +y. aim(0, 0) is (0, 0, -1) and
     * aim(90, 0) is (1, 0, 0).
     */
    private static Vec3 aim(double azimuth, double altitude) {
        double az = Math.toRadians(azimuth), alt = Math.toRadians(altitude);
        return new Vec3(Math.sin(az) * Math.cos(alt), Math.sin(alt), -Math.cos(az) * Math.cos(alt));
    }

    /**
     * Reads the direction's components along W1, W2, W3 and rebuilds them on G1, G2, G3. For
     * example CORE gives components (1, 0, 0) and comes out as G1.
     */
    private static Vec3 galactic(Vec3 v) {
        double x = v.dot(W1), y = v.dot(W2), z = v.dot(W3);
        return new Vec3(
                G1.x * x + G2.x * y + G3.x * z,
                G1.y * x + G2.y * y + G3.y * z,
                G1.z * x + G2.z * y + G3.z * z);
    }

    /** Direction from the Overlook to a world point. */

    private static Vec3 toward(Vec3 point) {
        // Runs the rotation in reverse, from G components back onto W. Subtracting VIEW first
        // makes the result a direction seen from the viewpoint, and normalizing again absorbs
        // rounding.
        Vec3 d = point.subtract(VIEW).normalize();
        double px = d.dot(G1), py = d.dot(G2), pz = d.dot(G3);
        return new Vec3(
                W1.x * px + W2.x * py + W3.x * pz,
                W1.y * px + W2.y * py + W3.y * pz,
                W1.z * px + W2.z * py + W3.z * pz).normalize();
    }

    // The nebula canvas.

    @Override
    int[] nebula(int width, int height) {
        // The map is row-major ARGB, indexed py * TOP + px.
        int[] warped = GalaxyView.paint(TOP);
        // Light is accumulated in floats so that overlapping additions can exceed 1 before channel
        // compresses them.
        float[] r = new float[width * height], g = new float[width * height], b = new float[width * height];

        // Rows run in parallel; each pixel index is written by exactly one row, so the buffers
        // need no locking.
        IntStream.range(0, height).parallel().forEach(row -> {
            for (int col = 0; col < width; col++) {
                Vec3 d = StellarNebula.direction((col + 0.5) / width, (row + 0.5) / height);
                Vec3 gal = galactic(d);

                double dr = 0, dg = 0, db = 0;
                // The viewer sits at z = 30000, so only rays heading down can meet the plane. The
                // small margin keeps lambda finite for rays that just graze the horizon.
                if (gal.z < -0.001) {
                    // Distance along the ray to z = 0. For the ray toward the origin, gal.z is
                    // about -0.684, giving lambda about 43,870 and (u, v) near (0, 0), the map
                    // centre.
                    double lambda = -VIEW.z / gal.z;
                    double u = VIEW.x + gal.x * lambda, v = VIEW.y + gal.y * lambda;
                    if (Math.abs(u) < EXTENT && Math.abs(v) < EXTENT) {
                        // Maps -EXTENT..EXTENT onto 0..TOP, with v flipped so +v lands on the top
                        // row. u = 0 gives px = 512.
                        int px = Mth.clamp((int) ((u / EXTENT * 0.5 + 0.5) * TOP), 0, TOP - 1);
                        int py = Mth.clamp((int) ((1 - (v / EXTENT * 0.5 + 0.5)) * TOP), 0, TOP - 1);
                        int texel = warped[py * TOP + px];

                        // The gaze is shallow; cap it so the plane reads as a band not a sheet.
                        double depth = Math.min(1.9, 0.62 / -gal.z);
                        // Depth grows as the ray flattens, reaching the 1.9 cap once -gal.z drops
                        // below about 0.33. Straight at the origin it is about 0.91. The texel's
                        // top byte scales the result as alpha.
                        double alpha = depth * (texel >>> 24) / 255.0;
                        double tr = ((texel >> 16) & 255) / 255.0 * alpha;
                        double tg = ((texel >> 8) & 255) / 255.0 * alpha;
                        double tb = (texel & 255) / 255.0 * alpha;

                        // Boost the saturation and hold the floor bright enough to see.
                        double lum = 0.30 + 0.70 * StellarNebula.smooth(0.07, 0.30, Math.max(tr, Math.max(tg, tb)));
                        double mean = (tr + tg + tb) / 3.0;
                        double sat = 2.1;
                        tr = Math.max(0, mean + (tr - mean) * sat) * lum;
                        tg = Math.max(0, mean + (tg - mean) * sat) * lum;
                        tb = Math.max(0, mean + (tb - mean) * sat) * lum * 1.12;
                        dr += tr * 1.25;
                        dg += tg * 1.25;
                        db += tb * 1.25;
                    }
                }

                // The core: a tight bright spot and a wider, noisy glow.
                double ang = Math.acos(Mth.clamp(d.dot(CORE), -1, 1));
                // Both terms are Gaussians in angle from CORE. At 0.07 rad the bright spot is
                // exp(-0.5), about 0.61, while the ember term, wider and roughened by fbm, is
                // still about 0.99 there.
                double core = Math.exp(-ang * ang / 0.009800000000000001);
                double ember = Math.exp(-ang * ang / 0.35279999999999995)
                        * (0.75 + 0.5 * StellarNebula.fbm(d.x * 5 + 3, d.y * 5 + 7, d.z * 5 + 11, 3));
                double cr = dr + (core * 0.95 + ember * 0.05);
                double cg = dg + (core * 0.80 + ember * 0.055);
                double cb = db + (core * 0.55 + ember * 0.075);

                // Faint dust so the endless black still has depth.
                double dust = 0.012 + 0.012 * StellarNebula.fbm(d.x * 2 + 21, d.y * 2 + 23, d.z * 2 + 29, 3);
                cr += dust * 0.7;
                cg += dust * 0.8;
                cb += dust * 1.3;

                int i = row * width + col;
                r[i] = (float) cr;
                g[i] = (float) cg;
                b[i] = (float) cb;
            }
        });

        // Two star clouds in the middle distance.
        Random scatter = new Random(26000L);
        // Cloud centres are plane points placed through toward. The distinct seeds give each cloud
        // its own noise.
        cloud(r, g, b, width, height, toward(new Vec3(-38_000, -30_000, -22_000)),
                Math.toRadians(6.5), 0.55, 41);
        cloud(r, g, b, width, height, toward(new Vec3(-55_000, -40_000, -30_000)),
                Math.toRadians(3.6), 0.40, 59);

        // The only galaxy drawn with arms and a dust lane, tilted to a ratio of 0.28 and rotated
        // -38 degrees.
        galaxy(r, g, b, width, height, ANDROMEDA, Math.toRadians(9), 0.28, Math.toRadians(-38), 1.0,
                0xFFE8C8, 0xA8C0FF, true);

        // Two small companions beside Andromeda, then a swarm of distant galaxies away from the poles.
        galaxy(r, g, b, width, height, aim(54.5, 23), Math.toRadians(0.7), 0.80, 0, 0.5,
                0xFFF0D8, 0xFFF0D8, false);
        galaxy(r, g, b, width, height, aim(63, 30.5), Math.toRadians(1.1), 0.55,
                Math.toRadians(20), 0.35, 0xFFE8D0, 0xE0E0FF, false);
        // Wider canvases get more galaxies: 420 rather than 260.
        int swarm = width >= 2048 ? 420 : 260;
        for (int i = 0; i < swarm; i++) {
            // A normalized triple of Gaussians is a uniformly random direction. The fixed seed
            // makes the swarm identical on every call.
            Vec3 center = new Vec3(scatter.nextGaussian(), scatter.nextGaussian(), scatter.nextGaussian()).normalize();
            // Skips directions near the poles, where splat's column sweep would widen toward its
            // limit.
            if (Math.abs(center.y) > 0.93) {
                continue;
            }
            // The product of two uniforms leans toward zero, so sizes run from 0.35 to 1.65
            // degrees with most near the low end.
            double size = 0.35 + scatter.nextDouble() * scatter.nextDouble() * 1.3; // mostly small, a few large
            // One chance in three of a warm hub; otherwise a coin flip between bluish and pale.
            int hub = scatter.nextInt(3) == 0 ? 0xFFD8B0 : scatter.nextBoolean() ? 0xC8D8FF : 0xFFF0E0;
            galaxy(r, g, b, width, height, center, Math.toRadians(size), 0.25 + scatter.nextDouble() * 0.7,
                    scatter.nextDouble() * Math.PI, 0.22 + scatter.nextDouble() * 0.4,
                    hub, 0xB0C8FF, false);
        }

        // Second pass: tone-maps each channel and dithers the packed colour.
        int[] out = new int[width * height];
        IntStream.range(0, height).parallel().forEach(row -> {
            for (int col = 0; col < width; col++) {
                int i = row * width + col;
                int argb = (channel(r[i]) << 16) | (channel(g[i]) << 8) | channel(b[i]);
                out[i] = StellarNebula.dither(argb, col, row);
            }
        });
        return out;
    }

    /**
     * Maps 0..infinity onto 0..255 with a soft shoulder: 1.0 becomes about 198, 2.0 about 243, and
     * negative values become 0.
     */
    private static int channel(float value) {
        return Mth.clamp((int) ((1 - Math.exp(-Math.max(0f, value) * 1.5)) * 255.0), 0, 255);
    }

    /**
     * Shades one patch of sky, in tangent-plane coordinates around the patch's centre.
     */

    private interface Shade {
        /** Returns the red, green and blue to add at this position, or null to leave the pixel alone. */
        double @Nullable [] at(double u, double v, Vec3 dir);
    }

    /**
     * Visits only a box of pixels around center, in rows top to bottom by latitude and columns by
     * heading. Each pixel is projected onto the tangent plane at center (gnomonic u, v) and
     * shade's colour is added to it. Pixels in the opposite hemisphere, and any for which shade
     * returns null, are left untouched.
     */
    private static void splat(float[] r, float[] g, float[] b, int width, int height,
                              Vec3 center, double radius, Shade shade) {
        Vec3[] basis = SkyMesh.basis(center);
        // The rows span the patch's latitude range; the column sweep widens toward the poles,
        // capped at half a turn either way.
        double polar = Math.asin(Mth.clamp(center.y, -1, 1));
        double heading = Math.atan2(center.x, -center.z);
        int rows = height;
        // Row bounds for the latitude range polar +/- radius, padded by one row each way and
        // clamped to the canvas.
        int row0 = Mth.clamp((int) ((0.5 - (polar + radius) / Math.PI) * rows) - 1, 0, rows - 1);
        int row1 = Mth.clamp((int) ((0.5 - (polar - radius) / Math.PI) * rows) + 1, 0, rows - 1);
        // Angular half-width is radius divided by the cosine of the widest latitude, with the
        // cosine floored at 0.12 and the angle capped at pi, plus two pad columns. At the equator
        // with radius 0.1 and width 2048 this is 32 + 2 = 34.
        int reach = (int) (Math.min(Math.PI, radius / Math.max(0.12, Math.cos(Math.abs(polar) + radius)))
                / (Math.PI * 2) * width) + 2;
        // Adding 1.0 before the modulo moves negative headings into 0..1.
        int colCenter = (int) Math.floor((heading / (Math.PI * 2) + 1.0) % 1.0 * width);
        for (int row = row0; row <= row1; row++) {
            for (int dc = -reach; dc <= reach; dc++) {
                // floorMod wraps columns across the seam at heading plus or minus pi.
                int col = Math.floorMod(colCenter + dc, width);
                Vec3 dir = StellarNebula.direction((col + 0.5) / width, (row + 0.5) / height);
                double cos = dir.dot(center);
                if (cos <= 0) continue;
                double u = dir.dot(basis[0]) / cos, v = dir.dot(basis[1]) / cos;
                double[] c = shade.at(u, v, dir);
                if (c == null) continue;
                int i = row * width + col;
                r[i] += (float) c[0];
                g[i] += (float) c[1];
                b[i] += (float) c[2];
            }
        }
    }

    /**
     * Paints an elliptical galaxy: coordinates are rotated by strandAngle and squeezed by tilt on
     * the minor axis. A rim-coloured exponential disk and a hub-coloured Gaussian core are summed,
     * with optional spiral arms and a dust lane.
     */
    private static void galaxy(float[] r, float[] g, float[] b, int width, int height, Vec3 center,
                               double radius, double tilt, double strandAngle, double bright,
                               int hub, int rim, boolean arms) {
        double cs = Math.cos(strandAngle), sn = Math.sin(strandAngle);
        splat(r, g, b, width, height, center, radius * 1.6, (u, v, dir) -> {
            // Units where radial = 1 sits at radius along the major axis and at radius * tilt
            // along the minor axis.
            double ru = (u * cs + v * sn) / radius;
            double rv = (-u * sn + v * cs) / (radius * tilt);
            double radial = Math.sqrt(ru * ru + rv * rv);
            // Matches the radius * 1.6 passed to splat, so nothing is computed beyond the disk's
            // fade-out.
            if (radial > 1.6) return null;
            double disk = Math.exp(-radial * 3.20) * (1.0 - StellarNebula.smooth(1.1, 1.6, radial));
            // The hub falls to exp(-1), about 0.37, at radial of about 0.127.
            double halo = Math.exp(-radial * radial / 0.0162);
            double lane = 0;
            if (arms) {
                // Two arms: the phase radial * 21 + 2 * angle winds twice around. Fine noise
                // breaks them into knots.
                disk *= (0.60 + 0.40 * Math.sin(radial * 21 + Math.atan2(rv, ru) * 2))
                        * (0.55 + 0.90 * StellarNebula.fbm(dir.x * 60 + 5, dir.y * 60 + 9, dir.z * 60 + 13, 3))
                        * 1.25;
                // A single dust lane running across the arms.
                double strand = rv + 0.13 + 0.05 * Math.sin(ru * 9);
                // The lane is a narrow Gaussian band offset to one side of the major axis and
                // wobbling along it, limited in length by |ru|.
                lane = 0.75 * Math.exp(-strand * strand / 0.005000000000000001) * StellarNebula.smooth(1.0, 0.2, Math.abs(ru));
            }
            // The lane takes up to 75 percent off the disk and up to 45 percent off the halo.
            disk = disk * (1 - lane) * bright;
            halo = halo * bright * (arms ? 1.2 : 0.9) * (1 - 0.6 * lane);
            double red = (0xff & (rim >> 16)) / 255.0 * disk + (0xff & (hub >> 16)) / 255.0 * halo;
            double green = (0xff & (rim >> 8)) / 255.0 * disk + (0xff & (hub >> 8)) / 255.0 * halo;
            double blue = (0xff & rim) / 255.0 * disk + (0xff & hub) / 255.0 * halo;
            return new double[]{red, green, blue};
        });
    }

    /**
     * Paints a noisy, slightly flattened star cloud: a puffy body, a dense band along its long
     * axis, and sparse bright specks.
     */
    private static void cloud(float[] r, float[] g, float[] b, int width, int height, Vec3 center,
                              double radius, double bright, int seed) {
        splat(r, g, b, width, height, center, radius * 1.5, (u, v, dir) -> {
            double ru = u / radius, rv = v / radius;
            // Weighting rv by 1.6 makes the cloud narrower across v than along u.
            double radial = Math.sqrt(ru * ru + rv * rv * 1.6);
            if (radial > 1.5) return null;
            double n = StellarNebula.fbm(dir.x * 34 + seed, dir.y * 34 + seed * 2, dir.z * 34 + seed * 3, 4);
            double puff = Math.exp(-radial * 2.40) * (0.35 + 1.10 * n) * (1.0 - StellarNebula.smooth(1.0, 1.5, radial));
            double dense = Math.exp(-(rv * rv) / 0.0288 - ru * ru / 0.50) * 0.70;
            // Specks appear only where high-frequency noise clears about 0.68 to 0.80, and only as
            // bright as the puff beneath them.
            double star = StellarNebula.smooth(0.68, 0.80, StellarNebula.fbm(dir.x * 90 + seed, dir.y * 90 + 7, dir.z * 90 + 3, 2))
                    * puff * 1.6;
            double s = (puff + dense) * bright;
            // Channel weights 0.78 / 0.86 / 1.00 tint the body blue-white.
            return new double[]{s * 0.78 + star * 0.90, s * 0.86 + star * 0.35, s * 1.00 + star * 0.55};
        });
    }

    @Override
    int backdropStars() {
        // Number of backdrop stars this look asks for.
        return 420;
    }

    // The rest of the scene's light.

    @Override
    void over(Frame frame) {
        SkyMesh mesh = frame.mesh;
        // The quad count before anything here is added; the same value goes to frame.part at the
        // end.
        int quads = mesh.quads;
        Progress progress = ClientProgress.get();
        // Swings between 0.70 and 1.00 while motion is on; otherwise it holds at 1.
        float pulse = frame.motion ? (float) (0.85 + 0.15 * Math.sin(frame.seconds * 0.7)) : 1f;

        // The core: a wide glow and a tight bright halo, both pulsing gently.
        Vec3[] c = SkyMesh.basis(CORE);

        // The wide 13-degree glow is added only when Quality.glow allows it; the tight halo below
        // is always drawn.
        if (Quality.glow()) {
            mesh.annulus(CORE, c[0], c[1], 0, Math.toRadians(13.0),
                    SkyMesh.argb(0xFFD890, 0.20f * pulse), SkyMesh.argb(0xFF9A50, 0f), 28);
        }
        mesh.annulus(CORE, c[0], c[1], 0, Math.toRadians(4.2),
                SkyMesh.argb(0xFFF4DC, 0.50f * pulse), SkyMesh.argb(0xFFD890, 0f), 24);
        // The three routes, once unlocked, as curves out from the hotel.
        Vec3 hotel = new Vec3(0, -26_700, 0);
        // At least 14 segments, whatever Quality.count returns.
        int segments = Math.max(14, Quality.count(28));
        for (int route = 0; route < 3; route++) {
            if (!progress.has(ROAD_KEYS[route])) continue;
            int tint = ROAD_TINTS[route];
            Vec3 prev = null;
            // segments + 1 points give segments ribbon pieces. prev is null for the first point,
            // so no piece ends there.
            for (int step = 0; step <= segments; step++) {
                double t = (double) step / segments;
                // Every route runs from the hotel at t = 0 to the plane origin at t = 1. Its
                // control point sits above the plane, so the curve lifts off it before it is
                // turned into a sky direction.
                Vec3 basePoint = bend(hotel, ROAD_BENDS[route], Vec3.ZERO, t);
                Vec3 point = toward(basePoint);
                if (prev != null) {
                    // 0.35 at both ends of a route, rising to 0.65 at its middle.
                    float fade = (float) (0.35 + 0.30 * Math.sin(t * Math.PI));
                    ribbon(mesh, prev, point, Math.toRadians(0.22), SkyMesh.argb(tint, fade * 0.9f));
                    if (Quality.glow()) ribbon(mesh, prev, point, Math.toRadians(0.80), SkyMesh.argb(tint, fade * 0.22f));
                }
                prev = point;
            }

            // Travelers appear only while motion is on.
            int travelers = frame.motion ? 3 : 0;
            for (int t2 = 0; t2 < travelers; t2++) {
                // t falls from 1 toward 0 as time runs, so travelers move from the origin end back
                // toward the hotel, one trip about every 11 seconds. Thirds space the three apart
                // and route * 0.21 staggers the routes.
                double t = 1 - ((frame.seconds * 0.09 + t2 / 3.0 + route * 0.21) % 1.0);
                Vec3 point = toward(bend(hotel, ROAD_BENDS[route], Vec3.ZERO, t));
                Vec3[] t3 = SkyMesh.basis(point);
                mesh.dot(point, t3[0], t3[1], Math.toRadians(0.55), SkyMesh.argb(0xFFFFFF, 0.9f));
                mesh.annulus(point, t3[0], t3[1], 0, Math.toRadians(1.6),
                        SkyMesh.argb(tint, 0.5f), SkyMesh.argb(tint, 0f), 10);
            }
        }

        // The sun's marker.
        Vec3[] k = SkyMesh.basis(SUN);
        // 0..1 while moving, else a steady 0.6. Inner and outer radii grow together, so the ring
        // keeps a 0.2-degree width.
        float sunPulse = frame.motion ? (float) (0.5 + 0.5 * Math.sin(frame.seconds * 1.6)) : 0.6f;
        mesh.annulus(SUN, k[0], k[1], Math.toRadians(1.1 + 0.3 * sunPulse),
                Math.toRadians(1.3 + 0.3 * sunPulse), SkyMesh.argb(0xDCECFF, 0.75f), SkyMesh.argb(0xDCECFF, 0.75f), 20);
        mesh.dot(SUN, k[0], k[1], Math.toRadians(0.4), SkyMesh.argb(0xFFFFFF, 1.0f));
        // Built from frame.up and frame.left rather than a sky basis, so its arms follow the
        // view's orientation.
        mesh.cross(SUN, frame.up, frame.left, Math.toRadians(3.2), Math.toRadians(0.16),
                SkyMesh.argb(0xDCECFF, 0.8f), SkyMesh.argb(0xDCECFF, 0f));

        // The visited places, seen from here.
        for (StarPlace place : StarPlaces.all()) {
            // SGR_A is never marked here.
            if (place == StarPlaces.SGR_A) continue;
            if (!progress.has(place.visited())) continue;
            // The place's two plane coordinates are set on z = 0 before being turned into a
            // direction.
            double[] pos = GalaxyView.plane(place);
            Vec3 dir = toward(new Vec3(pos[0], pos[1], 0));
            Vec3[] t = SkyMesh.basis(dir);
            mesh.dot(dir, t[0], t[1], Math.toRadians(0.30), SkyMesh.argb(place.tint(), 1.0f));
            mesh.annulus(dir, t[0], t[1], 0, Math.toRadians(1.0), SkyMesh.argb(place.tint(), 0.45f),
                    SkyMesh.argb(place.tint(), 0f), 10);
        }

        // Hands the quads added since the snapshot taken at the start to frame.part.
        frame.part(quads, true);
    }

    /**
     * Quadratic Bezier. At t = 0.5 it gives 0.25 * from + 0.5 * control + 0.25 * to.
     */
    private static Vec3 bend(Vec3 from, Vec3 control, Vec3 to, double t) {
        double u = 1.0 - t;
        return new Vec3(
                from.x * u * u + 2 * control.x * u * t + to.x * t * t,
                from.y * u * u + 2 * control.y * u * t + to.y * t * t,
                from.z * u * u + 2 * control.z * u * t + to.z * t * t);
    }

    /**
     * Draws a segment as two quads, one on each side of the chord. Each is full colour along the
     * route and fades to zero alpha at its outer edge, since outer clears the top byte.
     */
    private static void ribbon(SkyMesh mesh, Vec3 a, Vec3 b, double width, int argb) {
        // Width perpendicular to the route, as seen from the centre of the sphere.
        Vec3 mid = a.add(b);
        // The cross product of the chord and the midpoint direction is perpendicular to both, so
        // it lies across the route on the sphere. It vanishes when a and b coincide or are
        // opposite, and that segment is then skipped.
        Vec3 side = b.subtract(a).cross(mid);
        if (side.lengthSqr() < 1e-12) return;
        side = side.normalize().scale(width);
        int outer = argb & 0x00FFFFFF;
        mesh.vertex(a.x, a.y, a.z, argb);
        mesh.vertex(b.x, b.y, b.z, argb);
        mesh.vertex(b.x + side.x, b.y + side.y, b.z + side.z, outer);
        mesh.vertex(a.x + side.x, a.y + side.y, a.z + side.z, outer);
        // quads is bumped once per four vertices; the count stays correct only if vertex and quads
        // are kept in step.
        mesh.quads++;
        mesh.vertex(a.x, a.y, a.z, argb);
        mesh.vertex(b.x, b.y, b.z, argb);
        mesh.vertex(b.x - side.x, b.y - side.y, b.z - side.z, outer);
        mesh.vertex(a.x - side.x, a.y - side.y, a.z - side.z, outer);
        mesh.quads++;
    }

    @Override
    StellarLooks.Star[] stars() {
        return STARS;
    }

    @Override
    int glowTint(StellarLooks.Star star) {
        // Warm for the core, found by identity with STARS[0], and cool for every other star.
        return star == STARS[0] ? 0xFFC070 : 0xB8C8FF;
    }

    @Override
    float light() {
        // Strength of this sky's scene light.
        return 0.5f;
    }

    @Override
    int lightTint() {
        // Colour of that light, a pale blue.
        return 0xCFE0FF;
    }
}
