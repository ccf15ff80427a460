package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;

import net.minecraft.world.phys.Vec3;

/**
 * The painted corona: feathered rings and streamers drawn under the sun's disc, prominence
 * loops and a diffraction cross drawn over it.
 */
final class SunCorona {

    private static final int CORE = 0xFFF4DC, WARM = 0xFFDC9C, OUTER = 0xFFB060, STREAMER = 0xFFEED2,
            PROMINENCE = 0xFF5428, PROMINENCE_GLOW = 0xFF8A40;

    private SunCorona() {}

    /** The angular size the glow is scaled by, never below about half a degree. */
    private static double glow(double angular) {
        // 0.008726… rad is half a degree (π/360).
        return Math.max(angular, 0.008726646192371845);
    }

    /** The feathered rings and the streamers around the sun. */
    static void under(SkyMesh mesh, Vec3 center, Vec3[] basis, double angular, double seed) {
        double glow = glow(angular);
        int rings = Quality.layers(3);
        // Each ring's outer radius and colour equal the next ring's inner ones, so the rings join
        // without a step.
        mesh.annulus(center, basis[0], basis[1], angular * 0.92, angular + 0.25 * glow,
                SkyMesh.argb(CORE, 0.55f), SkyMesh.argb(WARM, 0.22f), 64);
        if (rings > 1) mesh.annulus(center, basis[0], basis[1], angular + 0.25 * glow, angular + 0.9 * glow,
                SkyMesh.argb(WARM, 0.22f), SkyMesh.argb(OUTER, 0.06f), 64);
        // The outermost ring is capped at π/6 rad (30°).
        if (rings > 2) mesh.annulus(center, basis[0], basis[1], angular + 0.9 * glow, angular + Math.min(2.6 * glow, 0.5235987715423107),
                SkyMesh.argb(OUTER, 0.06f), SkyMesh.argb(OUTER, 0f), 64);

        if (Quality.layers(5) < 4) return;

        // Long streamers: pseudo-random lengths and widths so no two look alike.
        int streamers = Quality.high() ? 26 : 16;
        for (int i = 0; i < streamers; i++) {
            // The fractional part of a scaled sine serves as a hash in [0, 1). It is fixed per i,
            // so the streamers stay the same from frame to frame for a given seed.
            double pick = Math.sin(i * 12.9898 + 4.1) * 43758.5453;
            pick = pick - Math.floor(pick);
            double width = Math.sin(i * 78.233 + 1.7) * 23421.631;
            width = width - Math.floor(width);
            // The jitter stays under 0.8 of a slot, so every streamer keeps to its own share of
            // the circle.
            double angle = 2 * Math.PI * (i + pick * 0.8) / streamers + seed * 0.003;
            // With pick 0, length is about 0.35 × angular. With pick 1, it is about 1.5 × angular.
            // Both are scaled by 0.82–1.0 and then have 0.15 × glow added.
            double length = angular * (0.35 + 1.15 * pick * pick)
                    * (0.82 + 0.18 * Math.sin(seed * 0.3 + i * 1.7)) + 0.15 * glow;
            double halfWidth = angular * (0.06 + 0.10 * width);
            // A pointed tip reads as a ray.
            mesh.ray(center, basis[0], basis[1], angle, angular * 0.90, angular + length,
                    halfWidth, halfWidth * 0.08,
                    SkyMesh.argb(STREAMER, 0.15f), SkyMesh.argb(STREAMER, 0f));
            // Only the longer streamers get the narrow bright core inside them.
            if (pick > 0.55) {
                mesh.ray(center, basis[0], basis[1], angle, angular * 0.95, angular + length * 0.7,
                        halfWidth * 0.3, 0,
                        SkyMesh.argb(CORE, 0.20f), SkyMesh.argb(CORE, 0f));
            }
        }
    }

    /** Prominence loops on the limb and the diffraction cross, drawn over the disc. */
    static void over(SkyMesh mesh, Vec3 center, Vec3[] basis, double angular, double seed,
                     Vec3 rise, Vec3 side) {
        // Prominences: flaring loops along the limb.
        if (Quality.layers(5) >= 4 && angular > 0.006981316953897476) {
            for (int i = 0; i < 5; i++) {
                double angle = i * 1.31 + 0.6 + seed * 0.0025;
                double span = 0.06 + 0.035 * (i % 3);
                double lift = angular * (0.07 + 0.09 * (0.5 + 0.5 * Math.sin(seed * 0.4 + i * 2.1)));
                loop(mesh, center, basis, angular, angle, span, lift, angular * 0.035,
                        SkyMesh.argb(PROMINENCE_GLOW, 0.32f), SkyMesh.argb(PROMINENCE_GLOW, 0f));
                loop(mesh, center, basis, angular, angle, span, lift, angular * 0.012,
                        SkyMesh.argb(PROMINENCE, 0.9f), SkyMesh.argb(PROMINENCE, 0.45f));
            }
        }

        if (!Quality.glow()) return;
        double glow = glow(angular);
        // Instrument flares: the diffraction cross every bright imaged star wears.
        double bar = Math.min(glow * 4.5, 0.48869218677282333);
        double thickness = Math.min(glow * 0.06, 0.006108652334660292);
        mesh.cross(center, rise, side, bar, thickness, SkyMesh.argb(CORE, 0.32f), SkyMesh.argb(CORE, 0f));
        // rise ± side bisect rise and side, which assumes both are unit and perpendicular. This
        // puts a shorter, fainter cross at 45°.
        mesh.cross(center, rise.add(side).normalize(), rise.subtract(side).normalize(), bar * 0.4,
                thickness * 0.6, SkyMesh.argb(WARM, 0.13f), SkyMesh.argb(WARM, 0f));
    }

    /** A loop rising off the limb and falling back: an arch swept as a ribbon. */
    private static void loop(SkyMesh mesh, Vec3 center, Vec3[] basis, double angular, double phase,
                             double span, double lift, double width, int edge, int lace) {
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            double x0 = (double) i / segments, x1 = (double) (i + 1) / segments;
            double a0 = phase - span + 2 * span * x0, a1 = phase - span + 2 * span * x1;
            // Height is lift·sin(πx): zero at both feet, full lift mid-span. The base of 0.985 ×
            // angular sets the feet just inside the limb.
            double h0 = angular * 0.985 + lift * Math.sin(Math.PI * x0);
            double h1 = angular * 0.985 + lift * Math.sin(Math.PI * x1);
            // Four corners: in/out across the ribbon, start/end along it.
            var p0 = SkyMesh.aside(center, basis[0], basis[1], h0 - width, a0);
            var p1 = SkyMesh.aside(center, basis[0], basis[1], h0 + width, a0);
            var p2 = SkyMesh.aside(center, basis[0], basis[1], h1 + width, a1);
            var p3 = SkyMesh.aside(center, basis[0], basis[1], h1 - width, a1);
            // Vertices go round the quad, with edge colour on the inner side and lace on the
            // outer. The quad count is bumped by hand after the four vertices.
            mesh.vertex(p0.x, p0.y, p0.z, edge);
            mesh.vertex(p1.x, p1.y, p1.z, lace);
            mesh.vertex(p2.x, p2.y, p2.z, lace);
            mesh.vertex(p3.x, p3.y, p3.z, edge);
            mesh.quads++;
        }
    }
}
