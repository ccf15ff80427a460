/*
 * Draws the asteroid belts as distant sky geometry: scattered point sparks for the main belt,
 * Jupiter's Trojan clusters and the Kuiper belt, plus a faint ring of dust quads along the main
 * belt. ensure fills five parallel static arrays with the sparks on first use, and again whenever
 * the quality version changes. paint calls ensure, draws the dust ring, then adds each spark lying
 * beyond the render reach to the SkyMesh as a direction from the eye. Sparks near the eye are left
 * out of this pass, and paint reports the distance of the closest spark it did draw.
 */
package me.welbevik.unbound.client.space;

import java.util.Arrays;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class BeltBand {
    /**
     * Target spark count at full particle quality; ensure scales it by Quality.particles() and
     * never goes below 600.
     */
    private static final int SPARKS = 9_000;
    /**
     * Radians per unit of time that the main belt and the dust ring turn about the vertical axis;
     * the Kuiper belt turns about seven times slower, and Trojans do not turn.
     */
    private static final double MAIN_SPIN = 1e-4;
    private static final double KUIPER_SPIN = 1.4e-5;
    private static final int MAIN = 0;
    private static final int TROJAN = 1;
    private static final int KUIPER = 2;
    /**
     * Per-zone RGB colour, indexed by the MAIN, TROJAN and KUIPER zone codes.
     */
    private static final int[] TONES = {0xE6D8C2, 0xE4A68A, 0xCFE2F6};

    /**
     * Parallel arrays: index i across xs, ys, zs, sizes and zones describes one spark, so all five
     * always share one length.
     */
    private static float[] xs = new float[0];
    private static float[] ys = new float[0];
    private static float[] zs = new float[0];
    private static float[] sizes = new float[0];
    private static byte[] zones = new byte[0];
    /**
     * Quality version the arrays were built for; it starts at -1 so that, for any other version,
     * the first ensure builds them.
     */
    private static int builtFor = -1;

    private BeltBand() {
    }

    private static void ensure() {
        int tier = Quality.version();
        if (builtFor == tier) {
            return;
        }
        builtFor = tier;
        // For example, particles 0.5 gives 4,500 sparks, while 0.05 would give 450 and is raised
        // to 600.
        int wanted = Math.max(600, Math.round(SPARKS * Quality.particles()));
        xs = new float[wanted];
        ys = new float[wanted];
        zs = new float[wanted];
        sizes = new float[wanted];
        zones = new byte[wanted];
        // Fixed seed, so every rebuild lays the sparks out identically for a given count.
        RandomSource random = RandomSource.create(4_567_000L);
        Vec3 jupiter = SpaceMap.JUPITER.center();
        double jx = Math.atan2(jupiter.z, jupiter.x);
        double jd = Math.hypot(jupiter.x, jupiter.z);
        int count = 0;
        int tries = 0;
        // Rejection sampling: each try picks a zone, draws a candidate and keeps it with
        // probability equal to the AsteroidField density there. Tries are capped at 40 per wanted
        // spark, so sparse densities cannot loop forever.
        while (count < wanted && tries++ < wanted * 40) {
            double pick = random.nextDouble();
            double x;
            double z;
            double y;
            int zone;
            // Zone share per try: 58% main belt, 14% Trojans (0.58 up to 0.72) and 28% Kuiper,
            // before rejection thins them.
            if (pick < 0.58) {
                // The main belt spans radius 20,840 to 27,680 from the origin, the same edges
                // dust() draws.
                double radius = 20_840 + random.nextDouble() * 6_840;
                double theta = random.nextDouble() * Math.PI * 2;
                x = Math.cos(theta) * radius;
                z = Math.sin(theta) * radius;
                if (random.nextDouble() > AsteroidField.main(x, z)) {
                    continue;
                }
                // Vertical spread is Gaussian and clipped to ±165 in every zone, which keeps all
                // sparks in a thin disc.
                y = Mth.clamp(random.nextGaussian() * 55, -165, 165);
                zone = MAIN;
            } else if (pick < 0.72) {
                // Trojans cluster 60 degrees ahead of and behind Jupiter on its orbit
                double side = random.nextBoolean() ? Math.PI / 3 : -Math.PI / 3;
                // jx and jd are Jupiter's angle and horizontal distance from the origin, so both
                // clusters sit on Jupiter's orbit radius.
                double theta = jx + side + random.nextGaussian() * 0.11;
                double radius = jd + random.nextGaussian() * 900;
                x = Math.cos(theta) * radius;
                z = Math.sin(theta) * radius;
                if (random.nextDouble() > AsteroidField.trojans(x, z)) {
                    continue;
                }
                y = Mth.clamp(random.nextGaussian() * 60, -165, 165);
                zone = TROJAN;
            } else {
                double radius = 130_000 + random.nextDouble() * 55_000;
                double theta = random.nextDouble() * Math.PI * 2;
                x = Math.cos(theta) * radius;
                z = Math.sin(theta) * radius;
                if (random.nextDouble() > AsteroidField.kuiper(x, z)) {
                    continue;
                }
                y = Mth.clamp(random.nextGaussian() * 90, -165, 165);
                zone = KUIPER;
            }
            xs[count] = (float) x;
            ys[count] = (float) y;
            zs[count] = (float) z;
            // Multiplying two uniform values skews sizes toward 0.6, within the range 0.6 up to
            // 2.0.
            sizes[count] = 0.6f + random.nextFloat() * random.nextFloat() * 1.4f;
            zones[count] = (byte) zone;
            count++;
        }
        // If the try cap ran out first, trim to count so that paint's loop over xs.length sees
        // only filled entries.
        if (count < wanted) {
            xs = Arrays.copyOf(xs, count);
            ys = Arrays.copyOf(ys, count);
            zs = Arrays.copyOf(zs, count);
            sizes = Arrays.copyOf(sizes, count);
            zones = Arrays.copyOf(zones, count);
        }
    }

    /**
     * Returns the distance to the nearest spark drawn, or Double.MAX_VALUE when none lies beyond
     * reach.
     */
    static double paint(SkyMesh sky, Vec3 eye, double time) {
        double nearest = Double.MAX_VALUE;
        ensure();
        // Reach in blocks is the render distance in chunks times 16, plus a quarter, with a floor
        // of 400; 12 chunks gives 240, raised to 400, and 32 chunks gives 640.
        double reach = Math.max(400, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 * 1.25);
        // The angle grows linearly with time, and the same main angle turns the dust ring so that
        // it stays aligned with the main belt sparks.
        double mainSpin = time * MAIN_SPIN;
        double kuiperSpin = time * KUIPER_SPIN;
        double mainC = Math.cos(mainSpin);
        double mainS = Math.sin(mainSpin);
        double kuiperC = Math.cos(kuiperSpin);
        double kuiperS = Math.sin(kuiperSpin);
        dust(sky, eye, reach, mainSpin);
        for (int i = 0; i < xs.length; i++) {
            double x = xs[i];
            double z = zs[i];
            int zone = zones[i];
            // Rotate main and Kuiper sparks about the vertical axis; Trojan sparks keep their
            // stored position.
            if (zone == MAIN) {
                double rx = x * mainC - z * mainS;
                z = x * mainS + z * mainC;
                x = rx;
            } else if (zone == KUIPER) {
                double rx = x * kuiperC - z * kuiperS;
                z = x * kuiperS + z * kuiperC;
                x = rx;
            }
            double dx = x - eye.x;
            double dy = ys[i] - eye.y;
            double dz = z - eye.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Sparks inside reach are skipped here, and only the farther ones become sky dots.
            if (distance < reach) {
                continue;
            }
            // Brighter when the eye sees the sunlit side (sun at the origin)
            double len = Math.sqrt(x * x + (double) ys[i] * ys[i] + z * z);
            double lit = Math.max(0.0, (x * dx + ys[i] * dy + z * dz) / (len * distance));
            // Distance dims the dot: full strength up to 2,600, half at 5,200, and never below
            // 0.07.
            float brightness = (float) (0.4 + lit * 0.6)
                    * (float) Mth.clamp(2_600 / distance, 0.07, 1.0);
            // Each dot is placed by its unit direction from the eye. Its size is
            // sizes[i]·30/√distance, clamped to 0.045–0.2 and then divided by 100; size 1 at
            // distance 10,000 gives 0.3, clamped to 0.2, giving 0.002.
            sky.dot(dx / distance, dy / distance, dz / distance,
                    Mth.clamp(sizes[i] * 30.0 / Math.sqrt(distance), 0.045, 0.2) / 100.0,
                    SkyMesh.argb(TONES[zone], brightness));
            nearest = Math.min(nearest, distance);
        }
        return nearest;
    }

    /**
     * Adds the main belt's dust glow as 72 five-degree segments on the centre radius 24,260. Each
     * segment gets two vertical quads fading up and down to 170, and two flat quads fading inward
     * to 20,840 and outward to 27,680. Segments with either end within three times reach of the
     * eye, measured horizontally, are skipped.
     */
    private static void dust(SkyMesh sky, Vec3 eye, double reach, double angle) {
        int segments = 72;
        double radius = 24_260;
        int gold = SkyMesh.argb(0xC8B8A0, 0.07f);
        int fade = SkyMesh.argb(0xC8B8A0, 0.0f);
        for (int i = 0; i < segments; i++) {
            double t0 = Math.PI * 2 * i / segments + angle;
            double t1 = Math.PI * 2 * (i + 1) / segments + angle;
            double edge0x = Math.cos(t0) * radius;
            double edge0z = Math.sin(t0) * radius;
            double edge1x = Math.cos(t1) * radius;
            double edge1z = Math.sin(t1) * radius;
            if (Math.min(Math.hypot(edge0x - eye.x, edge0z - eye.z),
                    Math.hypot(edge1x - eye.x, edge1z - eye.z)) < reach * 3) {
                continue;
            }
            for (int side = -1; side <= 1; side += 2) {
                // Corners go a, b, c, d around the quad, with the plane edge coloured and the ±170
                // edge fully faded.
                Vec3 a = toSky(edge0x, 0, edge0z, eye);
                Vec3 b = toSky(edge0x, side * 170.0, edge0z, eye);
                Vec3 c = toSky(edge1x, side * 170.0, edge1z, eye);
                Vec3 d = toSky(edge1x, 0, edge1z, eye);
                sky.vertex(a.x, a.y, a.z, gold);
                sky.vertex(b.x, b.y, b.z, fade);
                sky.vertex(c.x, c.y, c.z, fade);
                sky.vertex(d.x, d.y, d.z, gold);
                // quads is bumped once per four vertices pushed.
                sky.quads++;
            }
            for (double rr : new double[]{20_840, 27_680}) {
                Vec3 a = toSky(Math.cos(t0) * rr, 0, Math.sin(t0) * rr, eye);
                Vec3 b = toSky(Math.cos(t0) * radius, 0, Math.sin(t0) * radius, eye);
                Vec3 c = toSky(Math.cos(t1) * radius, 0, Math.sin(t1) * radius, eye);
                Vec3 d = toSky(Math.cos(t1) * rr, 0, Math.sin(t1) * rr, eye);
                sky.vertex(a.x, a.y, a.z, fade);
                sky.vertex(b.x, b.y, b.z, SkyMesh.argb(0xC8B8A0, 0.05f));
                sky.vertex(c.x, c.y, c.z, SkyMesh.argb(0xC8B8A0, 0.05f));
                sky.vertex(d.x, d.y, d.z, fade);
                sky.quads++;
            }
        }
    }

    /**
     * Unit direction from the eye to a world point, so all geometry here is placed as sky
     * directions rather than world positions.
     */
    private static Vec3 toSky(double x, double y, double z, Vec3 eye) {
        return new Vec3(x - eye.x, y - eye.y, z - eye.z).normalize();
    }
}
