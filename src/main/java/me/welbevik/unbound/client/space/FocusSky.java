/*
 * Draws the Focus sky in two stages: a one-time nebula image and backdrop star field, and a
 * per-frame overlay of the hole's shadow and photon ring, a tilted ring of lenses and orbiting
 * s-stars. The overlay reads progress flags to choose which lenses are lit. It paints back to
 * front by splitting the ring and s-stars at the eye-to-hole distance: far parts first, then the
 * shadow, then near parts, then the veils. The ring plane basis and the s-star orbits are static
 * and built once from constants and a fixed seed. Each group of quads is recorded from a start
 * index and handed to the frame with s.part, flagged false for solid pieces and true for glows.
 */
package me.welbevik.unbound.client.space;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The sky of the Focus: a black hole with a photon ring, surrounded by a
 * ring of eighteen lenses and orbited by eight s-stars. Lenses light up
 * as their wings are completed, and all of them once the heart is done.
 */
final class FocusSky extends StellarLook {
    /**
     * The only instance; the constructor is private.
     */
    static final FocusSky LOOK = new FocusSky();

    /** Offset of the hole from the frame centre. */
    static final Vec3 HOLE = new Vec3(0.0, 900.0, -5200.0);
    /** Radius of the shadow, in world units. */
    static final double SHADOW = 1500.0;

    /**
     * With SHADOW at 1500 the lens centres sit 3600 world units from the hole.
     */
    private static final double RING = 2.4; // lens ring radius, in shadow radii
    private static final int LENSES = 18;
    /**
     * Lens radius is 0.34 × 1500 = 510 world units.
     */
    private static final double LENS = 0.34; // lens radius, in shadow radii
    /**
     * Indices into the open array and positions on the ring; lens 0 is at the top, and with 20°
     * per lens, lens 5 sits at 190° and lens 13 at 350°.
     */
    private static final int STAR_LENS = 0;
    private static final int DARK_LENS = 5;
    private static final int FIRE_LENS = 13;

    /** Plane of the lens ring: its normal tilted 52° up from the view axis. */
    private static final Vec3 RING_U, RING_V;
    static {
        Vec3 view = new Vec3(0, 0, 1);
        // A unit normal tilted 52° from +z toward +y, about (0, 0.788, 0.616).
        Vec3 normal = new Vec3(0, Math.sin(Math.toRadians(52)), Math.cos(Math.toRadians(52)));
        // Starts from a direction 11° below +x and removes its component along the normal, so
        // RING_U lies in the ring plane.
        Vec3 u = new Vec3(Math.cos(Math.toRadians(-11)), Math.sin(Math.toRadians(-11)), 0);
        u = u.subtract(normal.scale(u.dot(normal))).normalize();
        RING_U = u;
        // normal × u completes an orthonormal pair with RING_U spanning the ring plane.
        RING_V = normal.cross(u).normalize();
        assert view.z > 0;
    }

    /** Pole of the galactic belt. */
    private static final Vec3 GALAXY = new Vec3(0.18, 0.97, 0.16).normalize();

    private static final int BRONZE = 0x8A6A36;
    /** Photon ring colours, from the inner edge outward. */
    private static final int[] HEAT = {0xFFF8EC, 0xFFE2A8, 0xFFB45A, 0xF07A2E, 0xB84818};

    /**
     * axis is in shadow radii, period in seconds of t, p points to periapsis and q completes the
     * orbit plane, phase is the starting fraction of an orbit, and power scales the drawn size.
     */
    private record SStar(double axis, double eccentricity, double period,
                         Vec3 p, Vec3 q, double phase, int tint, float power) {}

    /** Eight s-stars on fixed-seed orbits around the hole. */
    private static final SStar[] S_STARS;

    static {
        // The fixed seed gives the same orbits on every run; adding or reordering any draw from r
        // below changes every later star.
        Random r = new Random(0x5A9AL);
        double[][] specs = {
            // semi-major axis (× SHADOW), eccentricity, period, power
            {2.6, 0.88, 150, 1.00}, {3.4, 0.55, 230, 0.70}, {2.2, 0.74, 120, 0.60},
            {4.1, 0.40, 300, 0.80}, {1.8, 0.81, 95, 0.50}, {3.0, 0.62, 180, 0.55},
            {4.6, 0.30, 340, 0.65}, {2.9, 0.92, 200, 0.45}
        };
        int[] tints = {0xCCDDFF, 0xE8F0FF, 0xFFF0D8, 0xBCD0FF,
                       0xFFE0B8, 0xDCE8FF, 0xFFD8A8, 0xC8D8FF};
        S_STARS = new SStar[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // Three Gaussian components normalised give a direction spread evenly over the sphere,
            // used as the orbit normal.
            Vec3 normal = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
            // The helper axis switches to x when the normal is near ±y, so the cross product is
            // never close to zero.
            Vec3 inPlane = normal.cross(Math.abs(normal.y) > 0.9
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            double periapsis = r.nextDouble() * Math.PI * 2;
            // inPlane and normal × inPlane span the orbit plane, so this rotates inPlane by the
            // random periapsis angle within that plane.
            Vec3 p = inPlane.scale(Math.cos(periapsis)).add(normal.cross(inPlane).normalize().scale(Math.sin(periapsis)));
            Vec3 q = normal.cross(p).normalize();
            // The phase draw comes after the periapsis draw, so each star takes three Gaussians
            // and two uniforms from r in a fixed order.
            S_STARS[i] = new SStar(specs[i][0], specs[i][1], specs[i][2], p, q,
                r.nextDouble(), tints[i], (float) specs[i][3]);
        }
    }

    /** Nebula brightness to colour. */
    private static final double[][] RAMP = {
        {0.0, 0x030205}, {0.05, 0x08060C}, {0.14, 0x181218}, {0.26, 0x2E2424},
        {0.42, 0x584436}, {0.6, 0x8C6E50}, {0.8, 0xC0A07A}, {1.0, 0xE8D2AE}, {1.3, 0xFFF2DC}
    };

    private FocusSky() {}

    /**
     * World position of the hole, following the frame centre.
     */
    private static Vec3 hole(Frame s) { return s.center.add(HOLE); }

    /**
     * Fills a row-major w × h array (index py*w+px); rows run in parallel, and each writes only
     * its own slots.
     */
    @Override
    int[] nebula(int w, int h) {
        // A dust belt that widens toward the hole, a spiral swirl around
        // it, a darkened Einstein ring of dust and a warm glow at the centre.
        Vec3 fire = HOLE.normalize();
        // u and v span the plane perpendicular to the galactic pole, so the atan2 below gives each
        // direction's azimuth about that pole.
        Vec3 u = GALAXY.cross(fire).normalize();
        Vec3 v = GALAXY.cross(u).normalize();
        int[] out = new int[w * h];
        IntStream.range(0, h).parallel().forEach(py -> {
            for (int px = 0; px < w; px++) {
                // Samples the centre of each pixel, hence the +0.5.
                Vec3 d = StellarNebula.direction((px + 0.5) / w, (py + 0.5) / h);
                double dot = d.dot(GALAXY);
                // gaussian holds the angle in radians between d and the hole direction; the clamp
                // keeps acos defined when rounding pushes the dot past ±1.
                double gaussian = Math.acos(Mth.clamp(d.dot(fire), -1, 1));
                // Falloff with a 0.55 rad width: 1 at the hole, about 0.61 at 0.55 rad and about
                // 0.14 at 1.1 rad.
                double gw = Math.exp(-(gaussian * gaussian) / (2 * 0.55 * 0.55));
                // The belt grows wider near the hole.
                double spread = 0.12 + 0.22 * gw;
                // dot is the sine of the latitude above the belt, so the belt is a Gaussian band
                // whose width runs from 0.12 far away to 0.34 at the hole.
                double belt = Math.exp(-(dot * dot) / (2 * spread * spread));
                double noise = StellarNebula.fbm(d.x * 3.3 + 3, d.y * 3.3 + 5, d.z * 3.3 + 7, 5);
                // Large-scale noise squared gives clumps, fine noise adds texture, the belt is
                // boosted near the hole, and 0.014 keeps a faint floor everywhere.
                double value = belt * (0.18 + 0.55 * noise * noise
                    + 0.10 * StellarNebula.fbm(d.x * 11 + 13, d.y * 11 + 17, d.z * 11 + 19, 3))
                    * (0.55 + 0.9 * gw) + gw * 0.22 + 0.014;
                // Dark patches fade in where the noise rises from 0.52 to 0.74, dimming by up to
                // 60% and only within the belt.
                value *= 1.0 - 0.6 * StellarNebula.smooth(0.52, 0.74,
                    StellarNebula.fbm(d.x * 5.5 + 41, d.y * 5.5 + 43, d.z * 5.5 + 47, 4)) * belt;
                // RAMP carries a row at 1.3, so values pushed above 1 by the glow terms still map
                // to a colour.
                int palette = Rgb.ramp(RAMP, value);
                // Three logarithmic spiral arms around the hole.
                double angle = Math.atan2(d.dot(v), d.dot(u));
                // ring measures the angle in units of 0.42 rad, so the swirl is limited to within
                // 1.6 × 0.42 ≈ 0.67 rad of the hole.
                double ring = gaussian / 0.42;
                if (ring < 1.6) {
                    double swirl = 0;
                    // Arms are 2.1 rad apart, and the 2.6·ln(ring) shift winds them into log
                    // spirals; the 0.05 floor keeps log finite at the centre, and the ninth power
                    // narrows each arm.
                    for (int arm = 0; arm < 3; arm++)
                        swirl += Math.pow(Math.max(0,
                            Math.cos(angle - arm * 2.1 - 2.6 * Math.log(Math.max(0.05, ring)))), 9.0)
                            * (0.55 + 0.45 * Math.sin(arm * 1.7 + ring * 4));
                    // The funnel is zero inside ring 0.08, full from 0.22 to 0.9 and gone by 1.6,
                    // which keeps the swirl off the centre and the outer edge.
                    double funnel = StellarNebula.smooth(0.08, 0.22, ring)
                        * (1 - StellarNebula.smooth(0.9, 1.6, ring));
                    double grain = 0.6 + 0.8 * StellarNebula.fbm(d.x * 14 + 61, d.y * 14 + 67, d.z * 14 + 71, 3);
                    // Red is capped at 0.9 and orange at 0.5, so bright arms cannot saturate the
                    // nebula.
                    palette = StellarNebula.add(palette, StellarNebula.scale(0xE04848,
                        (float) Math.min(0.9, swirl * funnel * grain * 0.75)));
                    palette = StellarNebula.add(palette, StellarNebula.scale(0xFF9A70,
                        (float) Math.min(0.5, swirl * funnel * grain * 0.25)));
                }
                // An elliptical dust lane that darkens the sky, with a
                // faint lit edge on its inner side.
                double wr = ring * (1 + 0.32 * Math.cos(2 * (angle - 0.6)));
                // wr stretches ring by up to ±32% with azimuth, so the lane at wr = 1.95 is an
                // ellipse; at et = 2.5 the weight exp(−6.25) is negligible.
                double et = Math.abs(wr - 1.95) / 0.32;
                if (et < 2.5) {
                    double shred = Math.exp(-(et * et));
                    double wisps = 0.6 + 0.6 * StellarNebula.fbm(d.x * 8 + 91, d.y * 8 + 97, d.z * 8 + 101, 3);
                    palette = StellarNebula.scale(palette, (float)(1.0 - 0.5 * shred * wisps));
                    // The lit edge peaks at wr 1.68, inside the lane centre at 1.95, and shows
                    // only where wisps − 0.3 exceeds about 0.45.
                    palette = StellarNebula.add(palette, StellarNebula.scale(0x8A2A30,
                        (float)(Math.exp(-Math.pow((wr - 1.68) / 0.10, 2)) * StellarNebula.smooth(0.45, 0.75, wisps - 0.3)
                        * wisps * 0.20)));
                }
                // Warm centre glow of 0.3 at the hole, falling to 0.3·e⁻¹ at about 0.42 rad.
                palette = StellarNebula.add(palette, StellarNebula.scale(0x5A3A20,
                    (float)(Math.exp(-(gaussian * gaussian) / 0.18) * 0.3)));
                // Dithering by pixel position breaks up banding between the ramp steps.
                out[py * w + px] = StellarNebula.dither(palette, px, py);
            }
        });
        return out;
    }

    /**
     * Number of backdrop stars this look asks for.
     */
    @Override
    int backdropStars() { return 4200; }

    @Override
    void backdrop(SkyMesh mesh, Random r, int count) {
        // Index 0 is white and index 5 blue-white; indices 1 to 4 are the warm tints.
        int[] colours = {0xFFFFFF, 0xFFF4E4, 0xFFE8C8, 0xFFD8B0, 0xFFC890, 0xDCE8FF};
        Vec3 toHole = HOLE.normalize();
        int placed = 0;
        // Stops once count stars are placed or after count × 8 tries, so a low acceptance rate can
        // leave fewer than count.
        for (int tries = 0; placed < count && tries++ < count * 8; ) {
            Vector3f dir = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(), (float) r.nextGaussian()).normalize();
            double g = dir.x * GALAXY.x + dir.y * GALAXY.y + dir.z * GALAXY.z;
            double toward = dir.x * toHole.x + dir.y * toHole.y + dir.z * toHole.z;
            // 0.0968 = 2 × 0.22², a Gaussian of width 0.22 in the sine of belt latitude.
            double belt = Math.exp(-(g * g) / 0.0968);
            // Stars crowd the belt and the direction of the hole.
            double grip = Math.exp(-(1 - toward) / 0.12);
            // Acceptance chance is 0.15 + 0.5·belt + 0.6·grip, which can exceed 1 where belt and
            // hole overlap, so every try there is kept.
            if (r.nextDouble() > 0.15 + 0.5 * belt + 0.6 * grip) continue;
            float magnitude = r.nextFloat();
            // Cubing skews stars toward faint: half have brightness under 0.125.
            float brightness = magnitude * magnitude * magnitude;
            // Sizes range from 0.00045 to 0.00175.
            double size = (0.045 + brightness * 0.130) / 100.0;
            // Near the hole only the warm tints are picked; elsewhere all six are possible.
            int colour = grip > 0.3 ? colours[1 + r.nextInt(4)] : colours[r.nextInt(colours.length)];
            mesh.dot(dir.x, dir.y, dir.z, size, SkyMesh.argb(colour, 0.3f + 0.7f * brightness));
            ++placed;
        }
    }

    @Override
    void over(Frame s) {
        FocusFx.init();
        Progress progress = ModCommon.client().progress();
        final boolean boss = progress.has("focus/heart");
        final boolean[] open = new boolean[LENSES];
        // Clearing the heart opens every lens.
        if (boss) Arrays.fill(open, true);
        // |= keeps the lenses opened by the heart and adds the three wing lenses as their wings
        // complete.
        open[STAR_LENS] |= progress.has(Focus.wingKey("star"));
        open[DARK_LENS] |= progress.has(Focus.wingKey("dark"));
        open[FIRE_LENS] |= progress.has(Focus.wingKey("fire"));
        final double t = s.motion ? s.seconds : 0.0;
        Vec3 hole = hole(s);
        // far is the split point: anything farther from the eye than the hole centre is drawn in
        // the back pass.
        double far = hole.distanceTo(s.eye);
        // The far halves of the ring and the s-stars first, then the
        // shadow, then the near halves.
        ring(s, hole, far, open, boss, t, true);
        sStars(s, hole, far, t, true);
        shadow(s, hole, far, t, boss);
        ring(s, hole, far, open, boss, t, false);
        sStars(s, hole, far, t, false);
        // The wing veils go on top.
        veils(s, t);
    }

    // --- THE SHADOW --------------------------------------------------

    private static void shadow(Frame s, Vec3 hole, double far, double t, boolean boss) {
        SkyMesh mesh = s.mesh;
        Vec3 toward = hole.subtract(s.eye).normalize();
        Vec3[] axes = SkyMesh.basis(toward);
        // Angular radius of the shadow as seen from the eye.
        double shadowR = Math.atan(SHADOW / far);
        int segments = Quality.high() ? 96 : Quality.low() ? 48 : 72;
        int start = mesh.quads;
        // The shadow proper: pure black.
        mesh.annulus(toward, axes[0], axes[1], 0, shadowR, 0xFF000000, 0xFF000000, segments);
        // The black disc is passed as a solid part, and the ring, rim and sparks that follow form
        // one glow part.
        s.part(start, false);

        start = mesh.quads;
        // The photon ring in graded bands, brighter on the side facing
        // the light direction.
        Vec3 light = s.up.scale(-0.8).add(s.left.scale(0.6)).normalize();
        // Azimuth of the light in the shadow's own basis, used as the zero point for facing.
        double azimuth = Math.atan2(light.dot(axes[1]), light.dot(axes[0]));
        double spin = t * 0.16;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            // facing runs from 1 at the segment nearest the light to 0 opposite.
            double facing = 0.5 + 0.5 * Math.cos((a0 + a1) * 0.5 - azimuth);
            double flare = 0;
            // Three bright knots circling the ring.
            for (int k = 0; k < 3; k++) {
                // The three knots move at spin speeds ×1, ×1.3 and ×1.6 and start 2.2 rad apart.
                double knot = spin * (1 + 0.3 * k) + k * 2.2;
                // atan2 of sin and cos wraps the angle difference into (−π, π], so a knot near 0
                // still lights segments just below 2π.
                double offset = Math.atan2(Math.sin((a0 + a1) * 0.5 - knot),
                                           Math.cos((a0 + a1) * 0.5 - knot));
                // Each knot is about 0.16 rad wide (exp(−x²/0.05)) and its strength pulses between
                // 0.2 and 1.0.
                flare += Math.exp(-(offset * offset) / 0.05) * (0.6 + 0.4 * Math.sin(t * (1.3 + k)));
            }
            float glow = (float) Mth.clamp(0.55 + 0.45 * facing + 0.3 * flare, 0, 1);
            float bright = (float) Mth.clamp(0.25 + 0.75 * facing * facing + 0.5 * flare, 0, 1);
            // Four bands from 0.99 to 1.48 shadow radii shade outward through HEAT; from the
            // second band on, each band's outer colour matches the next band's inner colour, so no
            // seam shows, and the last fades to zero alpha.
            arc(mesh, toward, axes, shadowR * 0.99, shadowR * 1.012, a0, a1, SkyMesh.argb(HEAT[0], 0.95f * glow), SkyMesh.argb(HEAT[0], 0.95f * glow));
            arc(mesh, toward, axes, shadowR * 1.012, shadowR * 1.04, a0, a1, SkyMesh.argb(HEAT[0], 0.9f * glow), SkyMesh.argb(HEAT[1], 0.7f * bright));
            arc(mesh, toward, axes, shadowR * 1.04, shadowR * 1.2, a0, a1, SkyMesh.argb(HEAT[1], 0.7f * bright), SkyMesh.argb(HEAT[2], 0.4f * bright));
            arc(mesh, toward, axes, shadowR * 1.2, shadowR * 1.48, a0, a1, SkyMesh.argb(HEAT[2], 0.4f * bright), SkyMesh.argb(HEAT[3], 0));
            // A wide faint halo, only with glow enabled.
            if (Quality.glow()) arc(mesh, toward, axes, shadowR * 1.48, shadowR * 2.3, a0, a1, SkyMesh.argb(HEAT[4], 0.08f * bright), SkyMesh.argb(HEAT[4], 0));
        }

        // A faint warm rim just inside the shadow's edge.
        mesh.annulus(toward, axes[0], axes[1], shadowR * 0.8, shadowR * 0.985,
            SkyMesh.argb(0x7A3410, 0), SkyMesh.argb(0xC05A20, 0.35f), segments);

        // Sparks that fade in and out at pseudo-random spots on the shadow.
        int count = Quality.count(10);
        // Each spark cycles every 1/0.23 ≈ 4.35 s, offset by 0.61 of a cycle from the one before.
        for (int i = 0; i < count; i++) {
            double phase = (t * 0.23 + i * 0.61) % 1.0;
            // sin² makes the swell 0 at both ends of a cycle and 1 at the middle; the nearly
            // invisible ends are skipped.
            float swell = (float) (Math.sin(phase * Math.PI) * Math.sin(phase * Math.PI));
            if (swell < 0.05f) continue;
            // birth is the whole cycle number, so a spark keeps its spot for one cycle and moves
            // to a new one when the cycle ends.
            double birth = Math.floor(t * 0.23 + i * 0.61);
            // Each sin-fraction hash gives a value in [0, 1), placing sparks between 0.15 and 0.75
            // of the shadow radius at any azimuth.
            double angle = shadowR * (0.15 + 0.6 * frac(Math.sin(birth * 12.9898 + i * 78.233) * 43758.5453));
            double spin2 = 2 * Math.PI * frac(Math.sin(birth * 39.346 + i * 11.135) * 24634.6345);
            Vec3 spark = SkyMesh.aside(toward, axes[0], axes[1], angle, spin2);
            Vec3[] sparkAxes = SkyMesh.basis(spark);
            // Sparks turn warm once the heart is cleared and are blue-white before.
            mesh.dot(spark, sparkAxes[0], sparkAxes[1], shadowR * 0.012,
                SkyMesh.argb(boss ? 0xFFF0D0 : 0xB8C8FF, 0.55f * swell));
        }
        s.part(start, true);
    }

    /**
     * Fractional part in [0, 1), also for negatives: frac(−0.25) = 0.75.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /**
     * One quad of an annular sector in direction space, with inner corners in cInner and outer
     * corners in cOuter; mesh.quads is bumped here so part ranges stay in step.
     */
    private static void arc(SkyMesh mesh, Vec3 axis, Vec3[] axes, double r0, double r1,
                            double a0, double a1, int cInner, int cOuter) {
        Vec3 p0 = SkyMesh.aside(axis, axes[0], axes[1], r0, a0), p1 = SkyMesh.aside(axis, axes[0], axes[1], r1, a0);
        Vec3 p2 = SkyMesh.aside(axis, axes[0], axes[1], r1, a1), p3 = SkyMesh.aside(axis, axes[0], axes[1], r0, a1);
        mesh.vertex(p0.x, p0.y, p0.z, cInner); mesh.vertex(p1.x, p1.y, p1.z, cOuter);
        mesh.vertex(p2.x, p2.y, p2.z, cOuter); mesh.vertex(p3.x, p3.y, p3.z, cInner);
        ++mesh.quads;
    }

    // --- THE LENS RING -----------------------------------------------

    // The primitives below take world positions and project each corner
    // through the frame before emitting it.

    private static void quad(Frame s, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int ca, int cb, int cc, int cd) {
        // Each world corner is turned into a direction from the eye by s.toward, and the corners
        // are emitted in the given order.
        Vec3 A = s.toward(a), B = s.toward(b), C = s.toward(c), D = s.toward(d);
        SkyMesh mesh = s.mesh;
        mesh.vertex(A.x, A.y, A.z, ca); mesh.vertex(B.x, B.y, B.z, cb);
        mesh.vertex(C.x, C.y, C.z, cc); mesh.vertex(D.x, D.y, D.z, cd);
        ++mesh.quads;
    }

    /**
     * Ring of seg quads in the plane spanned by ex and ey around c; r0 = 0 gives a filled disc.
     */
    private static void disc(Frame s, Vec3 c, Vec3 ex, Vec3 ey,
                             double r0, double r1, int cInner, int cOuter, int seg) {
        for (int j = 0; j < seg; j++) {
            double a0 = Math.PI * 2 * j / seg, a1 = Math.PI * 2 * (j + 1) / seg;
            Vec3 u0 = ex.scale(Math.cos(a0)).add(ey.scale(Math.sin(a0)));
            Vec3 u1 = ex.scale(Math.cos(a1)).add(ey.scale(Math.sin(a1)));
            quad(s, c.add(u0.scale(r0)), c.add(u0.scale(r1)),
                    c.add(u1.scale(r1)), c.add(u1.scale(r0)), cInner, cOuter, cOuter, cInner);
        }
    }

    /** An arc [a0, a1) of an annulus in the lens plane, faded toward both ends. */
    private static void arcDisc(Frame s, Vec3 c, Vec3 ex, Vec3 ey, double r0, double r1,
                                double a0, double a1, int cIn, int cOut, int seg) {
        // Splits [a0, a1) into seg equal strips.
        for (int j = 0; j < seg; j++) {
            double s0 = a0 + (a1 - a0) * j / seg, s1 = a0 + (a1 - a0) * (j + 1) / seg;
            // Scale each strip's alpha by a sine over the arc.
            double blend = Math.sin(Math.PI * (j + 0.5) / seg);
            // >>> 24 reads the alpha byte as unsigned, and that alpha is scaled by the blend.
            int inA = SkyMesh.argb(cIn & 0xFFFFFF, ((cIn >>> 24) / 255f) * (float) blend);
            int outA = SkyMesh.argb(cOut & 0xFFFFFF, ((cOut >>> 24) / 255f) * (float) blend);
            Vec3 u0 = ex.scale(Math.cos(s0)).add(ey.scale(Math.sin(s0)));
            Vec3 u1 = ex.scale(Math.cos(s1)).add(ey.scale(Math.sin(s1)));
            quad(s, c.add(u0.scale(r0)), c.add(u0.scale(r1)),
                    c.add(u1.scale(r1)), c.add(u1.scale(r0)), inA, outA, outA, inA);
        }
    }

    /** Radial glow facing the eye; skipped when the eye is too close or it is too faint. */
    private static void glow(Frame s, Vec3 world, double radius, int colour, float alpha) {
        // Too close means within 1.2 radii, where the glow would wrap around the eye.
        double distance = world.distanceTo(s.eye);
        if (distance < radius * 1.2 || alpha <= 0.01f) return;
        Vec3 toward = s.toward(world);
        Vec3[] axes = SkyMesh.basis(toward);
        // At least 0.002 rad, so distant glows never shrink to nothing.
        double angular = Math.max(Math.atan(radius / distance), 0.002);
        s.mesh.annulus(toward, axes[0], axes[1], 0, angular,
            SkyMesh.argb(colour, alpha), SkyMesh.argb(colour, 0), 12);
    }

    /** World position of lens i on the ring; lens 0 sits at the top. */
    private static Vec3 lens(Vec3 hole, int lens) {
        // Adding π/2 puts lens 0 along +RING_V; each further lens is 20° on.
        double phase = Math.PI * 2 * lens / LENSES + Math.PI / 2;
        double radius = SHADOW * RING;
        return hole.add(RING_U.scale(Math.cos(phase) * radius))
                   .add(RING_V.scale(Math.sin(phase) * radius));
    }

    /**
     * Wing lenses keep their own colours, and the rest switch to a warmer tone once the heart is
     * cleared.
     */
    private static int roadColour(int lens, boolean clear) {
        if (lens == STAR_LENS) return 0xFFE6A8;
        if (lens == DARK_LENS) return 0xB48CFF;
        if (lens == FIRE_LENS) return 0xFF7A3C;
        return clear ? 0xFFD890 : 0xFFE6A8;
    }

    /**
     * Called twice per frame: back true draws only pieces farther than the hole centre, back false
     * the rest.
     */
    private static void ring(Frame s, Vec3 hole, double far, boolean[] open, boolean clear, double t, boolean back) {
        SkyMesh mesh = s.mesh;
        // Lower quality draws only every second or third lens, plus the three wing lenses.
        int every = Quality.high() ? 1 : Quality.low() ? 3 : 2;
        double radius = SHADOW * RING;

        // The ring band itself, split into the half behind the hole and
        // the half in front of it.
        int start = mesh.quads;
        int segments = Quality.high() ? 96 : 64;
        for (int j = 0; j < segments; j++) {
            double a0 = Math.PI * 2 * j / segments, a1 = Math.PI * 2 * (j + 1) / segments;
            Vec3 u0 = RING_U.scale(Math.cos(a0)).add(RING_V.scale(Math.sin(a0)));
            Vec3 u1 = RING_U.scale(Math.cos(a1)).add(RING_V.scale(Math.sin(a1)));
            // Each band segment is sorted by its midpoint at the ring radius, so a segment
            // straddling the split goes wholly to one pass.
            if (back != (hole.add(u0.add(u1).scale(0.5 * radius)).distanceTo(s.eye) > far)) continue;
            {
                // Half-width of the band.
                double wobble = SHADOW * 0.035;
                // The band shades from dark brown at radius − wobble to bronze at radius + wobble.
                int inner = SkyMesh.argb(clear ? 0xB08A48 : BRONZE, clear ? 0.9f : 0.75f);
                int arc = SkyMesh.argb(0x3A2A18, 0.9f);
                quad(s, hole.add(u0.scale(radius - wobble)), hole.add(u0.scale(radius + wobble)),
                        hole.add(u1.scale(radius + wobble)), hole.add(u1.scale(radius - wobble)), arc, inner, inner, arc);
            }
        }
        // Lens bodies: face, rims and four spokes.
        int slice = Quality.high() ? 20 : Quality.low() ? 12 : 16;
        for (int lens = 0; lens < LENSES; lens++) {
            // The wing lenses are always drawn, whatever the quality.
            if (every > 1 && lens % every != 0 && lens != STAR_LENS && lens != DARK_LENS && lens != FIRE_LENS) continue;
            Vec3 world = lens(hole, lens);
            if (back != (world.distanceTo(s.eye) > far)) continue;
            // view points from the lens toward the hole.
            Vec3 view = hole.subtract(world).normalize();
            // The lens faces the hole.
            Vec3 ex = view.cross(RING_U.cross(RING_V)).normalize();
            // Fallback basis for the case where view is parallel to the ring normal.
            if (ex.lengthSqr() < 1e-6) ex = RING_U;
            // ex and ey are both perpendicular to view, so the disc faces the hole.
            Vec3 ey = view.cross(ex).normalize();
            double r = SHADOW * LENS;
            // Layers by radius: dark face to 0.84, a thin dark rim to 0.87, the bright rim to 0.94
            // and an outer bronze edge to 1; with r = 510 the face is about 428 units across.
            disc(s, world, ex, ey, 0, r * 0.84, SkyMesh.argb(0x07060C, 0.8f), SkyMesh.argb(0x262236, 0.85f), slice);
            disc(s, world, ex, ey, r * 0.84, r * 0.87, SkyMesh.argb(0x1A120A, 1), SkyMesh.argb(0x3A2A16, 1), slice);
            // The bright rim, warmer once the heart is cleared.
            disc(s, world, ex, ey, r * 0.87, r * 0.94, SkyMesh.argb(clear ? 0xE0BC78 : 0xC8A060, 1), SkyMesh.argb(BRONZE, 1), slice);
            disc(s, world, ex, ey, r * 0.94, r, SkyMesh.argb(BRONZE, 1), SkyMesh.argb(0x3A2A16, 1), slice);
            // Four diagonal spokes.
            for (int spoke = 0; spoke < 4; spoke++) {
                // Spokes sit at 45°, 135°, 225° and 315°.
                double angle = spoke * Math.PI / 2 + Math.PI / 4;
                Vec3 tip = world.add(ex.scale(Math.cos(angle) * r)).add(ey.scale(Math.sin(angle) * r));
                Vec3 l = tip.subtract(world).normalize();
                double w = r * 0.09;
                Vec3 side = l.cross(view).normalize();
                // Each spoke is 2w wide and reaches w inward and 1.6w outward past the rim at the
                // tip.
                quad(s, tip.add(side.scale(-w)).add(l.scale(-w)),
                        tip.add(side.scale(w)).add(l.scale(-w)),
                        tip.add(side.scale(w)).add(l.scale(w * 1.6)),
                        tip.add(side.scale(-w)).add(l.scale(w * 1.6)),
                        SkyMesh.argb(0x6A5028, 1), SkyMesh.argb(0x6A5028, 1), SkyMesh.argb(0xB89058, 1), SkyMesh.argb(0xB89058, 1));
            }
        }
        // Band and lens bodies end the solid part; sheens, glows and beams follow as a glow part,
        // so all bodies in this half come first.
        s.part(start, false);

        start = mesh.quads;
        for (int lens = 0; lens < LENSES; lens++) {
            if (every > 1 && lens % every != 0 && lens != STAR_LENS && lens != DARK_LENS && lens != FIRE_LENS) continue;
            Vec3 world = lens(hole, lens);
            if (back != (world.distanceTo(s.eye) > far)) continue;
            Vec3 view = hole.subtract(world).normalize();
            Vec3 ex = view.cross(RING_U.cross(RING_V)).normalize();
            Vec3 ey = view.cross(ex).normalize();
            double r = SHADOW * LENS;
            // Sheen on the lens face, stronger the more directly it faces the eye.
            double facing = Mth.clamp(view.dot(s.toward(world).scale(-1)), 0, 1);
            if (!Quality.low()) {
                disc(s, world, ex, ey, r * 0.2, r * 0.84, SkyMesh.argb(0, 0), SkyMesh.argb(0xC06A28, 0.06f + 0.12f * (float) facing), slice);
                disc(s, world, ex, ey, r * 0.7, r * 0.84, SkyMesh.argb(0x9AB0D8, 0), SkyMesh.argb(0xC8D8FF, 0.22f), slice);
                // A highlight arc from 2.2 to 3.4 rad in the lens's own frame, faded toward both
                // ends by arcDisc.
                arcDisc(s, world, ex, ey, r * 0.45, r * 0.78, 2.2, 3.4, SkyMesh.argb(0xFFF4E0, 0), SkyMesh.argb(0xFFF4E0, 0.28f), 6);
            }
            // Closed lenses keep only the sheen and an occasional flicker.
            if (!open[lens]) {
                // Closed lenses only flicker now and then.
                float flicker = (float) Math.max(0, Math.sin(t * (0.7 + 0.13 * lens) + lens * 1.9) - 0.82) * 5f;
                // flicker is non-zero only while the sine is above 0.82, peaking at (1 − 0.82) × 5
                // = 0.9.
                if (flicker > 0.02f) glow(s, world, r * 0.35, 0xFFD8A0, 0.35f * flicker);
                continue;
            }
            int tone = roadColour(lens, clear);
            boolean keystone = lens == STAR_LENS || lens == DARK_LENS || lens == FIRE_LENS;
            // pulse swings between 0.7 and 1.0, phase-shifted per lens.
            float pulse = (float) (0.85 + 0.15 * Math.sin(t * 1.4 + lens));
            // Lit face and glow; the wing lenses shine brighter.
            disc(s, world, ex, ey, 0, r * 0.84, SkyMesh.argb(0xFFFFFF, (keystone ? 0.55f : 0.35f) * pulse), SkyMesh.argb(tone, 0.3f * pulse), slice);
            glow(s, world, r * (keystone ? 1.8 : 1.15), tone, (keystone ? 0.38f : 0.22f) * pulse);
            if (Quality.glow() && keystone) glow(s, world, r * 3.6, tone, 0.10f * pulse);
            Vec3 towardEye = s.toward(world);
            if (keystone) {
                // Flare arms span the angle of three lens radii at the lens's distance.
                double spread = Math.atan(r * 3.0 / world.distanceTo(s.eye));
                mesh.cross(towardEye, s.up, s.left, spread, spread * 0.05,
                    SkyMesh.argb(0xFFFFFF, 0.75f * pulse), SkyMesh.argb(tone, 0));
            }
            // A beam from the lens to just outside the shadow.
            Vec3 beamTip = hole.add(world.subtract(hole).normalize().scale(SHADOW * 1.05));
            // The beam ends 1.05 shadow radii from the hole centre, along the line from the hole
            // to the lens; wing lenses get a thicker, brighter beam and, with glow on, a wide
            // tinted one as well.
            beam(s, world, beamTip, r * (keystone ? 0.12 : 0.07), 45, 0xFFFFFF, (keystone ? 0.5f : 0.3f) * pulse, 0.08f);
            if (Quality.glow() && keystone) beam(s, world, beamTip, r * 0.45, 180, tone, 0.18f * pulse, 0.03f);
        }
        s.part(start, true);
    }

    // --- S-STARS -----------------------------------------------------

    private static void sStars(Frame s, Vec3 hole, double far, double t, boolean back) {
        SkyMesh mesh = s.mesh;
        int start = mesh.quads;
        // Number of trail dots per star.
        int tail = Quality.high() ? 14 : Quality.low() ? 5 : 9;
        for (SStar star : S_STARS) {
            // Semi-minor axis b = a√(1 − e²); star 0 has a = 3900 and e = 0.88, so b ≈ 1852.
            double a = star.axis() * SHADOW, b = a * Math.sqrt(1 - star.eccentricity * star.eccentricity);
            // Mean anomaly advances one full turn per period seconds; star 0 takes 150 s per
            // orbit.
            double m = 2 * Math.PI * (star.phase + t / star.period); // mean anomaly
            Vec3 position = orbit(hole, star, a, b, star.eccentricity, m);
            // The split uses the star's current position, so its trail is drawn in the same pass
            // even if part of it crosses to the other side.
            if (back != (position.distanceTo(s.eye) > far)) continue;
            // Trail of fading dots behind the star along its orbit.
            for (int i = tail; i >= 1; i--) {
                // Each trail dot sits 0.022 rad of mean anomaly earlier; at high quality 14 dots
                // cover 0.308 rad.
                Vec3 point = orbit(hole, star, a, b, star.eccentricity, m - i * 0.022);
                Vec3 dir = s.toward(point);
                Vec3[] axes = SkyMesh.basis(dir);
                double size = Math.atan(45.0 * star.power / point.distanceTo(s.eye));
                // Trail dots shrink to 40% at the oldest point, and their alpha falls from about
                // 0.42 to 0.45/(tail + 1).
                mesh.dot(dir, axes[0], axes[1], size * (1 - 0.6 * i / tail),
                    SkyMesh.argb(star.tint, 0.45f * (1 - (float) i / (tail + 1))));
            }
            Vec3 dir = s.toward(position);
            Vec3[] axes = SkyMesh.basis(dir);
            // Apparent size of the core from 75 × power world units at the star's distance.
            double size = Math.atan(75.0 * star.power / position.distanceTo(s.eye));
            // Tinted halo, white core, and a cross flare with glow enabled.
            mesh.annulus(dir, axes[0], axes[1], 0, size * 4.0,
                SkyMesh.argb(star.tint, 0.35f * star.power), SkyMesh.argb(star.tint, 0), 10);
            mesh.dot(dir, axes[0], axes[1], size, SkyMesh.argb(0xFFFFFF, 0.95f));
            if (Quality.glow()) mesh.cross(dir, s.up, s.left, size * 9.0, size * 0.5,
                SkyMesh.argb(0xFFFFFF, 0.7f * star.power), SkyMesh.argb(star.tint, 0));
        }
        // All s-stars in this pass form one glow part.
        s.part(start, true);
    }

    /** Kepler orbit position; four Newton steps solve for the eccentric anomaly. */
    private static Vec3 orbit(Vec3 focus, SStar star, double a, double b, double e, double m) {
        // Solves Kepler's equation E − e·sin E = M by Newton's method, starting from E = M.
        double anomaly = m;
        for (int i = 0; i < 4; i++) anomaly -= (anomaly - e * Math.sin(anomaly) - m) / (1 - e * Math.cos(anomaly));
        // Subtracting e puts the hole at the focus; star 0 reaches 3900 × 0.12 = 468 units at
        // periapsis along p and 3900 × 1.88 = 7332 at apoapsis.
        double x = a * (Math.cos(anomaly) - e), y = b * Math.sin(anomaly);
        return focus.add(star.p.scale(x)).add(star.q.scale(y));
    }

    // --- WING VEILS --------------------------------------------------

    private static void veils(Frame s, double t) {
        // Either position may be null; each veil is drawn only when present and within 0.6 × 1500
        // = 900 units of the eye.
        final Vec3 shadow = Focus.veil("dark"), flame = Focus.veil("fire");
        SkyMesh mesh = s.mesh;
        if (shadow != null && shadow.distanceTo(s.eye) < SHADOW * 0.6) {
            Vec3 toward = s.toward(shadow);
            Vec3[] axes = SkyMesh.basis(toward);
            // Angular radius of 14 units at the veil's distance; the 4-unit floor caps it at
            // atan(3.5) ≈ 1.29 rad.
            double r = Math.atan(14.0 / Math.max(4.0, shadow.distanceTo(s.eye)));
            int start = mesh.quads;
            mesh.annulus(toward, axes[0], axes[1], 0, r, SkyMesh.argb(0x050208, 0.95f), SkyMesh.argb(0x140820, 0.9f), 32);
            // The dark core is a solid part, and its rim, halo and rays form a separate glow part.
            s.part(start, false);
            start = mesh.quads;
            float pulse = (float) (0.75 + 0.25 * Math.sin(t * 1.7));
            // Pulsing violet rim from 0.92 to 1.12 r, with a faint green halo out to 2r.
            mesh.annulus(toward, axes[0], axes[1], r * 0.92, r * 1.12, SkyMesh.argb(0xB48CFF, 0.85f * pulse), SkyMesh.argb(0x6A2CB0, 0), 32);
            mesh.annulus(toward, axes[0], axes[1], r * 1.1, r * 2.0, SkyMesh.argb(0x8CFFD8, 0.12f * pulse), SkyMesh.argb(0x8CFFD8, 0), 32);
            // Nine slowly turning rays around the dark veil.
            for (int i = 0; i < 9; i++)
                mesh.ray(toward, axes[0], axes[1], i * 2 * Math.PI / 9 + t * 0.08,
                    r * 0.95, r * (1.5 + 0.3 * Math.sin(t + i)), r * 0.04, r * 0.01,
                    SkyMesh.argb(0xD0B0FF, 0.7f * pulse), SkyMesh.argb(0xB48CFF, 0));
            s.part(start, true);
        }
        // The fire veil has no dark core; all three of its layers go in one glow part.
        if (flame != null && flame.distanceTo(s.eye) < SHADOW * 0.6) {
            Vec3 toward = s.toward(flame);
            Vec3[] axes = SkyMesh.basis(toward);
            double r = Math.atan(14.0 / Math.max(4.0, flame.distanceTo(s.eye)));
            int start = mesh.quads;
            float pulse = (float) (0.8 + 0.2 * Math.sin(t * 2.3));
            // Layers run from a pale centre to 0.78r, a bright orange rim to r and a fading outer
            // glow to 1.9r.
            mesh.annulus(toward, axes[0], axes[1], 0, r * 0.78, SkyMesh.argb(0xFFF4D8, 0.55f * pulse), SkyMesh.argb(0xFFB45A, 0.25f), 32);
            mesh.annulus(toward, axes[0], axes[1], r * 0.78, r, SkyMesh.argb(0xFFE0A0, 0.95f * pulse), SkyMesh.argb(0xFF7A3C, 0.9f), 32);
            mesh.annulus(toward, axes[0], axes[1], r, r * 1.9, SkyMesh.argb(0xFF7A3C, 0.4f * pulse), SkyMesh.argb(0xB84818, 0), 32);
            s.part(start, true);
        }
    }

    // --- COMMON ------------------------------------------------------

    @Override
    float light() { return 0.62f; }

    @Override
    int lightTint() { return 0xFFC890; }
}
