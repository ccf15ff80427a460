/*
 * Draws the sky layers around the hole, each as a static method that writes geometry into a shared
 * SkyMesh: the dive's interior, the jet, lens arcs and images, the open lens scope, the ghost path
 * with its ships, and the surf gate rings. Each drawing method reads per-frame state from
 * HoleClient or HoleJet and returns early when its layer has nothing to show. Otherwise it wraps
 * its drawing between AnomalySky.begin and AnomalySky.end, so every opened batch is closed. Shapes
 * are built either as unit sky directions from a centre and a two-vector frame, or as world points
 * near PlanetNine.CENTER handed to AnomalySky together with the eye. The hull, arc and image
 * helpers are shared by several layers, so changing one alters every layer that calls it.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.client.space.anomaly.HoleClient;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.HoleDive;
import me.welbevik.unbound.space.anomaly.HoleJet;
import me.welbevik.unbound.space.anomaly.HoleLens;
import me.welbevik.unbound.space.anomaly.HoleSurf;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sky layers around the hole: the dive's interior, the jet, the lenses, the ghost and the surf gates.
 */
final class HoleSky {

    /**
     * Unit for every angle written as a plain number below; for example, 8.0 * DEGREE sizes the
     * Ark and 18.0 * DEGREE bounds KNOWS_MAX. The trigonometric calls take the products directly.
     */
    private static final double DEGREE = 0.01745329238474369;

    /**
     * Private, so the class is used only through its static methods.
     */
    private HoleSky() {
    }

    /**
     * Returns false without touching the mesh when no dive is running; otherwise it draws every
     * interior layer and returns true. It writes two batches: an opaque backdrop opened with
     * begin(mesh, false), then all lit layers opened with begin(mesh, true). Each batch is closed
     * by AnomalySky.end before the next one opens.
     */
    static boolean interior(SkyMesh mesh, Vec3 eye, Vec3 pos, double time) {
        if (!HoleClient.diving()) {
            return false;
        }
        // t counts time since the dive started and is floored at 0, so a start stamp later than
        // time gives t = 0 rather than negative growth values.
        double t = Math.max(0.0, time - HoleClient.diveStart());
        // grow ramps linearly from 0 to 1 over the first 600 time units and then holds; it drives
        // the mouth's final narrowing and the ring size.
        double grow = Mth.clamp(t / 600.0, 0.0, 1.0);
        Vec3 forward = HoleClient.diveForward();
        // frame supplies right and up for forward; ark repeats the same call, so the Ark lines up
        // with this frame.
        Vec3[] r = HoleDive.frame(forward);
        Vec3 right = r[0];
        Vec3 up = r[1];
        // The mouth's axis is tilted from forward toward up by weighting up at 0.9 against forward
        // at 0.45 before normalizing. The mouth, its rims and the sparks use this flow axis and
        // its own basis, while the bands and the ring stay on forward.
        Vec3 flow = up.scale(0.9).add(forward.scale(0.45)).normalize();
        Vec3[] flowFrame = SkyMesh.basis(flow);

        AnomalySky.begin(mesh, false);
        // Three black annuli cover angular radii 0 to π around forward in steps of π/3, drawn
        // first in the non-lit batch behind everything else.
        for (int stripe = 0; stripe < 3; stripe++) {
            mesh.annulus(forward, right, up,
                    Math.PI * stripe / 3.0, Math.PI * (stripe + 1) / 3.0,
                    0xFF000000, 0xFF000000, 24);
        }
        AnomalySky.end(mesh);

        AnomalySky.begin(mesh, true);
        // core fades the lit layers in over the first 30 time units, from 0 at t = 0 to 1 at t ≥
        // 30.
        float core = (float) Mth.clamp(t / 30.0, 0.0, 1.0);
        boolean low = Quality.low();

        // the mouth ahead, narrowing as the dive goes on
        double close = 1.0 - Math.pow(1.0 - Mth.clamp(t / 40.0, 0.0, 1.0), 3.0);
        // close eases out with a cube: at t = 20 the clamped input is 0.5, so close = 1 − 0.5³ =
        // 0.875, and it reaches 1 at t = 40. The mouth shrinks from 168° toward a target that
        // itself falls from 58° to 7° as grow goes to 1.
        double mouth = Mth.lerp(close, 168.0, Mth.lerp(Math.pow(grow, 0.7), 58.0, 7.0)) * DEGREE;
        // swallow is 2.5 at the dive's start and 1 once close reaches 1, so it widens and
        // brightens the outer halo only early in the dive.
        float swallow = (float) (1.0 + 1.5 * (1.0 - close));
        mesh.annulus(flow, flowFrame[0], flowFrame[1],
                0.0, mouth * 0.8, SkyMesh.argb(0x081430, 0.95f), SkyMesh.argb(0x183870, 0.95f), 48);
        mesh.annulus(flow, flowFrame[0], flowFrame[1],
                mouth * 0.8, mouth, SkyMesh.argb(0x3868C8, 0.9f), SkyMesh.argb(0xE4F0FF, 1.0f), 48);
        // The halo's outer edge is capped at π. At t = 0 the mouth is 168°, and 168° × (1 + 0.4 ×
        // 2.5) = 336°, so the cap applies.
        mesh.annulus(flow, flowFrame[0], flowFrame[1],
                mouth, Math.min(Math.PI, mouth * (1.0 + 0.4 * swallow)),
                SkyMesh.argb(0xBFD8FF, Math.min(1.0f, 0.55f * swallow)), SkyMesh.argb(0x4060E0, 0.0f), 48);
        // Two rings between 0.46 and 0.66 of the mouth meet at full alpha at 0.58 and fade to zero
        // on both sides, forming one soft band.
        mesh.annulus(flow, flowFrame[0], flowFrame[1],
                mouth * 0.46, mouth * 0.58, SkyMesh.argb(0xFF8A30, 0.0f), SkyMesh.argb(0xFFD27A, 0.85f), 48);
        mesh.annulus(flow, flowFrame[0], flowFrame[1],
                mouth * 0.58, mouth * 0.66, SkyMesh.argb(0xFFD27A, 0.85f), SkyMesh.argb(0xFF8A30, 0.0f), 48);

        // sparks scattered inside the mouth
        int sparks = low ? 28 : 70;
        for (int i = 0; i < sparks; i++) {
            // Each spark's angle is a fixed per-index hash plus a slow drift with t, so sparks
            // keep their places from frame to frame while turning.
            double a = PlanetNine.hash(i, 212) * Math.PI * 2.0 + t * 0.0015;
            // For hash values between 0 and 1, the square root raises them, which moves samples
            // outward instead of crowding them near the axis.
            double b = mouth * 0.78 * Math.sqrt(PlanetNine.hash(i, 211));
            Vec3 spot = SkyMesh.aside(flow, flowFrame[0], flowFrame[1], b, a).normalize();
            Vec3[] f = SkyMesh.basis(spot);
            // Alpha flickers between 0.1 and 1.0, and every fifth spark (index divisible by 5)
            // takes the first tint. Spark size follows the mouth: the factor 0.5 + min(1.6, mouth
            // / 58°) is 1.5 when the mouth is 58° and never exceeds 2.1, so sparks shrink as the
            // mouth narrows.
            float flick = (float) (0.55 + 0.45 * Math.sin(t * 0.21 + i * 1.7));
            mesh.dot(spot, f[0], f[1], (0.10 + 0.16 * PlanetNine.hash(i, 213)) * DEGREE
                            * (0.5 + Math.min(1.6, mouth / (58.0 * DEGREE))),
                    SkyMesh.argb(i % 5 == 0 ? 0xBFD8FF : 0xFFFFFF, flick));
        }

        // bands running down the tunnel, widening as they go
        int bands = low ? 5 : 9;
        // flowPos grows with a linear term plus a quadratic one, so the bands move outward faster
        // as the dive goes on.
        double flowPos = 0.012 * t + 0.03 * t * t / 1200.0;
        for (int b = 0; b < bands; b++) {
            // Offsetting each band by b / bands and keeping only the fraction spaces the bands
            // evenly over [0, 1). Each band wraps back to the centre once it reaches 1.
            double u = flowPos + b / (double) bands;
            double wave = u - Math.floor(u);
            // At wave = 0.5 the radius is 2.5° + 150° × 0.5^1.6 ≈ 52° and the width is 3.55°. The
            // alpha sin(π·wave)^0.8 × 0.75 is 0 at both ends of the cycle, so a band never pops in
            // or out when it wraps.
            double radius = (2.5 + 150.0 * Math.pow(wave, 1.6)) * DEGREE;
            double width = (0.8 + 5.5 * wave) * DEGREE;
            float shown = (float) (Math.pow(Math.sin(Math.PI * wave), 0.8) * 0.75) * core;
            // The band colour mixes from the first value toward the second as wave goes from 0 to
            // 1.
            int ink = AnomalySky.mix(0xC8A8FF, 0xFFD27A, (float) wave);
            // The wider, fainter halo annuli under each band are drawn only when the glow quality
            // setting is on.
            if (Quality.glow()) {
                mesh.annulus(forward, right, up, Math.max(0.0, radius - width * 2.6), radius,
                        SkyMesh.argb(0x7048E0, 0.0f), SkyMesh.argb(0x7048E0, 0.30f * shown), 64);
                mesh.annulus(forward, right, up, radius, radius + width * 1.6,
                        SkyMesh.argb(0x7048E0, 0.30f * shown), SkyMesh.argb(0x7048E0, 0.0f), 64);
            }
            // The band rises from zero alpha at radius − width to shown at radius, then falls to
            // zero over half a width outward. The inner radius is floored at 0 for small bands.
            mesh.annulus(forward, right, up, Math.max(0.0, radius - width), radius,
                    SkyMesh.argb(ink, 0.0f), SkyMesh.argb(ink, shown), 64);
            mesh.annulus(forward, right, up, radius, radius + width * 0.5,
                    SkyMesh.argb(ink, shown), SkyMesh.argb(ink, 0.0f), 64);
        }

        // the ring around the forward direction, growing with the dive
        double rRing = ring(grow);
        // The ring radius runs from 3.2° at the dive's start to 24° once grow reaches 1, and it
        // also places the Ark. ringK pulses between 0.7 and 1.0 and multiplies the ring's
        // brightest stops and the support rays.
        float ringK = (float) (0.85 + 0.15 * Math.sin(t * 0.5));
        mesh.annulus(forward, right, up, rRing * 0.8, rRing,
                SkyMesh.argb(0xE8DCFF, 0.0f), SkyMesh.argb(0xFFFFFF, core * ringK), 56);
        mesh.annulus(forward, right, up, rRing, rRing * 1.14,
                SkyMesh.argb(0xFFFFFF, core * ringK), SkyMesh.argb(0xD0B8FF, 0.70f * core), 56);
        mesh.annulus(forward, right, up, rRing * 1.14, rRing * 3.0,
                SkyMesh.argb(0xB48CFF, 0.60f * core), SkyMesh.argb(0x6030C0, 0.0f), 56);
        // The support rays are spaced evenly around the ring and turn slowly with t. Each starts
        // just outside the ring, at 1.05 times its radius, and reaches a hash-varied length beyond
        // it.
        int supports = low ? 8 : 16;
        for (int i = 0; i < supports; i++) {
            mesh.ray(forward, right, up, i * Math.PI * 2.0 / supports + t * 0.004,
                    rRing * 1.05, rRing * (2.8 + 3.4 * PlanetNine.hash(i, 214)), rRing * 0.08, 0.0,
                    SkyMesh.argb(0xF0E8FF, 0.60f * core * ringK), SkyMesh.argb(0xF0E8FF, 0.0f));
        }

        // the Ark, just outside the ring
        Vec3 craft = ark(rRing);
        // The Ark sits beyond the ring at the offset ark derives from rRing, so it moves outward
        // as the ring grows; its hull is sized at 8°.
        hull(mesh, craft, SkyMesh.basis(craft), 8.0 * DEGREE, core);

        // the crates: caught ones flash briefly, the rest are tethered to the Ark and marked
        long seed = HoleClient.diveSeed();
        // Six crates are placed by HoleDive.crate from the dive seed, their index, t and forward.
        for (int i = 0; i < 6; i++) {
            Vec3 point = HoleDive.crate(seed, i, t, forward);
            Vec3[] f = SkyMesh.basis(point);
            // A caught crate shows only a flash for 16 time units after HoleClient.caughtAt.
            // Before that stamp, or once the flash has run out, it draws nothing.
            if (HoleClient.caught(i)) {
                double age = time - HoleClient.caughtAt(i);
                if (age < 0.0 || age >= 16.0) {
                    continue;
                }
                // fade falls from 1 to 0 over the flash while the burst's radius grows from 1.5°
                // to 8.5°; at age 8, fade is 0.5 and the radius is 5°.
                float fade = (float) (1.0 - age / 16.0);
                mesh.annulus(point, f[0], f[1], 0.0, (1.5 + 7.0 * (1.0 - fade)) * DEGREE,
                        SkyMesh.argb(0xFFFFFF, fade), SkyMesh.argb(0x5CE0E8, 0.0f), 20);
                mesh.cross(point, eye, pos, 12.0 * DEGREE, 0.25 * DEGREE,
                        SkyMesh.argb(0xE8FFFF, fade), SkyMesh.argb(0xE8FFFF, 0.0f));
                continue;
            }
            // aimHold enlarges the marker: the halo's outer radius grows from 3.5° by 2° per unit,
            // and the cross grows from 5° by 4° per unit.
            float aim = HoleClient.aimHold(i);
            float pulse = (float) (0.8 + 0.2 * Math.sin(t * 0.35 + i));
            // The tether's width vector is the Ark's direction crossed with the tether, so the
            // strip lies across the sky perpendicular to its own run.
            AnomalySky.quad(mesh, craft, point,
                    craft.cross(point.subtract(craft)).normalize().scale(0.07 * DEGREE),
                    SkyMesh.argb(0x5CE0E8, 0.35f * core), SkyMesh.argb(0x5CE0E8, 0.10f * core));
            mesh.annulus(point, f[0], f[1], 0.0, 0.8 * DEGREE,
                    SkyMesh.argb(0xFFFFFF, core), SkyMesh.argb(0xA8F4F8, 0.9f * core), 14);
            mesh.annulus(point, f[0], f[1], 0.8 * DEGREE, (3.5 + 2.0 * aim) * DEGREE,
                    SkyMesh.argb(0x5CE0E8, (0.55f + 0.40f * aim) * core * pulse), SkyMesh.argb(0x2A9CA8, 0.0f), 20);
            mesh.cross(point, eye, pos, (5.0 + 4.0 * aim) * DEGREE, 0.13 * DEGREE,
                    SkyMesh.argb(0xE8FFFF, 0.85f * core * pulse), SkyMesh.argb(0xE8FFFF, 0.0f));
        }

        // Closes the lit batch opened after the backdrop; every path through the crate loop
        // reaches here.
        AnomalySky.end(mesh);
        return true;
    }

    // the ring's angular radius for the dive's progress
    private static double ring(double grow) {
        // grow is raised to 1.3 before interpolating, so the ring grows slowly at first: grow 0.5
        // gives 3.2° + 20.8° × 0.41 ≈ 11.6°.
        return Mth.lerp(Math.pow(grow, 1.3), 3.2, 24.0) * DEGREE;
    }

    // direction of the Ark for a given ring radius
    static Vec3 ark(double rRing) {
        // Builds its own frame from HoleClient.diveForward rather than taking one as a parameter.
        // It offsets the direction by rRing × 1.6 + 11° at a fixed angle of 0.62 rad in that frame
        // and normalizes the result to a unit direction.
        Vec3 forward = HoleClient.diveForward();
        Vec3[] r = HoleDive.frame(forward);
        return SkyMesh.aside(forward, r[0], r[1], rRing * 1.6 + DEGREE * 11.0, 0.62).normalize();
    }

    // the Ark's outline, drawn as ribbons on the sky
    private static void hull(SkyMesh mesh, Vec3 pos, Vec3[] f, double rad, float core) {
        // All lengths scale with rad, and lines are 2.2% of it thick, so the same outline serves
        // the small Ark in the dive and the larger one in a lens image.
        double thick = rad * 0.022;
        // outline of a six-point planform
        double[][] wing = {
                {-1.0, 0.0}, {-0.5, 0.34}, {0.62, 0.34}, {1.0, 0.0}, {0.62, -0.34}, {-0.5, -0.34}
        };
        // The index (i + 1) % wing.length joins the last planform point back to the first, closing
        // the outline with six edges.
        for (int i = 0; i < wing.length; i++) {
            Vec3 a = local(pos, f, wing[i][0] * rad, wing[i][1] * rad);
            Vec3 b = local(pos, f, wing[(i + 1) % wing.length][0] * rad, wing[(i + 1) % wing.length][1] * rad);
            // Crossing the centre direction with the edge gives a width vector across the edge on
            // the sky. It is used for a faint wide stroke at 2.8 times the thickness and a bright
            // thin stroke over it.
            Vec3 dir = pos.cross(b.subtract(a)).normalize();
            AnomalySky.quad(mesh, a, b, dir.scale(thick * 2.8),
                    SkyMesh.argb(0x2A9CA8, 0.30f * core), SkyMesh.argb(0x2A9CA8, 0.30f * core));
            AnomalySky.quad(mesh, a, b, dir.scale(thick),
                    SkyMesh.argb(0xA8F4F8, 0.90f * core), SkyMesh.argb(0xA8F4F8, 0.90f * core));
        }
        // a wide ridge along the middle
        AnomalySky.quad(mesh, local(pos, f, -0.5 * rad, 0.0), local(pos, f, 0.62 * rad, 0.0),
                f[1].scale(rad * 0.32), SkyMesh.argb(0x2A9CA8, 0.22f * core), SkyMesh.argb(0x2A9CA8, 0.22f * core));
        // cross ribs, a spine, and lights along it
        for (int i = 0; i < 4; i++) {
            // Four ribs sit at −0.36, −0.10, 0.16 and 0.42 of rad, each spanning ±0.30 of rad
            // sideways.
            double x = (-0.36 + 0.26 * i) * rad;
            AnomalySky.quad(mesh, local(pos, f, x, -0.30 * rad), local(pos, f, x, 0.30 * rad),
                    f[0].scale(thick * 0.5), SkyMesh.argb(0x5CE0E8, 0.35f * core), SkyMesh.argb(0x5CE0E8, 0.35f * core));
        }
        Vec3 spineA = local(pos, f, -0.50 * rad, 0.0);
        Vec3 spineB = local(pos, f, 0.62 * rad, 0.0);
        AnomalySky.quad(mesh, spineA, spineB, pos.cross(spineB.subtract(spineA)).normalize().scale(thick * 0.6),
                SkyMesh.argb(0x5CE0E8, 0.50f * core), SkyMesh.argb(0x5CE0E8, 0.50f * core));
        // Five lights step by 0.20 of rad from −0.36 to 0.44, offset 0.12 of rad to one side of
        // the spine. Each needs its own basis because it sits off the centre direction.
        for (int i = 0; i < 5; i++) {
            Vec3 g = local(pos, f, (-0.36 + 0.20 * i) * rad, 0.12 * rad);
            Vec3[] of = SkyMesh.basis(g);
            mesh.dot(g, of[0], of[1], rad * 0.03, SkyMesh.argb(0xFFFFFF, core));
        }
        // soft glow around the whole craft
        mesh.annulus(pos, f[0], f[1], 0.0, rad * 1.6,
                SkyMesh.argb(0x2A9CA8, 0.16f * core), SkyMesh.argb(0x2A9CA8, 0.0f), 24);
    }

    /**
     * Offsets pos by a along f[0] and by b along f[1], then normalizes, which puts the point back
     * on the unit sky sphere; f is meant to be a basis built at pos.
     */
    private static Vec3 local(Vec3 pos, Vec3[] f, double a, double b) {
        return pos.add(f[0].scale(a)).add(f[1].scale(b)).normalize();
    }

    // the hole's jet: the glow toward the core, the strands along the axis and the rush inside the jet
    static void jet(SkyMesh mesh, Vec3 eye, ClientLevel level, double time) {
        // A null start stamp ends the call before any batch is opened.
        Long flareAt = HoleJet.start(level);
        if (flareAt == null) {
            return;
        }
        // The first 40 time units after the stamp are a build-up: since is negative and power is
        // held at 1. Afterwards HoleJet.strength supplies power, and a value of 0.01 or less skips
        // the whole jet.
        double age = time - flareAt;
        double since = age - 40.0;
        float power = since < 0.0 ? 1.0f : HoleJet.strength(level);
        if (power <= 0.01f) {
            return;
        }
        Vec3 u = PlanetNine.AXIS;
        // toCore and dist place the eye relative to the core; the far glow is drawn only beyond 60
        // units.
        Vec3 toCore = PlanetNine.CENTER.subtract(eye);
        double dist = toCore.length();
        AnomalySky.begin(mesh, true);
        boolean low = Quality.low();
        if (dist > 60.0) {
            // glow around the core's direction, swelling while the jet starts
            Vec3 dir = toCore.scale(1.0 / dist);
            Vec3[] f = SkyMesh.basis(dir);
            // base is the angle an 80-unit radius subtends at dist, floored at 0.3°; at dist 1000
            // it is atan2(80, 1000) ≈ 4.6°.
            double base = Math.max(Math.atan2(80.0, dist), 0.3 * DEGREE);
            float drink = (float) Mth.clamp(age / 40.0, 0.0, 1.0);
            // During build-up the glow grows from 0.4 to 1.2 times base as drink rises. After the
            // start it begins at 3.4 times base and decays toward 1 with a time constant of 25
            // units.
            double flame = since < 0.0 ? 0.4 + 0.8 * drink : 1.0 + 2.4 * Math.exp(-since / 25.0);
            float cone = since < 0.0 ? 0.7f * drink : 0.60f * power;
            mesh.annulus(dir, f[0], f[1], 0.0, base * flame,
                    SkyMesh.argb(0xFFFFFF, cone), SkyMesh.argb(0x9CC0FF, 0.5f * cone), 32);
            mesh.annulus(dir, f[0], f[1], base * flame, base * flame * 3.2,
                    SkyMesh.argb(0x9CC0FF, 0.5f * cone), SkyMesh.argb(0x6A5CFF, 0.0f), 32);
            // rays from the core when seen from far away
            float linger = (float) Mth.clamp((dist - 6000.0) / 6000.0, 0.0, 1.0) * power;
            // linger is 0 up to 6000 units and 1 from 12000 on, scaled by power; at 9000 units it
            // is 0.5 × power. The four rays show only after the build-up.
            if (linger > 0.0f && since >= 0.0) {
                double w = (3.2 + 1.2 * Math.sin(age * 0.09)) * DEGREE;
                for (int i = 0; i < 4; i++) {
                    mesh.ray(dir, f[0], f[1], i * Math.PI / 2.0 + 0.3, base * 0.6,
                            w * (i % 2 == 0 ? 1.0 : 0.6), 0.12 * DEGREE, 0.0,
                            SkyMesh.argb(0xE8F0FF, 0.85f * linger), SkyMesh.argb(0x9CC0FF, 0.0f));
                }
            }
            // a wide wave over the sky right after the start, fading as it goes
            if (since >= 0.0 && since < 70.0) {
                // The wave fades as the square of its remaining share of 70 units. It is also
                // dimmed by distance down to a floor of 0.35; at 60000 units the distance factor
                // is 0.5.
                float wave = (float) (Math.pow(1.0 - since / 70.0, 2.0)
                        * Mth.clamp(1.0 - dist / 120000.0, 0.35, 1.0));
                mesh.annulus(dir, f[0], f[1], 0.0, 60.0 * DEGREE,
                        SkyMesh.argb(0xCFE0FF, 0.55f * wave), SkyMesh.argb(0x8CB8FF, 0.30f * wave), 32);
                mesh.annulus(dir, f[0], f[1], 60.0 * DEGREE, 120.0 * DEGREE,
                        SkyMesh.argb(0x8CB8FF, 0.30f * wave), SkyMesh.argb(0x6A5CFF, 0.16f * wave), 32);
                mesh.annulus(dir, f[0], f[1], 120.0 * DEGREE, 179.0 * DEGREE,
                        SkyMesh.argb(0x6A5CFF, 0.16f * wave), SkyMesh.argb(0x6A5CFF, 0.08f * wave), 32);
                // spurs shooting out from the core
                int spurs = low ? 8 : 18;
                // Spurs start at 30% of their length and reach full length 10 units after the
                // start.
                double stretch = Math.min(1.0, since / 10.0);
                for (int i = 0; i < spurs; i++) {
                    double len = (35.0 + 70.0 * PlanetNine.hash(i, 261)) * DEGREE * (0.3 + 0.7 * stretch);
                    mesh.ray(dir, f[0], f[1], i * Math.PI * 2.0 / spurs + PlanetNine.hash(i, 262) * 0.3,
                            base * 1.2, len, (0.5 + 0.6 * PlanetNine.hash(i, 263)) * DEGREE, 0.0,
                            SkyMesh.argb(0xE8F0FF, 0.60f * wave), SkyMesh.argb(0x9CC0FF, 0.0f));
                }
            }
        }
        if (since >= 0.0) {
            // u01 sets the strand length to 6000 × u01, which grows over the 30 units after the
            // start and never drops below 0.02, that is, 120 units.
            double u01 = Mth.clamp(since / 30.0, 0.02, 1.0);
            // minimum strand width, so the strands stay visible from far away
            double blob = Math.min(dist * 0.011,
                    6000.0 * (0.02 + 0.02 * Mth.clamp((dist - 10000.0) / 8000.0, 0.0, 1.0)));
            // the wide layers brighten with distance
            float beamSeen = (float) Mth.clamp((dist - 600.0) / 2400.0, 0.0, 1.0);
            // blob above is the smaller of 1.1% of the distance and a cap that rises from 120 to
            // 240 between 10000 and 18000 units. At 5000 units it is min(55, 120) = 55; at 20000
            // it is min(220, 240) = 220.
            int segs = low ? 14 : 26;
            // layer widths, colors and alphas, widest first
            double[] strandR = {14.0, 6.0, 3.0, 1.2, 0.45};
            // The three arrays are read by the same index r and must keep equal length. Without
            // glow the loop starts at index 2, dropping the two widest layers.
            int[]    strandC = {0x5A48E0, 0x6A5CFF, 0x8CB8FF, 0xCFE0FF, 0xFFFFFF};
            float[]  strandA = {0.10f, 0.20f, 0.42f, 0.80f, 1.00f};
            // the two strands along the axis, in segments that lengthen away from the core
            Vec3 rel = eye.subtract(PlanetNine.CENTER);
            // along is the eye's signed distance along the axis from the core, and off is the rest
            // of rel. The strands need offLen > 1, because wb is the normalized cross product of
            // the axis with rel.
            double along = rel.dot(u);
            Vec3 off = rel.subtract(u.scale(along));
            double offLen = off.length();
            if (offLen > 1.0) {
                Vec3 wb = u.cross(rel).normalize();
                // strand takes −1 and then +1, drawing the two strands on opposite sides of the
                // core.
                for (int strand = -1; strand <= 1; strand += 2) {
                    Vec3 prev = null;
                    double pf = 0.0;
                    for (int i = 0; i <= segs; i++) {
                        // Segment ends run from 28 units out to 6000 × u01 with an exponent of
                        // 2.3, so segments are short near the core. With 26 segments and u01 = 1,
                        // point 13 lies at 28 + 5972 × 0.5^2.3 ≈ 1241.
                        double fr = 28.0 + (6000.0 * u01 - 28.0)
                                * Math.pow((double) i / segs, 2.3);
                        Vec3 point = PlanetNine.CENTER.add(u.scale(strand * fr));
                        // The first point only seeds prev and pf; each later point closes a
                        // segment that starts at the previous end.
                        if (prev != null) {
                            double gap = Num.segment(prev, point, eye);
                            // locale comes from AnomalySky.near on the gap with 16 and 110, and it
                            // scales both ends' alpha together with fade and power.
                            float locale = AnomalySky.near(gap, 16.0, 110.0);
                            float veil0 = fade(pf, since) * power * locale;
                            float veil1 = fade(fr, since) * power * locale;
                            // Each end's half-width is the jet's core radius at that distance,
                            // floored by blob so far strands stay visible.
                            double wobble0 = Math.max(HoleJet.core(pf), blob);
                            double wobble1 = Math.max(HoleJet.core(fr), blob);
                            for (int r = Quality.glow() ? 0 : 2; r < strandR.length; r++) {
                                double wide = Math.max(wobble0, wobble1) * strandR[r];
                                // on the eye's own side, layers the eye is inside of fade out
                                float ride = strand * along > 0.0
                                        ? (float) Mth.clamp((offLen - wide * 1.2) / (wide * 1.5), 0.0, 1.0)
                                        : 1.0f;
                                // ride applies only to the strand on the eye's side of the core
                                // (strand × along > 0). There a layer is hidden while offLen ≤ 1.2
                                // × wide and is at full strength from 2.7 × wide on; with wide =
                                // 300 those limits are 360 and 810 units.
                                if (ride <= 0.0f) {
                                    continue;
                                }
                                // Only the three widest layers wobble, with amplitudes 0.26, 0.20
                                // and 0.14. The phase shifts along the strand and with since, so
                                // the wobble travels.
                                double wig0 = r > 2 ? 1.0
                                        : 1.0 + (0.26 - 0.06 * r) * Math.sin(pf * 0.0042 - since * 0.12 +
                                                                             r * 1.7 + strand);
                                double wig1 = r > 2 ? 1.0
                                        : 1.0 + (0.26 - 0.06 * r) * Math.sin(fr * 0.0042 - since * 0.12 +
                                                                             r * 1.7 + strand);
                                // boost lets the three widest layers reach 2.4 times their alpha
                                // once beamSeen is 1, that is, 3000 units away or more.
                                float boost = (r > 2 ? 1.0f : 1.0f + 1.4f * beamSeen) * ride;
                                AnomalySky.soft(mesh, eye, prev, point,
                                        wb.scale(wobble0 * strandR[r] * wig0),
                                        wb.scale(wobble1 * strandR[r] * wig1),
                                        strandC[r], strandA[r] * veil0 * boost,
                                        strandA[r] * veil1 * boost);
                            }
                        }
                        // Carries this point and its distance forward as the next segment's start.
                        prev = point;
                        pf = fr;
                    }
                }
            }
            // blobs running out along both strands
            if (offLen > 1.0) {
                // Each strand gets three blobs on low quality, seven with glow and five otherwise.
                int rain = low ? 3 : Quality.glow() ? 7 : 5;
                double interval = 6000.0 * u01;
                for (int strand = -1; strand <= 1; strand += 2) {
                    for (int i = 0; i < rain; i++) {
                        // Blobs move out at 24 units per time unit and wrap within the strand
                        // length. The +1 strand is shifted by 0.74 of a spacing from the −1
                        // strand, so the two do not mirror each other. Blobs within 40 units of
                        // the core are skipped.
                        double rf = (since * 24.0 + (i + 0.37 * (strand + 1)) * interval / rain) % interval;
                        if (rf < 40.0) {
                            continue;
                        }
                        Vec3 rp = PlanetNine.CENTER.add(u.scale(strand * rf));
                        Vec3 rr = rp.subtract(eye);
                        double rd = rr.length();
                        // Brightness uses the same fade as the strands, times power and nearness;
                        // blobs at 0.02 or less are skipped before any drawing.
                        float rained = fade(rf, since) * power * AnomalySky.near(rd, 40.0, 160.0);
                        if (rained <= 0.02f) {
                            continue;
                        }
                        // The blob is drawn as a disk seen in its direction from the eye, with w
                        // the angle its width subtends at rd.
                        Vec3 point = rr.scale(1.0 / rd);
                        Vec3[] f = SkyMesh.basis(point);
                        double w = Math.atan2(Math.max(HoleJet.core(rf), blob) *
                                              (2.2 + 0.8 * PlanetNine.hash(i, 271)), rd);
                        mesh.annulus(point, f[0], f[1], 0.0, w * 0.45,
                                SkyMesh.argb(0xFFFFFF, rained), SkyMesh.argb(0xCFE0FF, 0.80f * rained), 16);
                        mesh.annulus(point, f[0], f[1], w * 0.45, w * 1.7,
                                SkyMesh.argb(0x8CB8FF, 0.55f * rained), SkyMesh.argb(0x6A5CFF, 0.0f), 16);
                        // a trail behind each blob
                        Vec3 tail = rp.subtract(u.scale(strand * Math.max(HoleJet.core(rf), blob) * 9.0));
                        // The tail trails back toward the core by nine core widths, tapering from
                        // 1.4 to 0.4 widths and fading to zero.
                        Vec3 rw = u.cross(rr).normalize();
                        AnomalySky.soft(mesh, eye, rp, tail, rw.scale(Math.max(HoleJet.core(rf), blob) * 1.4),
                                rw.scale(Math.max(HoleJet.core(rf), blob) * 0.4),
                                0xE8F0FF, 0.70f * rained, 0.0f);
                    }
                }
            }
            // a ring expanding in the equator plane just after the start
            if (since < 90.0) {
                // The equator ring expands from 60 units at 14 units per time unit and fades as (1
                // − since/90)^1.5. At since = 45 its radius is 690 units and its alpha is about
                // 0.35 × power.
                double bloom = 60.0 + since * 14.0;
                float ringGlow = (float) Math.pow(1.0 - since / 90.0, 1.5) * power;
                int points = low ? 32 : 72;
                // The walk starts at angle 0, where cos is 1 and sin is 0, so outer0 and inner0
                // match the first point the loop would compute.
                Vec3 outer0 = PlanetNine.CENTER.add(PlanetNine.U.scale(bloom));
                Vec3 inner0 = PlanetNine.CENTER.add(PlanetNine.U.scale(bloom * 0.86));
                for (int i = 1; i <= points; i++) {
                    double ang = Math.PI * 2.0 * i / points;
                    Vec3 outer1 = PlanetNine.CENTER.add(
                            PlanetNine.U.scale(Math.cos(ang)).add(PlanetNine.V.scale(Math.sin(ang))).scale(bloom));
                    Vec3 inner1 = PlanetNine.CENTER.add(
                            PlanetNine.U.scale(Math.cos(ang)).add(PlanetNine.V.scale(Math.sin(ang))).scale(bloom * 0.86));
                    // seat is the outward direction at the segment's midpoint and serves as the
                    // strip's width, which keeps the ring flat in its plane; near is measured from
                    // the segment's start point.
                    Vec3 seat = outer0.add(outer1).scale(0.5).subtract(PlanetNine.CENTER).normalize();
                    float near = AnomalySky.near(outer0.distanceTo(eye), 10.0, 60.0);
                    if (Quality.glow()) {
                        AnomalySky.soft(mesh, eye, inner0, inner1, seat.scale(bloom * 0.14),
                                seat.scale(bloom * 0.14), 0x6A5CFF, 0.28f * ringGlow * near, 0.28f * ringGlow * near);
                    }
                    // The strip thickens from 9 units by 0.3 per time unit.
                    AnomalySky.soft(mesh, eye, outer0, outer1, seat.scale(9.0 + since * 0.3),
                            seat.scale(9.0 + since * 0.3), 0xDCE8FF, ringGlow * near, ringGlow * near);
                    outer0 = outer1;
                    inner0 = inner1;
                }
            }
            // inside the jet: bands and streaks rushing past along the current
            boolean inRiver = HoleJet.zone(eye) > 0;
            // A HoleJet.zone value above 0 switches on the effects seen from inside the jet, which
            // are aimed along HoleJet.current at the eye.
            if (inRiver) {
                Vec3 rush = HoleJet.current(eye);
                Vec3[] f = SkyMesh.basis(rush);
                // depth is three times the core radius at the eye's distance along the axis, and
                // it is the side offset at which every band and streak is seen.
                double depth = HoleJet.core(along) * 3.0;
                int saws = low ? 6 : 12;
                double cycle = 80.0;
                // saw is one full period for the bands: 80 units of travel per band, so 960 with
                // 12 bands.
                double saw = cycle * saws;
                for (int i = 0; i < saws; i++) {
                    // Bands advance 17 units per time unit, spaced one cycle apart. ahead runs
                    // from 0.78 × saw down to −0.22 × saw, so each band starts ahead and ends
                    // behind, and its angle atan2(depth, ahead) grows past 90° as it passes.
                    double travel = (time * 17.0 + i * cycle) % saw;
                    double ahead = saw * 0.78 - travel;
                    double base = Math.atan2(depth, ahead);
                    // reach is the angle that 4 units subtend at the band's distance, floored at
                    // 0.3°.
                    double reach = Math.max(0.3 * DEGREE, 4.0 / Math.hypot(depth, ahead));
                    // streak fades in over the first 20% of the period and out over the last 10%,
                    // which hides the jump when travel wraps.
                    float streak = (float) (Mth.clamp(travel / (saw * 0.20), 0.0, 1.0)
                                            * Mth.clamp((saw - travel) / (saw * 0.10), 0.0, 1.0)) * 0.70f * power;
                    int lit = (i % 3 == 0) ? 0xFFFFFF : 0xA8C8FF;
                    mesh.annulus(rush, f[0], f[1], Math.max(0.0, base - reach), base,
                            SkyMesh.argb(0x6A5CFF, 0.0f), SkyMesh.argb(lit, streak), 48);
                    mesh.annulus(rush, f[0], f[1], base, base + reach * 0.6,
                            SkyMesh.argb(lit, streak), SkyMesh.argb(0x6A5CFF, 0.0f), 48);
                }
                // single streaks at their own speeds
                int flicks = low ? 10 : 26;
                // Each streak has its own hash-derived speed and start offset within the same saw
                // period. It spans reach units as a ray from atan2(bite, ahead) to atan2(bite,
                // ahead − reach).
                for (int i = 0; i < flicks; i++) {
                    double bite = depth * (0.55 + 0.6 * PlanetNine.hash(i, 251));
                    double cycle2 = 20.0 + 14.0 * PlanetNine.hash(i, 252);
                    double travel = (time * cycle2 + PlanetNine.hash(i, 253) * saw) % saw;
                    double ahead = saw * 0.78 - travel;
                    double reach = 50.0 + 110.0 * PlanetNine.hash(i, 254);
                    float streak = (float) (Mth.clamp(travel / (saw * 0.20), 0.0, 1.0)
                                            * Mth.clamp((saw - travel) / (saw * 0.10), 0.0, 1.0)) * 0.75f * power;
                    mesh.ray(rush, f[0], f[1], PlanetNine.hash(i, 255) * Math.PI * 2.0,
                            Math.atan2(bite, ahead), Math.atan2(bite, ahead - reach),
                            0.12 * DEGREE, 0.3 * DEGREE,
                            SkyMesh.argb(0xDCE8FF, 0.0f), SkyMesh.argb(0xDCE8FF, streak));
                }
                // glow straight along the current
                mesh.annulus(rush, f[0], f[1], 0.0, 4.0 * DEGREE,
                        SkyMesh.argb(0xFFFFFF, 0.90f * power), SkyMesh.argb(0xCFE0FF, 0.60f * power), 32);
                mesh.annulus(rush, f[0], f[1], 4.0 * DEGREE, 22.0 * DEGREE,
                        SkyMesh.argb(0xA8C8FF, 0.45f * power), SkyMesh.argb(0x6A5CFF, 0.0f), 32);
            }
        }
        // This single end matches the begin opened after the power check and covers every branch
        // above.
        AnomalySky.end(mesh);
    }

    // a strand's brightness at a distance along it, with a flicker
    private static float fade(double fr, double age) {
        // f is the distance as a fraction of the full 6000-unit length. Brightness falls as 1 − f²
        // and reaches 0 at 6000; a travelling flicker keeps it between 0.56 and 1.0 of that. At fr
        // = 3000 the base value is 0.75.
        double f = fr / 6000.0;
        double flicker = 0.78 + 0.22 * Math.sin(fr * 0.012 - age * 0.45);
        return (float) (Math.max(0.0, 1.0 - f * f) * flicker);
    }

    // how far off a lens's axis the eye may be for its arcs to show
    private static final double KNOWS_MAX = 18.0 * DEGREE;

    /**
     * Arcs around the pivot for each lens the eye is lined up with, a burst while a lens flashes, and the lens's
     * image once it has been seen and aligned.
     */
    static void lens(SkyMesh mesh, Vec3 eye, Vec3 pivot, Vec3[] f, double curve, double toward, double time) {
        // Drawn only when toward lies between 182 and 1050 and PLANET_NINE is known. point is the
        // time since the last lens flash stamp.
        if (toward < 182.0 || toward > 1050.0
                || !AnomalyClient.knows(Anomaly.PLANET_NINE)) {
            return;
        }
        double point = time - HoleClient.lensAt();
        boolean open = false;
        // The batch opens lazily on the first lens drawn, so nothing is begun when no lens
        // qualifies, and it is closed only if it was opened.
        for (int i = 0; i < HoleLens.ALL.size(); i++) {
            HoleLens.Focus lens = HoleLens.ALL.get(i);
            // Only the lens whose index matches lensFlash flashes, for 140 time units from lensAt.
            // A flashing lens is drawn even when the eye is far off its axis.
            boolean flashing = HoleClient.lensFlash() == i && point >= 0.0 && point < 140.0;
            double off = lens.offset(eye);
            if (off > KNOWS_MAX && !flashing) {
                continue;
            }
            if (!open) {
                AnomalySky.begin(mesh, true);
                open = true;
            }
            // know is 1 on the axis and 0 at 18°. lit is at least the flash strength, otherwise
            // 0.3 + 0.7 × know², halved for a lens already seen; at 9° that is 0.475, or about
            // 0.24 once seen.
            float know = (float) Mth.clamp(1.0 - off / KNOWS_MAX, 0.0, 1.0);
            float arm = flashing ? (float) (1.0 - point / 140.0) : 0.0f;
            float lit = Math.max(arm, (0.30f + 0.70f * know * know) * (HoleClient.lensSeen(lens) ? 0.5f : 1.0f));
            // arcs on both sides of the pivot, centered toward the lens
            Vec3 around = lens.toward().subtract(pivot.scale(lens.toward().dot(pivot)));
            // around removes the part of the lens direction that lies along the pivot, leaving
            // where the lens sits around it. If the two are nearly parallel, the angle falls back
            // to 0.
            double ang = around.lengthSqr() < 1.0e-9 ? 0.0
                    : Math.atan2(around.dot(f[1]), around.dot(f[0]));
            double dish = curve * 1.8;
            // The arcs' half-span grows with know² from 0.28 rad to its widest value, which a
            // flash uses outright. A second, smaller and fainter arc sits opposite at ang + π.
            double arc = flashing ? 1.6207963267948966 : Mth.lerp(know * know, 0.28, 1.6207963267948966);
            arc(mesh, pivot, f, dish, ang - arc, ang + arc, curve * 0.09, lens.color(), lit);
            arc(mesh, pivot, f, dish * 0.93, ang + Math.PI - arc, ang + Math.PI + arc,
                    curve * 0.06, lens.color(), lit * 0.75f);
            // the lens's image, once seen and aligned
            if (!flashing && HoleClient.lensSeen(lens) && off < HoleLens.ALIGN) {
                // The image needs the lens to be seen, the eye to be within HoleLens.ALIGN of its
                // axis and no flash. It is drawn at 0.75 alpha without the sun core.
                image(mesh, i, pivot, f, dish * 2.7, 0.75f, time, false);
            }
            // rays and a halo while the lens flashes
            if (arm > 0.0f) {
                int beams = Quality.low() ? 8 : 14;
                // Flash rays are evenly spaced and start just outside the arc radius. Their alpha
                // and the halo's follow arm, which falls from 1 to 0 over the flash.
                for (int r = 0; r < beams; r++) {
                    mesh.ray(pivot, f[0], f[1], r * Math.PI * 2.0 / beams + 0.2,
                            dish * 1.06, dish * (1.9 + 1.6 * PlanetNine.hash(r, 221)),
                            dish * 0.035, 0.0,
                            SkyMesh.argb(lens.color(), 0.7f * arm), SkyMesh.argb(lens.color(), 0.0f));
                }
                mesh.annulus(pivot, f[0], f[1], dish * 1.05, dish * 2.4,
                        SkyMesh.argb(lens.color(), 0.4f * arm), SkyMesh.argb(lens.color(), 0.0f), 48);
            }
        }
        if (open) {
            AnomalySky.end(mesh);
        }
    }

    /**
     * The image a lens shows: the sun, Sgr A*, Cygnus, or otherwise the Ark. {@code full} also fills in the sun's
     * core.
     */
    private static void image(SkyMesh mesh, int lens, Vec3 pivot, Vec3[] f, double size, float a,
                              double time, boolean full) {
        // Chooses the picture by the lens's id; any id other than the three listed draws the Ark.
        switch (HoleLens.ALL.get(lens).id()) {
            case "sun" -> {
                // Only scope passes full = true. Without it the inner disk is skipped and the next
                // ring starts transparent, leaving a hollow centre.
                if (full) {
                    mesh.annulus(pivot, f[0], f[1], 0.0, size * 0.30,
                            SkyMesh.argb(0xFFFFF0, a), SkyMesh.argb(0xFFF4D0, 0.95f * a), 48);
                }
                mesh.annulus(pivot, f[0], f[1], size * 0.30, size * 0.52,
                        SkyMesh.argb(0xFFF4D0, full ? 0.95f * a : 0.0f), SkyMesh.argb(0xFFE08A, 0.85f * a), 48);
                mesh.annulus(pivot, f[0], f[1], size * 0.52, size * 0.62,
                        SkyMesh.argb(0xFFE08A, 0.85f * a), SkyMesh.argb(0xFF9A40, 0.30f * a), 48);
                mesh.annulus(pivot, f[0], f[1], size * 0.62, size * 1.05,
                        SkyMesh.argb(0xFF9A40, 0.30f * a), SkyMesh.argb(0xFF7020, 0.0f), 48);
                // Twenty rays sit every π/10 around the full circle, each jittering by up to 0.04
                // rad with time.
                for (int i = 0; i < 20; i++) {
                    double ang = i * Math.PI / 10.0 + 0.04 * Math.sin(time * 0.05 + i * 1.9);
                    mesh.ray(pivot, f[0], f[1], ang, size * 0.60,
                            size * (0.85 + 0.45 * PlanetNine.hash(i, 241)), size * 0.035, 0.0,
                            SkyMesh.argb(0xFFE8B0, 0.55f * a), SkyMesh.argb(0xFFE8B0, 0.0f));
                }
                arc(mesh, pivot, f, size * 0.70, 0.5, 1.1, size * 0.020, 0xFF7A3C, a);
                arc(mesh, pivot, f, size * 0.74, 3.4, 4.2, size * 0.020, 0xFF7A3C, a);
            }
            case "sgr_a" -> {
                // a bright ring around a dark center, with three short arcs
                mesh.annulus(pivot, f[0], f[1], size * 0.30, size * 0.44,
                        SkyMesh.argb(0xFF7A20, 0.0f), SkyMesh.argb(0xFF9A40, 0.70f * a), 48);
                mesh.annulus(pivot, f[0], f[1], size * 0.44, size * 0.62,
                        SkyMesh.argb(0xFF9A40, 0.70f * a), SkyMesh.argb(0xC04A10, 0.0f), 48);
                mesh.annulus(pivot, f[0], f[1], size * 0.62, size * 1.0,
                        SkyMesh.argb(0xC04A10, 0.18f * a), SkyMesh.argb(0xC04A10, 0.0f), 48);
                // Three arcs of 0.65 rad each start at 3.5, 4.35 and 5.2 rad.
                for (int i = 0; i < 3; i++) {
                    arc(mesh, pivot, f, size * 0.45, 3.5 + i * 0.85, 4.15 + i * 0.85, size * 0.055, 0xFFD890, a);
                }
            }
            case "cygnus" -> {
                // a bright point off center
                Vec3 origin = SkyMesh.aside(pivot, f[0], f[1], size * 0.62, 2.7).normalize();
                // The bright point sits at 0.62 of size from the pivot at an angle of 2.7 rad, and
                // it gets its own basis for its disk and rays.
                Vec3[] of = SkyMesh.basis(origin);
                mesh.annulus(origin, of[0], of[1], 0.0, size * 0.20,
                        SkyMesh.argb(0xFFFFFF, a), SkyMesh.argb(0xBFD8FF, 0.9f * a), 32);
                mesh.annulus(origin, of[0], of[1], size * 0.20, size * 0.50,
                        SkyMesh.argb(0x8CC8FF, 0.5f * a), SkyMesh.argb(0x4070FF, 0.0f), 32);
                for (int i = 0; i < 4; i++) {
                    mesh.ray(origin, of[0], of[1], i * Math.PI / 2.0 + 0.4, size * 0.18,
                            size * 0.70, size * 0.025, 0.0,
                            SkyMesh.argb(0xE8F4FF, 0.7f * a), SkyMesh.argb(0xE8F4FF, 0.0f));
                }
                // a curving stream from that point toward the center, thinning and changing color
                Vec3 seat = origin;
                // seat begins at the point itself. Each of the twelve steps moves inward from 0.62
                // to 0.16 of size while the angle bends from 2.7 to 0.1 rad and the width thins
                // from 0.05 to 0.015 of size; each quad joins the previous end to the new one.
                for (int i = 1; i <= 12; i++) {
                    double s = i / 12.0;
                    Vec3 aim = SkyMesh.aside(pivot, f[0], f[1], size * Mth.lerp(s, 0.62, 0.16),
                            2.7 - 2.6 * s * s).normalize();
                    Vec3 dir = pivot.cross(aim.subtract(seat)).normalize()
                            .scale(size * Mth.lerp(s, 0.05, 0.015));
                    int ink = AnomalySky.mix(0x8CC8FF, 0xFFB060, (float) s);
                    AnomalySky.quad(mesh, seat, aim, dir,
                            SkyMesh.argb(ink, 0.8f * a), SkyMesh.argb(ink, 0.8f * a));
                    seat = aim;
                }
                // a small ring at the center
                mesh.annulus(pivot, f[0], f[1], size * 0.10, size * 0.20,
                        SkyMesh.argb(0xFFE0A0, 0.9f * a), SkyMesh.argb(0xFF8A30, 0.0f), 32);
            }
            default -> {
                // the Ark, with arcs around it
                hull(mesh, pivot, f, size * 0.62, a);
                // Three pairs of arcs on opposite sides sit at 0.78, 0.88 and 0.98 of size, with
                // alpha 0.6, 0.45 and 0.3 times a.
                for (int i = 0; i < 3; i++) {
                    arc(mesh, pivot, f, size * (0.78 + 0.10 * i), 0.4 + i * 0.5, 2.2 + i * 0.5,
                            size * 0.012, 0x5CE0E8, a * (0.6f - 0.15f * i));
                    arc(mesh, pivot, f, size * (0.78 + 0.10 * i), 3.6 + i * 0.5, 5.3 + i * 0.5,
                            size * 0.012, 0x5CE0E8, a * (0.6f - 0.15f * i));
                }
            }
        }
    }

    /**
     * While a lens is open: a dark disk around the pivot, a lit rim with tick marks, and the lens's image inside.
     */
    static void scope(SkyMesh mesh, Vec3 pivot, Vec3[] f, double da, double time) {
        // lensOpen gives how far the scope is open at time. Nothing is drawn unless that is above
        // 0 and a lens index is flashing (lensFlash ≥ 0).
        float mag = HoleClient.lensOpen(time);
        int flash = HoleClient.lensFlash();
        if (mag <= 0.0f || flash < 0) {
            return;
        }
        // glass is the flashing lens's colour, used for the rim, the glow and the ticks.
        int glass = HoleLens.ALL.get(flash).color();
        // dish matches the lens arc radius, so at mag 0 the disk edge sits on the arcs, and at
        // full open the edge is at least 18°. With da = 2°, dish is 3.6° and the edge is 10.8° at
        // mag 0.5.
        double dish = da * 1.8;
        // the disk widens as the lens opens
        double edge = Mth.lerp(mag, dish, Math.max(dish * 1.6, 18.0 * DEGREE));
        // the dark disk
        AnomalySky.begin(mesh, false);
        // The dark disk is its own non-lit batch, closed before the rim's lit batch opens.
        mesh.annulus(pivot, f[0], f[1], 0.0, edge * 0.92, SkyMesh.argb(0x02030A, 0.92f * mag),
                SkyMesh.argb(0x02030A, 0.92f * mag), 56);
        mesh.annulus(pivot, f[0], f[1], edge * 0.92, edge, SkyMesh.argb(0x02030A, 0.92f * mag),
                SkyMesh.argb(0x02030A, 0.0f), 56);
        AnomalySky.end(mesh);
        // the lit rim
        AnomalySky.begin(mesh, true);
        // The rim peaks at full brightness at edge. Inward it fades to the lens colour at zero
        // alpha; outward it fades to the lens colour at half alpha.
        mesh.annulus(pivot, f[0], f[1], edge * 0.955, edge, SkyMesh.argb(glass, 0.0f),
                SkyMesh.argb(0xFFFFFF, 0.95f * mag), 72);
        mesh.annulus(pivot, f[0], f[1], edge, edge * 1.045, SkyMesh.argb(0xFFFFFF, 0.95f * mag),
                SkyMesh.argb(glass, 0.5f * mag), 72);
        if (Quality.glow()) {
            mesh.annulus(pivot, f[0], f[1], edge * 1.045, edge * 1.4,
                    SkyMesh.argb(glass, 0.35f * mag), SkyMesh.argb(glass, 0.0f), 72);
        }
        // tick marks around the rim, longer every sixth
        for (int i = 0; i < 24; i++) {
            // 24 ticks sit at 15° steps; indices 0, 6, 12 and 18 (0°, 90°, 180° and 270°) reach
            // 1.19 × edge instead of 1.12.
            mesh.ray(pivot, f[0], f[1], i * Math.PI / 12.0, edge * 1.07, edge * (i % 6 == 0 ? 1.19 : 1.12),
                    edge * 0.006, edge * 0.006, SkyMesh.argb(glass, 0.80f * mag), SkyMesh.argb(glass, 0.80f * mag));
        }
        // The image fills 84% of the disk at the opening alpha, with the sun core on.
        image(mesh, flash, pivot, f, edge * 0.84, mag, time, true);
        AnomalySky.end(mesh);
    }

    /**
     * Writes quads straight into the mesh: four vertices per segment, then an increment of
     * mesh.quads, so the count stays in step with the vertices.
     */
    private static void arc(SkyMesh mesh, Vec3 pivot, Vec3[] f, double rad, double a0, double a1,
                            double thick, int col, float a) {
        // Uses at least six segments, otherwise one per 0.10 rad. A half-span of 1.62 rad on each
        // side covers about 3.24 rad and gives 33 segments.
        int segs = Math.max(6, (int) Math.ceil((a1 - a0) / 0.10));
        // three passes: wide glow (only with glow on), body, thin white core
        for (int pass = 0; pass < 3; pass++) {
            // The half-width per pass is 3, 1 and 0.4 times thick, with alpha 0.25, 0.85 and 0.95
            // of a; only the last pass is white.
            double half = pass == 0 ? thick * 3.0 : pass == 1 ? thick : thick * 0.4;
            int tone = pass == 2 ? 0xFFFFFF : col;
            float aa = a * (pass == 0 ? 0.25f : pass == 1 ? 0.85f : 0.95f);
            if (pass == 0 && !Quality.glow()) {
                continue;
            }
            for (int i = 0; i < segs; i++) {
                double t0 = i / (double) segs;
                double t1 = (i + 1) / (double) segs;
                double ang0 = Mth.lerp(t0, a0, a1);
                double ang1 = Mth.lerp(t1, a0, a1);
                // Alpha follows sqrt(sin(π·t)), which is zero at both ends and full at the middle,
                // so arcs taper without hard ends; at t = 0.25 it is about 0.84.
                int ca = SkyMesh.argb(tone, aa * (float) Math.sqrt(Math.sin(Math.PI * t0)));
                int cb = SkyMesh.argb(tone, aa * (float) Math.sqrt(Math.sin(Math.PI * t1)));
                Vec3 p00 = SkyMesh.aside(pivot, f[0], f[1], rad - half, ang0);
                Vec3 p01 = SkyMesh.aside(pivot, f[0], f[1], rad + half, ang0);
                Vec3 p11 = SkyMesh.aside(pivot, f[0], f[1], rad + half, ang1);
                Vec3 p10 = SkyMesh.aside(pivot, f[0], f[1], rad - half, ang1);
                mesh.vertex(p00.x, p00.y, p00.z, ca);
                mesh.vertex(p01.x, p01.y, p01.z, ca);
                mesh.vertex(p11.x, p11.y, p11.z, cb);
                mesh.vertex(p10.x, p10.y, p10.z, cb);
                mesh.quads++;
            }
        }
    }

    /**
     * The ghost: a faint path swept over the hole and a ship drawn at each mark along it.
     */
    static void ghost(SkyMesh mesh, Vec3 eye, double time) {
        // fading is the ghost's overall strength; at 0 or below the ghost is skipped.
        float fading = HoleClient.ghost();
        if (fading <= 0.0f) {
            return;
        }
        // the path lies in the plane of the eye's direction from the core and the ghost's heading
        Vec3 away = eye.subtract(PlanetNine.CENTER);
        double range = away.length();
        Vec3 flatward = away.scale(1.0 / range);
        Vec3 flat = HoleClient.ghostAlong();
        // sweep is the ghost's heading with its part along flatward removed. If almost nothing is
        // left, the heading lies along the line through the core and the eye, and the call returns
        // before opening a batch.
        Vec3 sweep = flat.subtract(flatward.scale(flat.dot(flatward)));
        if (sweep.lengthSqr() < 1.0e-4) {
            return;
        }
        Vec3 t = sweep.normalize();
        // b is normal to the path's plane, since flatward and t both lie in it, and it is also the
        // rotation axis for the ships.
        Vec3 b = flatward.cross(t).normalize();
        // marks along the path in degrees; fewer on low quality
        double[] lats = {16.0, 34.0, 54.0, 76.0, 100.0};
        // Low quality keeps only the first three marks, and the path ends at the last mark kept:
        // 54° or 100°.
        int reached = Quality.low() ? 3 : lats.length;
        AnomalySky.begin(mesh, true);
        double still = Math.toRadians(lats[reached - 1]);
        Vec3 prev = null;
        // Eighteen segments sweep from 7° to that last mark on a circle of radius range around the
        // core, starting just off the eye's own position. Alpha drops from 0.2 × fading to 0.08 ×
        // fading along the path.
        for (int i = 0; i <= 18; i++) {
            double u = Mth.lerp(i / 18.0, Math.toRadians(7.0), still);
            Vec3 p = PlanetNine.CENTER.add(flatward.scale(Math.cos(u) * range))
                    .add(t.scale(Math.sin(u) * range));
            if (prev != null) {
                float lane = 0.2f * fading * (float) (1.0 - 0.6 * i / 18.0);
                AnomalySky.ribbon(mesh, eye, prev, p, b.scale(0.10), SkyMesh.argb(0xB8A0FF, lane),
                        SkyMesh.argb(0xB8A0FF, lane));
            }
            prev = p;
        }
        // Ships are drawn from the farthest mark back to the first. The burst indices 6, 18, 30,
        // 42 and 54 are passed to the ghostNose, ghostUp and ghostThrust lookups.
        for (int i = reached - 1; i >= 0; i--) {
            double lat = Math.toRadians(lats[i]);
            Vec3 pos = PlanetNine.CENTER.add(flatward.scale(Math.cos(lat) * range))
                    .add(t.scale(Math.sin(lat) * range));
            int burst = 6 + 12 * i;
            // The nose and the up reference are turned about b by the mark's angle, so each ship's
            // pose follows its place on the arc. The cross product makes up perpendicular to nose,
            // and a near-zero result skips the ship.
            Vec3 nose = turn(HoleClient.ghostNose(burst), b, lat);
            Vec3 up = turn(HoleClient.ghostUp(burst), b, lat).cross(nose);
            if (up.lengthSqr() < 1.0e-6) {
                continue;
            }
            up = up.normalize();
            Vec3 wing = nose.cross(up).normalize();
            // Alpha falls from 0.95 for the first ship by 0.16 per ship and flickers between 0.7
            // and 1.0 of that; only the first ship gets the extra details.
            stern(mesh, eye, pos, up, wing, nose,
                    fading * (0.95f - 0.16f * i)
                            * (float) (0.85 + 0.15 * Math.sin(time * 0.21 + i * 1.7)),
                    HoleClient.ghostThrust(burst), i == 0);
        }
        AnomalySky.end(mesh);
    }

    // rotates v about the unit axis t by the angle a
    private static Vec3 turn(Vec3 v, Vec3 t, double a) {
        // Rodrigues' rotation: v cos a + (t × v) sin a + t (t·v)(1 − cos a). t must be of unit
        // length for the result to keep v's length.
        double c = Math.cos(a);
        double s = Math.sin(a);
        return v.scale(c).add(t.cross(v).scale(s)).add(t.scale(t.dot(v) * (1.0 - c)));
    }

    // a small ship drawn from ribbons; the first one gets extra details
    private static void stern(SkyMesh mesh, Vec3 eye, Vec3 origin, Vec3 f0, Vec3 f1, Vec3 front,
                              float a, float thrust, boolean embodied) {
        // The ship spans ±3.2 along f0 and points along front; widths are given along f0 or f1 in
        // world units.
        int iron = SkyMesh.argb(0xE0D4FF, a);
        int packs = SkyMesh.argb(0x8A6CFF, 0.45f * a);
        // the wings
        Vec3 lifeW = origin.subtract(f0.scale(3.2));
        Vec3 liveE = origin.add(f0.scale(3.2));
        // A wide tinted strip behind the wing line is drawn only with glow on.
        if (Quality.glow()) {
            AnomalySky.ribbon(mesh, eye, lifeW, liveE, f1.scale(0.55), packs, packs);
        }
        AnomalySky.ribbon(mesh, eye, lifeW, liveE, f1.scale(0.14), iron, iron);
        // the body, reaching forward
        Vec3 nose = origin.add(front.scale(4.2));
        AnomalySky.ribbon(mesh, eye, origin, nose, f1.scale(0.42),
                SkyMesh.argb(0xB8A0FF, 0.55f * a), SkyMesh.argb(0xB8A0FF, 0.15f * a));
        AnomalySky.ribbon(mesh, eye, origin, nose, f0.scale(0.42),
                SkyMesh.argb(0xB8A0FF, 0.40f * a), SkyMesh.argb(0xB8A0FF, 0.10f * a));
        AnomalySky.ribbon(mesh, eye, origin.subtract(f0.scale(0.9)), origin.add(f0.scale(0.9)),
                f1.scale(0.5), SkyMesh.argb(0x8A6CFF, 0.30f * a), SkyMesh.argb(0x8A6CFF, 0.30f * a));
        // an outline around the middle, and a fin
        double[][] faces = {{1.15, 0.0}, {0.0, 0.8}, {-1.15, 0.0}, {0.0, -0.6}};
        // Four points joined with wrap-around form a closed outline around the middle, and each
        // edge is widened by front crossed with the edge.
        for (int i = 0; i < faces.length; i++) {
            Vec3 a0 = origin.add(f0.scale(faces[i][0])).add(f1.scale(faces[i][1]));
            Vec3 a1 = origin.add(f0.scale(faces[(i + 1) % faces.length][0]))
                    .add(f1.scale(faces[(i + 1) % faces.length][1]));
            AnomalySky.ribbon(mesh, eye, a0, a1, front.cross(a1.subtract(a0)).normalize()
                    .scale(0.13), iron, iron);
        }
        AnomalySky.ribbon(mesh, eye, origin.add(f1.scale(0.8)), origin.add(f1.scale(2.0)),
                f0.scale(0.11), iron, SkyMesh.argb(0xE0D4FF, 0.3f * a));
        // extras on the first ship: a lit bar and wingtip marks
        if (embodied) {
            AnomalySky.ribbon(mesh, eye, origin.add(f1.scale(0.25)).subtract(f0.scale(0.4)),
                    origin.add(f1.scale(0.25)).add(f0.scale(0.4)),
                    f1.scale(0.16), SkyMesh.argb(0x8CE8FF, 0.8f * a), SkyMesh.argb(0x8CE8FF, 0.8f * a));
            // Marks sit at both wing ends, ±3.2 along f0.
            for (int i = -1; i <= 1; i += 2) {
                Vec3 dome = origin.add(f0.scale(3.2 * i));
                AnomalySky.ribbon(mesh, eye, dome.subtract(f1.scale(0.45)), dome.add(f1.scale(0.45)),
                        f0.scale(0.10), iron, iron);
            }
        }
        // two engine flames, longer with more thrust
        double flame = 1.4 + 3.6 * thrust;
        // Flame length is 1.4 with no thrust and 5.0 at thrust 1, drawn backward from two points
        // 0.85 on either side along f0.
        for (int i = -1; i <= 1; i += 2) {
            Vec3 bun = origin.add(f0.scale(0.85 * i)).subtract(f1.scale(0.05));
            AnomalySky.ribbon(mesh, eye, bun, bun.subtract(front.scale(flame)), f1.scale(0.30),
                    SkyMesh.argb(0xFFC070, (0.6f + 0.4f * thrust) * a), SkyMesh.argb(0xFF7A30, 0.0f));
        }
    }

    /**
     * The surf gates as rings: the next one pulses and is brightest, passed ones are dim.
     */
    static void gates(SkyMesh mesh, Vec3 eye, double time) {
        // Drawn only between 10 and 620 units from the core and once PLANET_NINE is known. near
        // fades the rings in over the outer 90 units, from 0 at 620 to 1 at 530.
        double range = eye.distanceTo(PlanetNine.CENTER);
        if (range > 620.0 || range < 10.0
                || !AnomalyClient.knows(Anomaly.PLANET_NINE)) {
            return;
        }
        float near = (float) Mth.clamp((620.0 - range) / 90.0, 0.0, 1.0);
        // surfNext is the index of the gate to pass next. Gates below it count as passed, and
        // while it is 0 none are.
        int next = HoleClient.surfNext();
        int points = Quality.low() ? 14 : 24;
        double rad = 15.0;
        AnomalySky.begin(mesh, true);
        for (int i = 0; i < 10; i++) {
            Vec3 c = HoleSurf.gate(i);
            Vec3 n = HoleSurf.heading(i);
            boolean waiting = i == next;
            boolean swum = next > 0 && i < next;
            // The next gate pulses between 0.5 and 1.0. Passed gates sit at 0.22 and later ones at
            // 0.42, or at 0.20 before any gate is passed.
            float lit = waiting ? (float) (0.75 + 0.25 * Math.sin(time * 0.35)) : 1.0f;
            int ring = swum ? 0x6CF0A0 : waiting ? 0xE8FCFF : 0x5CC8F0;
            float a = (swum ? 0.22f : waiting ? 0.95f * lit : (next == 0 ? 0.20f : 0.42f)) * near;
            // dIn and dUp are both perpendicular to the heading, so each ring lies in the plane
            // the heading crosses.
            Vec3 dIn = n.cross(PlanetNine.AXIS).normalize();
            Vec3 dUp = n.cross(dIn).normalize();
            // The ring walk starts at angle 0 (dIn × rad), matching what the loop would compute,
            // and joins each segment to the next.
            Vec3 prev = c.add(dIn.scale(rad));
            for (int s = 1; s <= points; s++) {
                double u = Math.PI * 2.0 * s / points;
                Vec3 rim = c.add(dIn.scale(Math.cos(u) * rad)).add(dUp.scale(Math.sin(u) * rad));
                // out points from the centre through each segment's midpoint and widens the ribbon
                // within the ring's plane.
                Vec3 out = prev.add(rim).scale(0.5).subtract(c).normalize();
                // fade segments the eye is very close to
                float band = AnomalySky.near(prev.distanceTo(eye), 3.0, 16.0);
                if (waiting && Quality.glow()) {
                    AnomalySky.ribbon(mesh, eye, prev, rim, out.scale(1.8),
                            SkyMesh.argb(0x5CC8F0, 0.28f * a * band), SkyMesh.argb(0x5CC8F0, 0.28f * a * band));
                }
                // The next gate's line is 0.6 wide; the others are 0.38.
                AnomalySky.ribbon(mesh, eye, prev, rim, out.scale(waiting ? 0.6 : 0.38),
                        SkyMesh.argb(ring, a * band), SkyMesh.argb(ring, a * band));
                prev = rim;
            }
        }
        AnomalySky.end(mesh);
    }
}
