/*
 * Colours one Deep Halls sky pixel from its view direction. paint mixes a noise-driven stone tone
 * into the incoming sky colour and adds two glows keyed to radial. It then darkens and lights the
 * pixel along twelve fixed bars. bars() builds the bars once from a fixed seed, so every run gets
 * the same layout, and paint only reads them.
 */
package me.welbevik.unbound.client.space;

import java.util.Random;

import me.welbevik.unbound.util.Rgb;

import net.minecraft.world.phys.Vec3;

/**
 * Painting the Deep Halls' sky - a stone ceiling crossed by bars of light.
 */
final class DeepHallsSky {
    /** Bars of light across the stone: the offset normal, the axis, the band direction, the half-length and the width. */
    private static final double[][] BARS = bars();

    private DeepHallsSky() {
    }

    /**
     * Each bar is centred on a unit point p1 at 16 to 74 degrees elevation. It runs along band,
     * which is east leaned up to 50 degrees either way in p1's tangent plane, and p2 = p1 × band
     * is the normal of its great circle. Each bar is stored as p2, p1, band, a half-length of 0.22
     * to 0.64 rad and a width of 0.018 to 0.063.
     */
    private static double[][] bars() {
        Random rng = new Random(46109);
        double[][] out = new double[12][];
        for (int i = 0; i < out.length; i++) {
            double lon = rng.nextDouble() * Math.PI * 2;
            double lat = Math.toRadians(16 + rng.nextDouble() * 58);
            Vec3 p1 = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
            Vec3 east = new Vec3(-Math.sin(lon), 0, Math.cos(lon));
            Vec3 north = p1.cross(east).normalize();
            double lean = Math.toRadians((rng.nextDouble() - 0.5) * 100);
            Vec3 band = east.scale(Math.cos(lean)).add(north.scale(Math.sin(lean))).normalize();
            Vec3 p2 = p1.cross(band).normalize();
            out[i] = new double[] {
                    p2.x, p2.y, p2.z, p1.x, p1.y, p1.z, band.x, band.y, band.z,
                    0.22 + rng.nextDouble() * 0.42,
                    0.018 + rng.nextDouble() * 0.045
            };
        }
        return out;
    }

    /** The lit stone roof, then the bars of light across it. */
    static int paint(int sky, Vec3 dir, double radial, double vis) {
        double n = 0.4 + 0.6 * StellarNebula.fbm(dir.x * 2 - 3, dir.y * 2, dir.z * 2 + 4, 4);
        int hue = Rgb.mix(sky, 0x2C1606, (float) (0.5 * n * (0.35 + 0.65 * vis)));
        hue = StellarNebula.add(hue, StellarNebula.scale(0x6A3808, (float) (0.35 * StellarNebula.smooth(12, -30, radial))));
        hue = StellarNebula.add(hue, StellarNebula.scale(0x8A5418, (float) (0.25 * StellarNebula.smooth(0.72, 0.9, StellarNebula.fbm(dir.x * 30, dir.y * 30, dir.z * 30, 2)) * StellarNebula.smooth(-10, 30, radial))));
        for (double[] bar : BARS) {
            // off is how far dir lies off the bar's great circle, and past twice the width none of
            // the bar can show.
            double off = Math.abs(dir.x * bar[0] + dir.y * bar[1] + dir.z * bar[2]);
            if (off > bar[10] * 2) continue;
            // along is the angle from the bar's centre along its arc. For a bar with half-length
            // 0.4 and width 0.03, the pixel is skipped once |along| passes 0.43.
            double along = Math.atan2(dir.x * bar[6] + dir.y * bar[7] + dir.z * bar[8],
                    dir.x * bar[3] + dir.y * bar[4] + dir.z * bar[5]);
            if (Math.abs(along) > bar[9] + bar[10]) continue;
            double arc = StellarNebula.smooth(bar[9] + bar[10] * 0.6, bar[9] - bar[10], Math.abs(along));
            double core = StellarNebula.smooth(bar[10], bar[10] * 0.72, off) * arc;
            double halo = StellarNebula.smooth(bar[10] * 2, bar[10], off) * (1 - StellarNebula.smooth(bar[10] * 0.95, bar[10] * 0.6, off)) * arc;
            double shine = 0.5 + 0.5 * StellarNebula.fbm(along * 9, off * 40, bar[3] * 5, 2);
            hue = StellarNebula.add(Rgb.mix(hue, 0x140A04, (float) (core * 0.88)),
                    StellarNebula.scale(0xB0601A, (float) (core * 0.2 * shine)));
            hue = StellarNebula.add(hue, StellarNebula.scale(0xFFB040, (float) (halo * 0.6)));
            // Within 1.1 widths of the arc's centre, a pale highlight is added on top of the core.
            if (Math.abs(along) < bar[10] * 1.1) {
                hue = StellarNebula.add(hue, StellarNebula.scale(0xFFE8A0, (float) (core * 0.55)));
            }
        }
        return hue;
    }
}
