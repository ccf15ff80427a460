/*
 * Renders a magnetar sky by overriding StellarLook. nebula bakes a background texture, one pixel
 * at a time, from layered noise. backdrop and puffs scatter stars and cloud patches once, using a
 * Random passed in. over draws animated geometry into the frame's mesh on each frame. over submits
 * two parts: distant shard silhouettes first, then detail dots, field loops, polar beams, the
 * central glow, the quake burst and the wave front. Timing comes from f.ticks and f.seconds, with
 * Magnetar supplying precursor strength, front radius and quake start.
 */
package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.stellar.Magnetar;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class MagnetarSky extends StellarLook {

    static final MagnetarSky LOOK = new MagnetarSky();

    private static final StellarLooks.Star[] STARS = {new StellarLooks.Star("sgr1935", Vec3.ZERO, 0.9f, 0xF4E8FF)};

    /**
     * Unit normal of the galactic band: dir·PLANE is the sine of a direction's latitude from the
     * band, which both nebula and backdrop rely on.
     */
    private static final Vec3 PLANE = new Vec3(0.22, 0.93, -0.29).normalize();
    private static final int LOOPS = 14;
    private static final double[] SHELL = new double[LOOPS];
    private static final double[] LONG = new double[LOOPS];
    /**
     * Period in ticks of the breathing pulse in over, since |cos(πt/SPIN)| peaks once every SPIN
     * ticks.
     */
    private static final double SPIN = 64.8;

    static {
        for (int i = 0; i < LOOPS; i++) {
            // Loop radii grow geometrically from 40 at i=0 to 1200 at i=13; for example, i=6 gives
            // 40·30^(6/13) ≈ 192.
            SHELL[i] = 40.0 * Math.pow(30.0, i / (double) (LOOPS - 1));
            // 2.39996 rad is close to the golden angle, so consecutive loops are rotated far apart
            // around the axis and never line up.
            LONG[i] = i * 2.39996;
        }
    }

    private MagnetarSky() {
    }

    @Override
    int[] nebula(int w, int h) {
        int[] rgb = new int[w * h];
        Vec3 rift = Magnetar.RIFT;
        // Rows run in parallel, and each lambda writes only its own row's slice of rgb.
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                Vec3 dir = StellarNebula.direction((x + 0.5) / w, (y + 0.5) / h);
                double lat = Math.asin(Mth.clamp(dir.dot(PLANE), -1.0, 1.0));
                // Gaussian band falloff: at 0.17 rad from the band the envelope is e⁻¹ ≈ 0.37.
                double bandEnv = Math.exp(-Math.pow(lat / 0.17, 2.0));

                double warm = StellarNebula.fbm(dir.x * 3.1 + 5.0, dir.y * 3.1 + 7.0, dir.z * 3.1 + 11.0, 4);
                // The dark dust lane uses a narrower Gaussian (0.075 rad), so it only darkens the
                // middle of the band.
                double lane = ridge(dir.x * 4.4 + 19.0, dir.y * 4.4 + 23.0, dir.z * 4.4 + 29.0, 4, 5.0)
                        * Math.exp(-Math.pow(lat / 0.075, 2.0));
                int galaxy = StellarNebula.scale(0x1A0A26, (float) (0.55 + 0.45 * warm));
                galaxy = StellarNebula.add(galaxy, StellarNebula.scale(
                        Rgb.mix(0xB8A0D8, 0xFFD8B8, (float) StellarNebula.smooth(0.45, 0.75, warm)),
                        (float) Math.min(1.0, bandEnv * (0.14 + 0.34 * warm) * (1.0 - 0.8 * lane))));

                // Three noise offsets, each shifted by −0.5 to centre them on zero, warp the
                // lookup position (ix, iy, iz) for all the emission layers below.
                double wx = StellarNebula.fbm(dir.x * 1.7 + 41.0, dir.y * 1.7 + 43.0, dir.z * 1.7 + 47.0, 3) - 0.5;
                double wy = StellarNebula.fbm(dir.x * 1.7 + 53.0, dir.y * 1.7 + 59.0, dir.z * 1.7 + 61.0, 3) - 0.5;
                double wz = StellarNebula.fbm(dir.x * 1.7 + 67.0, dir.y * 1.7 + 71.0, dir.z * 1.7 + 73.0, 3) - 0.5;
                double ix = dir.x * 2.1 + wx * 1.2, iy = dir.y * 2.1 + wy * 1.2, iz = dir.z * 2.1 + wz * 1.2;

                double freshBase = ridge(ix * 1.6 + 3.0, iy * 1.6 + 5.0, iz * 1.6 + 7.0, 4, 9.0);
                double freshWisps = ridge(ix * 3.8 + 83.0, iy * 3.8 + 89.0, iz * 3.8 + 97.0, 3, 13.0);
                double glints = StellarNebula.fbm(ix * 1.2 + 101.0, iy * 1.2 + 103.0, iz * 1.2 + 107.0, 4);
                double enriched = StellarNebula.fbm(ix * 0.8 + 131.0, iy * 0.8 + 137.0, iz * 0.8 + 139.0, 3);

                double near = dir.dot(rift);
                // blast rises from 0 to 1 as the cosine to the rift goes from 0.42 to 0.78, and
                // removes up to 92% of the emission near the rift.
                double blast = StellarNebula.smooth(0.42, 0.78, near);
                double emission = (freshBase * (0.42 + 0.58 * glints) + freshWisps * 0.35) * (1.0 - 0.92 * blast);
                // Extra boost centred on near = 0.5, which brightens a shell just outside the
                // blasted region.
                emission *= 1.0 + 0.9 * bell(near, 0.5, 0.09);

                int px = galaxy;
                px = StellarNebula.add(px, StellarNebula.scale(
                        Rgb.mix(Rgb.mix(0xFF3E6E, 0xFF8AB0, (float) StellarNebula.smooth(0.35, 0.65, enriched)),
                                0xB04CFF, (float) (StellarNebula.smooth(0.68, 0.86, enriched) * 0.8)), (float) Math.min(1.0, emission * 0.75)));
                px = StellarNebula.add(px, StellarNebula.scale(0xFFE0EC, (float) Math.min(1.0, freshBase * freshWisps * 0.45 * (1.0 - blast))));
                px = StellarNebula.add(px, StellarNebula.scale(0x5A2A9C, (float) (0.12 * glints * (1.0 - 0.7 * blast))));
                // Dithered per pixel using x and y.
                rgb[y * w + x] = StellarNebula.dither(px, x, y);
            }
        });
        return rgb;
    }

    @Override
    int backdropStars() {
        return 2600;
    }

    @Override
    void backdrop(SkyMesh mesh, Random random, int count) {
        int[] tints = {0xFFFFFF, 0xDCE8FF, 0xFFE8D0, 0xFFD8B8, 0xE8D8FF};
        for (int i = 0; i < count; i++) {
            Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
            // About 58% of stars are pulled toward the band: 82–97% of their component along PLANE
            // is removed. For example, v·PLANE = 0.5 with factor 0.9 leaves 0.05 before
            // renormalising.
            if (random.nextFloat() < 0.58F) {
                v = v.subtract(PLANE.scale(v.dot(PLANE) * (0.82 + random.nextDouble() * 0.15))).normalize();
            }
            float bright = random.nextFloat();
            // Squaring skews stars toward dim. Size runs from 0.05 to 0.16 (/100) and alpha from
            // 0.3 to 1.0.
            bright = bright * bright;
            mesh.dot(v.x, v.y, v.z, (0.05 + bright * 0.11) / 100.0,
                    SkyMesh.argb(tints[random.nextInt(tints.length)], 0.3F + 0.7F * bright));
        }
    }

    @Override
    void puffs(List<StellarSky.Puff> out, Random random) {
        int patches = Quality.count(26);
        for (int i = 0; i < patches; i++) {
            // Scaling y by 0.6 flattens patch directions toward the horizontal plane.
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).normalize();
            // Directions within about 57° of the rift (cosine above 0.55) get no patch. Skipped
            // indices still advance i.
            if (dir.dot(Magnetar.RIFT) > 0.55) {
                continue;
            }
            // A product of two uniforms skews distance toward 2400. The maximum is 8400.
            double dist = 2400.0 + random.nextDouble() * random.nextDouble() * 6000.0;
            float size = (float) (dist * (0.08 + random.nextDouble() * 0.14));
            // Every fourth index (0, 4, 8, …) is a dark, opaque violet-flagged patch with an int
            // argument of 0–3. The others are pink or purple at 0.08–0.17 opacity with 4–7.
            boolean violet = i % 4 == 0;
            int tint = violet ? 0x140816 : random.nextBoolean() ? 0xFF4A7C : 0x9A5CFF;
            out.add(new StellarSky.Puff(dir.scale(dist), size, 1.6f + random.nextFloat(),
                    random.nextFloat() * (float) (Math.PI * 2), violet ? random.nextInt(4) : 4 + random.nextInt(4),
                    tint, violet ? 0.5f : 0.08f + random.nextFloat() * 0.09f, violet));
        }
    }

    @Override
    void over(StellarLook.Frame f) {
        SkyMesh mesh = f.mesh;
        Vec3 center = f.center;
        Vec3 dirToStar = f.toward(center);
        Vec3[] basis = SkyMesh.basis(dirToStar);
        // Clamped to at least 1 so that wave's asin(front / starDist) never divides by zero.
        double starDist = Math.max(1.0, center.distanceTo(f.eye));
        boolean deep = Quality.glow();

        float precursor = Magnetar.precursor(f.ticks);
        double front = Magnetar.front(f.ticks);
        // Ticks elapsed since the most recent quake start. It can be negative, which the burst
        // check below rejects.
        double since = f.ticks - Magnetar.quakeStart((long) Math.floor(f.ticks));

        // Marks where this frame's first part begins; everything up to the first f.part call is
        // handed to it together.
        int wavePart = mesh.quads;
        // Up to 160 detail points are gathered during the shard pass but drawn after the first
        // part is closed, so they fall in the second part.
        int detailMark = 0;
        Vec3[] detailDirs = new Vec3[160];
        double[] detailAngs = new double[160];
        for (StarField.Body s : StarField.of(StarPlaces.MAGNETAR).bodies()) {
            if (s.kind != StarField.Kind.SHARD) {
                continue;
            }
            Vec3 c = s.center();
            double dist = c.distanceTo(f.eye);
            // Only shards at least 0.9·reach from the eye are drawn here as sky silhouettes.
            if (dist < f.reach * 0.9) {
                continue;
            }
            Vec3 d = f.toward(c);
            Vec3[] b = SkyMesh.basis(d);
            // Angular radius comes from 0.6·size over distance, floored at 0.0011 rad.
            double ang = Math.max(0.0011, Math.atan2(s.size * 0.6, dist));
            // The rotation is derived from the shard's x and z, so each shard keeps the same
            // orientation from frame to frame.
            double twist = s.x * 0.37 + s.z * 0.11;
            Vec3 u = b[0].scale(Math.cos(twist)).add(b[1].scale(Math.sin(twist)));
            Vec3 v = d.cross(u).normalize();
            int shade = SkyMesh.argb(0x0E0712, 0.88F);
            // Discs larger than 0.005 rad get an opaque core out to 75% of the radius and a rim
            // that fades to transparent.
            if (ang > 0.005) {
                mesh.annulus(d, u, v, 0.0, ang * 0.75, shade, shade, 7);
                mesh.annulus(d, u, v, ang * 0.75, ang, shade, SkyMesh.argb(0x0E0712, 0.0F), 7);
            } else {
                // Tiny shards: two overlapping rotated dots instead of a disc
                mesh.dot(d, u, v, ang, shade);
                Vec3 diag = u.add(v).normalize();
                mesh.dot(d, diag, d.cross(diag).normalize(), ang * 0.8, shade);
            }
            if (detailMark < detailDirs.length && ang > 0.0016) {
                // Each detail dot sits 45% of the shard's size toward the magnetar, with radius
                // min(0.0016, 0.16·ang).
                Vec3 toward = center.subtract(c).normalize();
                detailDirs[detailMark] = f.toward(c.add(toward.scale(s.size * 0.45)));
                detailAngs[detailMark] = Math.min(0.0016, ang * 0.16);
                detailMark++;
            }
        }

        f.part(wavePart, false);

        // Starts the second part's range here, after the first part has been submitted.
        wavePart = mesh.quads;
        for (int j = 0; j < detailMark; j++) {
            mesh.dot(detailDirs[j].x, detailDirs[j].y, detailDirs[j].z, detailAngs[j],
                    SkyMesh.argb(0xFF8AC0, 0.7F));
        }

        loops(f, center, precursor, front);
        beams(f, center, precursor);

        // Angular size of an 18-unit radius, at least 0.3°; for example, starDist 1000 gives
        // atan(0.018) ≈ 1.03°.
        double horizon = Math.max(Math.atan2(18.0, starDist), Math.toRadians(0.3));
        // Ranges from 0.65 to 1.0. The sixth power keeps each peak short, at multiples of SPIN
        // ticks.
        float breath = 0.65F + 0.35F * (float) Math.pow(Math.abs(Math.cos(Math.PI * f.ticks / SPIN)), 6.0);
        float aftershock = flare(f.ticks);
        float heat = breath * (1.0F + 1.3F * precursor) + aftershock;
        mesh.annulus(dirToStar, basis[0], basis[1], 0.0, horizon * (3.0 + 2.0 * precursor),
                SkyMesh.argb(0xFFF6FC, Math.min(1.0F, 0.85F * heat)), SkyMesh.argb(0xFF8AC8, 0.0F), 18);
        if (deep) {
            mesh.annulus(dirToStar, basis[0], basis[1], 0.0,
                    horizon * (9.0 + 8.0 * precursor + 10.0 * aftershock),
                    SkyMesh.argb(0xC070FF, Math.min(0.8F, 0.3F * heat)), SkyMesh.argb(0x5020A0, 0.0F), 18);
        }

        // For 60 ticks after a quake a burst grows from 5° to 43° while its fade is squared; at
        // since = 30 the radius is 24° and the fade 0.25.
        if (since >= 0.0 && since < 60.0) {
            float fade = (float) Math.pow(1.0 - since / 60.0, 2.0);
            double radius = Math.toRadians(5.0 + 38.0 * since / 60.0);
            mesh.annulus(dirToStar, basis[0], basis[1], 0.0, radius, SkyMesh.argb(0xFFFFFF, 0.9F * fade),
                    SkyMesh.argb(0xFF6AA8, 0.0F), 32);
            if (deep) {
                mesh.annulus(dirToStar, basis[0], basis[1], radius * 0.7, radius * 1.6,
                        SkyMesh.argb(0xFF9AD0, 0.45F * fade), SkyMesh.argb(0x8040FF, 0.0F), 32);
            }
        }

        wave(f, center, dirToStar, basis, starDist, front);

        f.part(wavePart, true);
    }

    private static void loops(StellarLook.Frame f, Vec3 star, float precursor, double front) {
        int rings = Quality.high() ? LOOPS : Quality.low() ? 7 : 10;
        int samples = Quality.high() ? 24 : Quality.low() ? 18 : 20;
        boolean deep = Quality.glow();
        for (int k = 0; k < rings; k++) {
            // With fewer rings, indices are spread evenly over the table; for example, rings = 7
            // gives 0, 2, 4, 7, 9, 11, 13.
            int i = rings == LOOPS ? k : Math.min(LOOPS - 1, Math.round((float) (k * (LOOPS - 1)) / (rings - 1)));
            double shell = SHELL[i];
            double spin = LONG[i] + (f.motion ? f.seconds * 0.01 : 0.0);
            Vec3 plane = Magnetar.AXIS_U.scale(Math.cos(spin)).add(Magnetar.AXIS_V.scale(Math.sin(spin)));
            Vec3 wobbleAxis = Magnetar.AXIS.cross(plane).normalize();
            // Dipole field line r = shell * sin^2(theta), clipped where it dips inside the star
            double edge = Math.asin(Math.sqrt(Math.min(1.0, 9.600000000000001 / shell)));

            float near = i / (float) (LOOPS - 1);
            int core = Rgb.mix(0xF0D8FF, 0x6CD8FF, near);
            float dim = 0.5F * (1.0F - 0.5F * near) * (1.0F + 1.4F * precursor);
            double tube = Math.max(1.8, shell * 0.01) * (1.0 + 0.6 * precursor);
            // A bright spot cycles along each line from 0 to 1, with a phase offset per loop.
            // Without motion it is fixed at the middle of the line.
            double born = f.motion ? (f.seconds * 0.22 + i * 0.37) % 1.0 : 0.5;

            Vec3 prev = null;
            double prevShell = 0.0;
            for (int s = 0; s <= samples; s++) {
                double theta = edge + (Math.PI - 2.0 * edge) * (s / (double) samples);
                double r = shell * Math.sin(theta) * Math.sin(theta);
                // Point on the dipole line in the plane spanned by the rotated longitude and the
                // magnetic axis.
                Vec3 cur = star.add(plane.scale(r * Math.sin(theta))).add(Magnetar.AXIS.scale(r * Math.cos(theta)));
                if (precursor > 0.0F && f.motion) {
                    double wobble = Math.sin(f.ticks * 1.7 + theta * 9.0 + i) * precursor * shell * 0.018;
                    cur = cur.add(wobbleAxis.scale(wobble));
                }
                // The first sample only seeds prev. A segment is drawn only when Num.segment
                // against the eye exceeds 10.
                if (prev != null && Num.segment(prev, cur, f.eye) > 10.0) {
                    float glow = dim * (1.0F + 0.9F * (float) bell((s - 0.5) / samples, born, 0.05));
                    if (front > 0.0) {
                        // The segment's mean radius is compared with the wave front, so loops
                        // light up as the front sweeps through them (width 22).
                        glow += 0.7F * (float) bell((r + prevShell) * 0.5, front, 22.0);
                    }
                    beam(f, prev, cur, tube, tube, core, glow, glow);
                    // The wide violet halo is limited to shells under 520.
                    if (deep && shell < 520.0) {
                        beam(f, prev, cur, tube * 3.2, tube * 3.2, 0x8A50FF, glow * 0.32F, glow * 0.32F);
                    }
                }
                prev = cur;
                prevShell = r;
            }
        }
    }

    private static void beams(StellarLook.Frame f, Vec3 star, float precursor) {
        boolean deep = Quality.glow();
        int segs = Quality.high() ? 12 : Quality.low() ? 6 : 9;
        double reach = 1600.0;
        for (int side = 0; side < 2; side++) {
            Vec3 dir = side == 0 ? Magnetar.AXIS : Magnetar.AXIS.scale(-1.0);
            float flicker = f.motion ? 0.85F + 0.15F * (float) Math.sin(f.seconds * 9.0 + side * 2.0) : 1.0F;
            flicker *= 1.0F + 1.2F * precursor;
            for (int i = 0; i < segs; i++) {
                // An exponent of 1.6 makes segments short near the star and long further out; for
                // segs = 12, the first segment ends at 9 + (1/12)^1.6·1600 ≈ 39.
                double near = 9.0 + Math.pow(i / (double) segs, 1.6) * reach;
                double far = 9.0 + Math.pow((i + 1) / (double) segs, 1.6) * reach;
                Vec3 a = star.add(dir.scale(near));
                Vec3 b = star.add(dir.scale(far));
                if (Num.segment(a, b, f.eye) < 14.0) {
                    continue;
                }
                // Brightness falls linearly with distance from the star along the beam.
                float ga = (float) (1.0 - near / reach) * flicker;
                float gb = (float) (1.0 - far / reach) * flicker;
                // Width follows the beam's cone half-angle scaled by 0.7, with a minimum of 2.5.
                double wa = Math.max(2.5, near * Math.tan(Magnetar.BEAM) * 0.7);
                double wb = Math.max(2.5, far * Math.tan(Magnetar.BEAM) * 0.7);
                beam(f, a, b, wa, wb, 0xFF7AC8, 0.5F * ga, 0.5F * gb);
                if (deep) {
                    beam(f, a, b, wa * 2.6, wb * 2.6, 0x9A5CFF, 0.18F * ga, 0.18F * gb);
                }
                // A thin, bright core at 22% of the width is drawn over the coloured beam.
                beam(f, a, b, Math.max(1.2, wa * 0.22), Math.max(1.6, wb * 0.22), 0xFFF2FA, 0.9F * ga, 0.9F * gb);
            }
        }
    }

    private static void wave(StellarLook.Frame f, Vec3 star, Vec3 dirToStar, Vec3[] basis, double starDist, double front) {
        if (front <= 0.0) {
            return;
        }
        SkyMesh mesh = f.mesh;
        // Fades from 1 at front 0 to 0 at 1700; for example, front 850 gives 0.5^0.6 ≈ 0.66.
        float span = (float) Math.pow(Math.max(0.0, 1.0 - front / 1700.0), 0.6);
        int segs = Quality.high() ? 48 : Quality.low() ? 24 : 36;
        if (front < starDist - 2.0) {
            // While the front is inside the viewer's distance it appears as a ring of angular
            // radius asin(front/starDist); front 500 at starDist 1000 gives 30°.
            double ang = Math.asin(front / starDist);
            float dim = 0.6F * span;
            mesh.annulus(dirToStar, basis[0], basis[1], ang * 0.8, ang,
                    SkyMesh.argb(0xFF6AA8, 0.0F), SkyMesh.argb(0xFFE4F2, dim), segs);
            mesh.annulus(dirToStar, basis[0], basis[1], ang, ang * 1.02 + 0.004,
                    SkyMesh.argb(0xFFE4F2, dim), SkyMesh.argb(0xFF6AA8, 0.0F), segs);
            if (Quality.glow()) {
                mesh.annulus(dirToStar, basis[0], basis[1], ang * 0.4, ang,
                        SkyMesh.argb(0x8040FF, 0.0F), SkyMesh.argb(0xC060FF, 0.16F * span), segs);
            }
        } else {
            // After the front passes the viewer, a faint glow fills the hemisphere facing away
            // from the star and fades out over 500 units.
            double beyond = front - starDist;
            if (beyond < 500.0) {
                Vec3 away = dirToStar.scale(-1.0);
                Vec3[] down = SkyMesh.basis(away);
                mesh.annulus(away, down[0], down[1], 0.0, Math.PI / 2,
                        SkyMesh.argb(0xFF6AA8, 0.28F * (float) (1.0 - beyond / 500.0) * span),
                        SkyMesh.argb(0xFF6AA8, 0.0F), segs);
            }
        }
    }

    static float flare(double ticks) {
        double slot = 90.0;
        // Time is divided into 90-tick slots. A hash of the slot index decides whether the slot
        // flares (low three bits 0–2, so 3 of 8 values) and sets a start offset of 0–63 ticks.
        long beat = (long) Math.floor(ticks / slot);
        // Hash the slot index to decide whether and when within the slot a flare fires
        long mixed = beat * -7046029254386353131L;
        long scrambled = (mixed ^ mixed >>> 31) * -4658895280553007687L;
        long pick = scrambled ^ scrambled >>> 29;
        if ((pick & 7) > 2) {
            return 0.0F;
        }
        double phase = ticks - (beat * slot + (pick >>> 8 & 63));
        if (phase < 0.0 || phase > 16.0) {
            return 0.0F;
        }
        // Rises over 1.5 ticks, decays with a 4-tick time constant and is cut off after 16 ticks.
        // The peak is about 1.4·e^(−0.375) ≈ 0.96.
        return (float) (Math.exp(-phase / 4.0) * Math.min(1.0, phase / 1.5)) * 1.4F;
    }

    @Override
    StellarLooks.Star[] stars() {
        return STARS;
    }

    @Override
    int glowTint(StellarLooks.Star star) {
        return 0xC070FF;
    }

    @Override
    float light() {
        return 0.5F;
    }

    @Override
    int lightTint() {
        return 0xE0A8FF;
    }
}
