/*
 * Draws the Dark Cloud field into the sky mesh, but only when the eye is within 1880 blocks of the
 * cloud's center. The draw method makes two passes, each between AnomalySky.begin and
 * AnomalySky.end. The first pass fills dark disks for the revealed lumps. The second pass draws
 * rims, halos, filaments, breathing rings and hints for hidden lumps, then the cache beacon and
 * the ping wave, before the single closing end. Reveal, strike, ping and cache state all come from
 * CloudClient, and the arc helper emits the stroked sectors.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.anomaly.CloudClient;
import me.welbevik.unbound.space.anomaly.DarkCloud;
import me.welbevik.unbound.space.anomaly.PlanetNine;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The Dark Cloud field: its lumps and their reveal, the cache beacon and the ping wave.
 *  Reads the shown/struck progress from {@link CloudClient}. */
final class CloudSky {
    private CloudSky() {}

    /**
     * One degree in radians, used to turn degree thresholds and widths into the radian angles that
     * SkyMesh takes.
     */
    private static final double DEGREE = Math.PI / 180.0;

    static void draw(SkyMesh mesh, Vec3 eye, double lifetime, Vec3 right, Vec3 up) {
        if (eye.distanceTo(DarkCloud.CENTER) > 1880.0) return;
        boolean low = Quality.low();
        // Lumps farther than this are skipped in both passes, so low quality draws a smaller
        // neighbourhood.
        double maxDimension = low ? 420.0 : 700.0;
        // The fill pass runs first, so the rims and effects drawn in the second pass (begun with
        // true) land over the dark disks.
        AnomalySky.begin(mesh, false);
        // base clouds
        for (int i = 0; i < 46; i++) {
            DarkCloud.Lump lump = DarkCloud.lump(i);
            Vec3 offset = lump.center().subtract(eye);
            double distance = offset.length();
            float shown = CloudClient.shown(i, lifetime, lump.center());
            // The distance floor of one block also keeps the normalisation below from dividing by
            // a near-zero length.
            if (shown <= 0.01f || distance > maxDimension || distance < 1.0) continue;
            Vec3 center = offset.scale(1.0 / distance);
            Vec3[] basis = SkyMesh.basis(center);
            // inside the lump: about 84 degrees
            double angular = distance > lump.radius() * 1.03
                    ? Math.asin(lump.radius() / distance) : 1.4660765716752369;
            // The angular radius is asin(radius/distance), so a lump of radius 30 seen from 60
            // blocks covers asin(0.5), or 30 degrees. Lumps wider than 8 degrees get 40 segments
            // instead of 20 to keep their edges round.
            mesh.annulus(center, basis[0], basis[1], 0.0, angular,
                    SkyMesh.argb(0x05030C, 0.93f * shown), SkyMesh.argb(0x120A28, 0.93f * shown),
                    angular > 8 * DEGREE ? 40 : 20);
        }
        AnomalySky.end(mesh);
        AnomalySky.begin(mesh, true);
        for (int i = 0; i < 46; i++) {
            DarkCloud.Lump lump = DarkCloud.lump(i);
            Vec3 offset = lump.center().subtract(eye);
            double distance = offset.length();
            // Unlike the fill pass, this pass does not skip hidden lumps here, because those still
            // get a faint hint below.
            if (distance > maxDimension || distance < 1.0) continue;
            Vec3 center = offset.scale(1.0 / distance);
            Vec3[] basis = SkyMesh.basis(center);
            double angular = distance > lump.radius() * 1.03
                    ? Math.asin(lump.radius() / distance) : 1.4660765716752369;
            int segments = angular > 8 * DEGREE ? 40 : 20;
            float shown = CloudClient.shown(i, lifetime, lump.center());
            float struck = CloudClient.struck(i, lifetime);
            if (shown <= 0.01f) {
                // Hidden lumps: a faint rim and a pair of drifting marks once close enough.
                float near = (float) (0.1 * Mth.clamp(
                        (300.0 - distance + lump.radius()) / 200.0, 0.0, 1.0));
                // The hint strength reaches 0.1 once the lump's surface is within 100 blocks and
                // fades to zero at 300. For example, distance 250 with radius 50 gives
                // (300-250+50)/200 = 0.5, so near is 0.05. Hints are never drawn on low quality.
                if (near > 0.01f && !low) {
                    mesh.annulus(center, basis[0], basis[1], angular * 1.0, angular * 1.04,
                            SkyMesh.argb(0xE8E0FF, near), SkyMesh.argb(0xE8E0FF, 0.0f), segments);
                    for (int mark = 0; mark < 2; mark++) {
                        // Each mark's start angle is seeded by the lump and mark index and drifts
                        // 0.003 radians per unit of lifetime. The mark spans 0.7 radians just
                        // outside the rim, at up to 2.6 times the rim alpha.
                        double azimuth = PlanetNine.hash(i * 7L + mark, 531) * Math.PI * 2
                                + lifetime * 0.003;
                        arc(mesh, center, basis[0], basis[1], angular * 1.05, angular * 1.05 + 0.0020943951023931952,
                                azimuth, azimuth + 0.7, SkyMesh.argb(0xFFFFFF, near * 2.6f));
                    }
                }
                continue;
            }
            // The rim colour moves from violet toward white as the lump's struck progress rises.
            int glow = AnomalySky.mix(0x9A7CFF, 0xFFFFFF, struck);
            // rim gradient band (transparent -> glow)
            mesh.annulus(center, basis[0], basis[1], angular * 0.90, angular,
                    SkyMesh.argb(0x5A3CA8, 0.0f), SkyMesh.argb(glow, shown), segments);
            // outer fade of the rim
            mesh.annulus(center, basis[0], basis[1], angular, angular * 1.06,
                    SkyMesh.argb(glow, shown), SkyMesh.argb(0x5A3CA8, 0.0f), segments);
            if (Quality.glow()) {
                mesh.annulus(center, basis[0], basis[1], angular * 1.06, angular * 1.50,
                        SkyMesh.argb(0x6A4CD8, 0.30f * shown), SkyMesh.argb(0x6A4CD8, 0.0f), segments);
            }
            // interior marbling: rotating filament arcs
            int filaments = low ? 2 : 5;
            for (int f = 0; f < filaments; f++) {
                // Even filaments turn one way and odd ones the other. Separate hash seeds (541,
                // 542, 543) give each filament its own start angle, radius and length, so the
                // pattern is stable from frame to frame.
                double angle = PlanetNine.hash(i * 11L + f, 541) * Math.PI * 2
                        + lifetime * 0.006 * ((f % 2 == 0) ? 1 : -1);
                double inner = angular * (0.35 + 0.50 * PlanetNine.hash(i * 11L + f, 542));
                arc(mesh, center, basis[0], basis[1], inner, inner + angular * 0.035,
                        angle, angle + 0.5 + 0.9 * PlanetNine.hash(i * 11L + f, 543),
                        SkyMesh.argb(0x7A5CE8, 0.55f * shown));
            }
            // heavy lumps breathe: a faint contracting ring
            if (lump.heavy()) {
                // This is a sawtooth phase with a period of 50 lifetime units, offset per lump.
                // The ring contracts from 1.9 to 1.1 angular radii while its alpha climbs toward
                // 0.7, then jumps back out.
                double breathe = (lifetime * 0.02 + i * 0.37) % 1.0;
                double ring = angular * (1.9 - 0.8 * breathe);
                mesh.annulus(center, basis[0], basis[1], ring, ring + angular * 0.04,
                        SkyMesh.argb(0xD0B8FF, (float) (0.7 * breathe) * shown),
                        SkyMesh.argb(0xD0B8FF, 0.0f), segments);
            }
        }
        // Both calls draw into the still-open second pass, so they must come before end.
        cache(mesh, eye, lifetime, right, up);
        wave(mesh, eye, lifetime);
        AnomalySky.end(mesh);
    }

    /** Ping pulse: a ring widening around the direction of the ping origin. */
    private static void wave(SkyMesh mesh, Vec3 eye, double lifetime) {
        double age = CloudClient.pingAge(lifetime);
        // A negative age means there is no ping, and the pulse lasts 24 units of lifetime.
        if (age < 0.0 || age > 24.0) return;
        Vec3 origin = CloudClient.pingFrom();
        Vec3 toward = origin.subtract(eye);
        // If the ping origin lies within one block of the eye, there is no usable direction, so
        // the ring centres straight up.
        Vec3 center = toward.lengthSqr() < 1.0 ? new Vec3(0, 1, 0) : toward.normalize();
        Vec3[] basis = SkyMesh.basis(center);
        float fade = (float) (1.0 - age / 24.0);
        // The ring's outer radius grows linearly from 20 to 170 degrees. At age 12 it sits at 95
        // degrees with half of its 0.35 alpha.
        double outer = (20.0 + (130.0 + 20.0) * age / 24.0) * DEGREE;
        // inner fade is three degrees wide
        mesh.annulus(center, basis[0], basis[1], Math.max(0, outer - 0.05235987755982989), outer,
                SkyMesh.argb(0x9A7CFF, 0.0f), SkyMesh.argb(0xD0B8FF, 0.35f * fade), 48);
        // The outer edge is capped at PI because an angular radius beyond the antipode would fold
        // back over the sky.
        mesh.annulus(center, basis[0], basis[1], outer, Math.min(Math.PI, outer + DEGREE),
                SkyMesh.argb(0xD0B8FF, 0.35f * fade), SkyMesh.argb(0x9A7CFF, 0.0f), 48);
    }

    private static void cache(SkyMesh mesh, Vec3 eye, double lifetime, Vec3 right, Vec3 up) {
        Vec3 offset = DarkCloud.CENTER.subtract(eye);
        double distance = offset.length();
        // Proximity presence is 0 at 170 blocks and reaches 1 at 120.
        float near = (float) Mth.clamp((170.0 - distance) / 50.0, 0.0, 1.0);
        float high = DarkCloud.shown(CloudClient.pingAge(lifetime),
                DarkCloud.CENTER.distanceTo(CloudClient.pingFrom()));
        // The beacon shows at whichever is stronger, proximity or the ping reveal. The reveal only
        // counts while a ping exists (age not negative).
        float present = Math.max(near, CloudClient.pingAge(lifetime) < 0 ? 0.0f : high);
        // Closer than 2 blocks, the direction is unreliable and the body would surround the eye.
        if (present <= 0.01f || distance < 2.0) return;
        boolean open = CloudClient.cacheOpen();
        Vec3 center = offset.scale(1.0 / distance);
        Vec3[] basis = SkyMesh.basis(center);
        // Angular radius of a 5-block body, never below half a degree.
        double angular = Math.max(0.5 * DEGREE, Math.asin(Math.min(0.9, 5.0 / distance)));
        // The beacon turns from gold to a pale blue and drops to 0.45 alpha once the cache is
        // open.
        int open6 = open ? 0x8CA8D0 : 0xFFD27A;
        float alpha = present * (open ? 0.45f : 1.0f);
        // The pulse swings between 0.7 and 1.0 and only dims the white core centre.
        float pulse = (float) (0.85 + 0.15 * Math.sin(lifetime * 0.2));
        // core, halo, cross flare
        mesh.annulus(center, basis[0], basis[1], 0.0, angular * 0.5,
                SkyMesh.argb(0xFFFFFF, alpha * pulse), SkyMesh.argb(open6, alpha), 16);
        mesh.annulus(center, basis[0], basis[1], angular * 0.5, angular * 2.4,
                SkyMesh.argb(open6, 0.55f * alpha), SkyMesh.argb(open6, 0.0f), 20);
        // The cross uses the camera's right and up vectors rather than the lump basis, so the
        // flare stays aligned to the screen.
        mesh.cross(center, right, up, angular * 5.0, angular * 0.18,
                SkyMesh.argb(0xFFF4DC, 0.9f * alpha), SkyMesh.argb(open6, 0.0f));
        // spinning strokes
        for (int spiral = 0; spiral < 6; spiral++) {
            // Six strokes sit 60 degrees apart, each 0.5 radians long, and rotate together.
            double angle = spiral * Math.PI / 3.0 + lifetime * 0.02;
            arc(mesh, center, basis[0], basis[1], angular * 1.5, angular * 1.75,
                    angle, angle + 0.5, SkyMesh.argb(open6, 0.85f * alpha));
        }
        // aim progress ring, starting from the top
        float scan = CloudClient.cacheAim();
        // The ring sweeps 2π·scan from the top, so a scan of 0.25 fills a quarter. It is hidden
        // once the cache is open.
        if (scan > 0.0f && !open) {
            arc(mesh, center, basis[0], basis[1], angular * 2.1, angular * 2.35,
                    -Mth.PI / 2, -Mth.PI / 2 + 2.0f * Mth.PI * scan,
                    SkyMesh.argb(0xFFFFFF, 0.95f));
        }
        // burst ring spreading out after the cache opens
        double openAge = CloudClient.cacheAge(lifetime);
        // Over 30 units, the burst ring expands from 2 to 16 angular radii while fading. At age
        // 15, burst is 0.5 and reach is 9 radii.
        if (openAge >= 0.0 && openAge < 30.0) {
            float burst = (float) (1.0 - openAge / 30.0);
            double reach = angular * (2.0 + (1.0 - burst) * 14.0);
            mesh.annulus(center, basis[0], basis[1], reach * 0.85, reach,
                    SkyMesh.argb(0xFFD27A, 0.0f), SkyMesh.argb(0xFFFFFF, burst), 40);
            mesh.annulus(center, basis[0], basis[1], reach, reach * 1.3,
                    SkyMesh.argb(0xFFFFFF, burst), SkyMesh.argb(0xFFD27A, 0.0f), 40);
        }
    }

    /** Arc stroke: thick annular sector drawn as a few segments. */
    private static void arc(SkyMesh mesh, Vec3 center, Vec3 basisA, Vec3 basisB,
            double inner, double outer, double start, double end, int argb) {
        // The mask keeps the RGB but zeroes the top (alpha) byte, so the first and last segment
        // ends fade out and the stroke tapers at both tips.
        int steps = 5;
        int dark = argb & 0x00FFFFFF;
        for (int step = 0; step < steps; step++) {
            double angleA = start + (end - start) * step / steps;
            double angleB = start + (end - start) * (step + 1) / steps;
            int colorA = step == 0 ? dark : argb;
            int colorB = step == steps - 1 ? dark : argb;
            Vec3 innerA = SkyMesh.aside(center, basisA, basisB, inner, angleA);
            Vec3 outerA = SkyMesh.aside(center, basisA, basisB, outer, angleA);
            Vec3 outerB = SkyMesh.aside(center, basisA, basisB, outer, angleB);
            Vec3 innerB = SkyMesh.aside(center, basisA, basisB, inner, angleB);
            // Each segment is one quad, wound inner A, outer A, outer B, inner B. The quads
            // counter is bumped after every four vertices so it matches what was written.
            mesh.vertex(innerA.x, innerA.y, innerA.z, colorA);
            mesh.vertex(outerA.x, outerA.y, outerA.z, colorA);
            mesh.vertex(outerB.x, outerB.y, outerB.z, colorB);
            mesh.vertex(innerB.x, innerB.y, innerB.z, colorB);
            mesh.quads++;
        }
    }
}
