/*
 * Builds the sky look for the TABBY star place: a nebula image with a galactic band, backdrop
 * stars and dust puffs weighted toward that band, and a per-frame overlay drawn by over. The
 * overlay layers the star's glows, disc and plumes, then drifting dark hexagons, then a lazily
 * built ring of panels, then the far swarm bodies. Each batch is closed into a mesh part by saving
 * mesh.quads first and calling f.part afterwards. TabbyDips brightness scales most star and ring
 * alphas, and the static block registers SwarmStage.frame as a stage source.
 */
package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.space.anomaly.TabbyDips;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.stellar.Swarm;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sky around Tabby's star (KIC 8462852): a galactic band backdrop, the star itself with
 * its halos, the ring of swarm panels around it and the far swarm bodies.
 */
final class TabbySky extends StellarLook {

    /**
     * Shared instance; first use of the class also runs the static block that registers the stage
     * source.
     */
    static final TabbySky LOOK = new TabbySky();

    private static final int STAR_TINT = 0xFFE6A8;
    private static final Vec3 GALAXY = new Vec3(0.25, 0.9, -0.35).normalize();
    /**
     * Number of ring placements tried; those too close to the origin are dropped, so the built
     * list can be shorter.
     */
    private static final int RING = 2400;

    private static final StellarLooks.Star[] STARS = {new StellarLooks.Star("kic8462852", Swarm.STAR, 0.32F, STAR_TINT)};

    static {
        Stage.source(SwarmStage::frame);
    }

    private TabbySky() {
    }

    /**
     * Warmth-to-colour stops for Rgb.ramp; keys rise from 0 to 1.30, past 1.0.
     */
    private static final double[][] RAMP = {
            {0.00, 0x020307}, {0.05, 0x05070F}, {0.14, 0x0E1220},
            {0.26, 0x1E2234}, {0.42, 0x3A3C4C}, {0.60, 0x6A6670},
            {0.80, 0xA49C94}, {1.00, 0xD8CEBC}, {1.30, 0xFFF4E0}};

    @Override
    int backdropStars() {
        return 3600;
    }

    @Override
    int[] nebula(int w, int h) {
        int[] px = new int[w * h];
        Vec3 star = Swarm.TO_STAR;
        // With north = GALAXY × east, the star's projection onto the band plane lies along -north,
        // so lon below is -π/2 toward the star.
        Vec3 east = GALAXY.cross(star).normalize();
        Vec3 north = GALAXY.cross(east).normalize();
        // Fixed direction mostly along -north with some east and a slight tilt off the plane; it
        // centres the reddish glow below.
        Vec3 sun = east.scale(0.5).add(north.scale(-0.85)).add(GALAXY.scale(0.08)).normalize();
        // Rows run in parallel; each writes only its own indices y * w + x, so no two threads
        // write the same pixel.
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                Vec3 d = StellarNebula.direction((x + 0.5) / w, (y + 0.5) / h);
                double a = d.dot(GALAXY);
                double lon = Math.atan2(d.dot(north), d.dot(east));

                // Bright band along the galactic plane, with a dark lane over part of its length
                double core = Math.exp(-a * a / 0.045);
                // The core Gaussian falls to exp(-0.5), about 0.61, at a = 0.15, the wisps at a =
                // 0.36, giving a wider faint skirt.
                double wisps = Math.exp(-a * a / 0.2592);
                double coarse = StellarNebula.fbm(d.x * 3.1 + 5, d.y * 3.1 + 7, d.z * 3.1 + 11, 5);
                double fine = StellarNebula.fbm(d.x * 9.0 + 21, d.y * 9.0 + 23, d.z * 9.0 + 29, 3);
                double warmth = core * (0.22 + 0.62 * coarse * coarse + 0.12 * fine) + wisps * 0.06 + 0.012;
                // The dark lane removes up to 85% of warmth in a strip around a centreline that
                // wanders with sin(3 lon) and noise, limited to lon between about -1.6 and 1.2 by
                // the two smooth windows and broken into patches by the last noise mask.
                warmth *= 1.0 - 0.85 * Math.exp(-Math.pow(
                        (a - (0.02 * Math.sin(lon * 3.0) + 0.012 * (StellarNebula.fbm(d.x * 4 + 61, d.y * 4, d.z * 4, 3) - 0.5))) / 0.045, 2))
                        * StellarNebula.smooth(-1.6, -1.0, lon) * (1 - StellarNebula.smooth(0.5, 1.2, lon))
                        * StellarNebula.smooth(0.3, 0.6, StellarNebula.fbm(d.x * 5 + 81, d.y * 5 + 83, d.z * 5 + 89, 4) + 0.15);
                // A further noise mask removes up to 55% where noise is high, weighted by core so
                // it acts mostly inside the bright band.
                warmth *= 1.0 - 0.55 * StellarNebula.smooth(0.55, 0.75,
                        StellarNebula.fbm(d.x * 6 + 101, d.y * 6 + 103, d.z * 6 + 107, 4)) * core;

                int col = Rgb.ramp(RAMP, warmth);

                // Reddish glow around a bright spot in the band, plus patches along the core
                double fromSun = Math.acos(Mth.clamp(d.dot(sun), -1.0, 1.0));
                // A Gaussian around sun falls to exp(-0.5) at 0.12 rad, modulated by coarse noise,
                // plus noisy patches limited by core; tint alpha is s * 0.6 capped at 0.8.
                double s = Math.exp(-fromSun * fromSun / 0.0288) * (0.4 + 0.8 * coarse)
                        + core * StellarNebula.smooth(0.62, 0.85,
                        StellarNebula.fbm(d.x * 2.4 + 141, d.y * 2.4 + 143, d.z * 2.4 + 149, 4)) * 0.45;
                col = StellarNebula.add(col, StellarNebula.scale(0xB0203C, (float) Math.min(0.8, s * 0.6)));

                // Soft warm haze around Tabby's direction
                double fromStar = Math.acos(Mth.clamp(d.dot(star), -1.0, 1.0));
                // Falls to exp(-0.5) at 0.22 rad from the star; the dot is clamped before acos so
                // rounding past ±1 cannot give NaN.
                double glow = Math.exp(-fromStar * fromStar / 0.0968);
                col = StellarNebula.add(col, StellarNebula.scale(0x6A5030, (float) (glow * 0.55)));

                px[y * w + x] = StellarNebula.dither(col, x, y);
            }
        });
        return px;
    }

    /** Backdrop stars, denser toward the galactic plane and mostly faint. */
    @Override
    void backdrop(SkyMesh mesh, Random random, int count) {
        int[] cool = {0xFFFFFF, 0xFFF4E4, 0xFFE8C8, 0xDCE8FF, 0xC8D8FF, 0xFFD8B0};
        // Stops after count stars or count * 6 tries, so with heavy rejection fewer than count
        // stars are placed.
        for (int placed = 0, tries = 0; placed < count && tries++ < count * 6; ) {
            // A normalized vector of three Gaussians is a uniformly distributed direction on the
            // sphere.
            Vector3f s = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian())
                    .normalize();
            double a = s.x * GALAXY.x + s.y * GALAXY.y + s.z * GALAXY.z;
            // Keep chance is 1 on the galactic plane and falls toward 0.2 far from it, e.g. a =
            // 0.2 keeps about 0.69.
            if (random.nextDouble() > 0.20 + 0.80 * Math.exp(-a * a / (2 * 0.2 * 0.2))) {
                continue;
            }

            float t = random.nextFloat();
            t *= t * t; // cube toward the faint tail
            // Size and alpha grow with t, e.g. t = 0.5 cubes to 0.125, giving size 0.0006 and
            // alpha 0.37.
            mesh.dot(s.x, s.y, s.z, (0.045 + t * 0.12) / 100.0, SkyMesh.argb(cool[random.nextInt(cool.length)], 0.28F + 0.72F * t));
            placed++;
        }
    }

    /** Dust clouds and reddish knots pulled toward the galactic plane, none right over Tabby. */
    @Override
    void puffs(List<StellarSky.Puff> out, Random random) {
        int count = Quality.count(30);
        Vec3 star = Swarm.TO_STAR;
        for (int n = 0; n < count; n++) {
            Vec3 s = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
            // Removes 80% of the component along the galactic pole, pulling each direction toward
            // the band.
            s = s.subtract(GALAXY.scale(s.dot(GALAXY) * 0.8)).normalize();
            // The product of two uniforms skews distance toward the near end of 2600 to 9000;
            // radius is 10% to 25% of it.
            double dist = 2600 + random.nextDouble() * random.nextDouble() * 6400;
            float rad = (float) (dist * (0.1 + random.nextDouble() * 0.15));

            // Two of every three are dark clouds, the rest faint red knots
            boolean cloud = n % 3 != 2;
            // Directions within 0.25 rad of the star are skipped with no retry, so fewer than
            // count puffs may be added; n still advances, so cloud types keep following the index.
            if (Math.acos(Mth.clamp(s.dot(star), -1.0, 1.0)) < 0.25) {
                continue;
            }

            int sides = cloud ? 8 + random.nextInt(4) : 4 + random.nextInt(4);
            int rgb = cloud ? 0x060509 : (random.nextBoolean() ? 0xC03050 : 0x8C2840);
            out.add(new StellarSky.Puff(s.scale(dist), rad,
                    cloud ? 1.0F + random.nextFloat() * 0.8F : 1.6F + random.nextFloat(),
                    random.nextFloat() * (float) (Math.PI * 2), sides, rgb, cloud ? 0.55F + random.nextFloat() * 0.3F : 0.08F + random.nextFloat() * 0.08F, cloud));
        }
    }

    /**
     * local is added to the frame centre, size feeds the angular radius, eaten panels draw dark,
     * and glint scales brightness and flicker rate.
     */
    private record Panel(Vec3 local, float size, boolean eaten, float glint) {
    }

    /**
     * Filled by ring() on first use and only read after that.
     */
    private static final List<Panel> RING_PANELS = new ArrayList<>();

    /** Builds the fixed ring of panels around the star once. */
    private static void ring() {
        if (!RING_PANELS.isEmpty()) {
            return;
        }
        // A fixed seed gives the same ring layout every time it is built.
        Random random = new Random(138815570L);
        Vec3 star = Swarm.STAR;
        double distance = star.length();
        // gap is the unit vector from the star to the origin; gap and b span the ring plane, which
        // contains the galactic pole, and a is its normal.
        Vec3 gap = star.scale(-1 / distance);
        Vec3 a = gap.cross(GALAXY).normalize();
        Vec3 b = a.cross(gap).normalize();
        for (int n = 0; n < RING; n++) {
            double angle = (random.nextDouble() - 0.5) * Math.PI * 2;
            double reach = distance + random.nextGaussian() * distance * 0.06;
            double height = random.nextGaussian() * distance * 0.03;
            // A circle of radius reach about the star; at angle 0 with reach equal to distance it
            // lands on the origin, so panels nearer the origin than 3400 are dropped.
            Vec3 panel = star.add(gap.scale(Math.cos(angle) * reach).add(b.scale(Math.sin(angle) * reach)))
                    .add(a.scale(height));
            if (panel.length() < 3400) {
                continue;
            }

            // Squaring a uniform skews sizes toward 20, topping out at 110; about half the panels
            // are marked eaten.
            float size = (float) (20 + 90 * Math.pow(random.nextDouble(), 2));
            RING_PANELS.add(new Panel(panel, size, random.nextDouble() < 0.5, random.nextFloat()));
        }
    }

    @Override
    StellarLooks.Star[] stars() {
        return STARS;
    }

    @Override
    float light() {
        return 0.46F;
    }

    @Override
    int lightTint() {
        return 0xFFE0B0;
    }

    @Override
    int glowTint(StellarLooks.Star star) {
        return 0xFFC880;
    }

    @Override
    void over(Frame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level the dip clock is taken as 0.0.
        float brightness = TabbyDips.brightness(level == null ? 0.0 : TabbyDips.clock(level));

        Vec3 centre = f.center.add(Swarm.STAR);
        Vec3 toward = f.toward(centre);
        Vec3[] basis = SkyMesh.basis(toward);
        SkyMesh mesh = f.mesh;
        int mark = mesh.quads;
        double distance = centre.subtract(f.eye).length();

        // Close to the star only the ring and the swarm are drawn
        if (distance < 122.4) {
            ring(f, toward, brightness);
            bodies(f);
            return;
        }

        // Angular radius of a 120-unit disc, e.g. distance 240 gives asin(0.5), about 0.52 rad;
        // the 0.999 cap keeps the argument below 1.
        double angle = Math.asin(Math.min(0.999, 120.0 / distance));

        if (Quality.glow()) {
            // Six disc radii clamped to 14 to 80 degrees, e.g. distance 1200 gives angle about 0.1
            // rad and outer about 34 degrees.
            double outer = Math.min(Math.toRadians(80.0), Math.max(Math.toRadians(14.0), angle * 6.0));
            mesh.annulus(toward, basis[0], basis[1], 0.0, outer, SkyMesh.argb(0xFFC880, 0.16F * brightness),
                    SkyMesh.argb(0xFF9040, 0.0F), 24);
            mesh.annulus(toward, basis[0], basis[1], 0.0,
                    Math.min(Math.toRadians(60.0), Math.max(Math.toRadians(5.5), angle * 2.5)),
                    SkyMesh.argb(STAR_TINT, 0.32F * brightness), SkyMesh.argb(0xFFB060, 0.0F), 24);
        }
        // A rim band from one to two disc radii fading out, then the solid disc inside it.
        mesh.annulus(toward, basis[0], basis[1], angle, angle * 2.0, SkyMesh.argb(0xFFF0C8, 0.85F * brightness),
                SkyMesh.argb(0xFFC070, 0.0F), 28);
        mesh.annulus(toward, basis[0], basis[1], 0.0, angle, SkyMesh.argb(0xFFFFF6, brightness),
                SkyMesh.argb(0xFFF0C8, brightness), 28);

        // Slowly swaying rays around the disc
        int plumes = Quality.count(16);
        for (int i = 0; i < plumes; i++) {
            double spin = Math.PI * 2 * i / plumes + 0.2 * Math.sin(f.seconds * 0.05 + i);
            // Half-width steps through 4 to 6.4 degrees by (i * 7 % 5) and breathes between 70%
            // and 100% of that.
            double halfWidth = Math.toRadians(4.0 + 3.0 * (i * 7 % 5) / 5.0)
                    * (0.85 + 0.15 * Math.sin(f.seconds * 0.3 + i * 1.7));
            mesh.ray(toward, basis[0], basis[1], spin, angle * 0.9, halfWidth, Math.toRadians(0.25),
                    0.0, SkyMesh.argb(0xFFE8B8, 0.35F * brightness), SkyMesh.argb(0xFFC080, 0.0F));
        }

        // Glows, disc and plumes close as one part flagged true; the hexagons go into a separate
        // part flagged false.
        f.part(mark, true);
        mark = mesh.quads;

        // Dark hexagons drift across the disc; more and larger ones the dimmer the star
        float dim = 1.0F - brightness;
        // Brightness 1 gives 4 cells, brightness 0.5 gives 24; after the first four, sizes also
        // grow up to fourfold as dim rises.
        int cells = 4 + Math.round(dim * 40.0F);
        for (int i = 0; i < cells; i++) {
            // Each cell loops its drift over [0, 1) at one of three speeds, shifted by index so
            // the cells do not move in step.
            double drift = (f.seconds * (0.004 + 0.003 * (i % 3)) + i * 0.137) % 1.0;
            double bearing = i * 2.399;
            // Offset spans -1.71 to +1.71 disc radii, so cells cross past the rim; a negative
            // offset is drawn at its absolute value with the bearing turned by π.
            double offset = angle * (1.9 * drift - 0.95) * 1.8;
            hexagon(mesh, SkyMesh.aside(toward, basis[0], basis[1], Math.abs(offset), offset < 0.0 ? bearing + Math.PI : bearing),
                    angle * (0.12 + 0.18 * (i * 13 % 7) / 7.0) * (i < 4 ? 1.0 : 1.0 + dim * 3.0),
                    SkyMesh.argb(0x080610, 0.9F));
        }
        f.part(mark, false);

        ring(f, toward, brightness);

        bodies(f);
    }

    /** A hexagon as three parallelograms fanned from the centre. */
    private static void hexagon(SkyMesh mesh, Vec3 centre, double size, int argb) {
        Vec3[] basis = SkyMesh.basis(centre);
        // Each quad spans the centre and corners i, i+1, i+2; i = 4 ends at 2π, the same point as
        // corner 0, so all six corners are covered.
        for (int i = 0; i < 6; i += 2) {
            Vec3 a = centre;
            Vec3 b = SkyMesh.aside(centre, basis[0], basis[1], size, i * Math.PI / 3);
            Vec3 c = SkyMesh.aside(centre, basis[0], basis[1], size, (i + 1) * Math.PI / 3);
            Vec3 d = SkyMesh.aside(centre, basis[0], basis[1], size, (i + 2) * Math.PI / 3);
            mesh.vertex(a.x, a.y, a.z, argb);
            mesh.vertex(b.x, b.y, b.z, argb);
            mesh.vertex(c.x, c.y, c.z, argb);
            mesh.vertex(d.x, d.y, d.z, argb);
            // The quad count is raised after every four vertices so mark-based parts include them.
            mesh.quads++;
        }
    }

    /** Ring panels: lit where their star side faces the viewer, dark where eaten or turned away. */
    private static void ring(Frame f, Vec3 star, float brightness) {
        ring();
        // step thins the list, e.g. 2300 panels with 800 wanted gives step 2 and about 1150 drawn;
        // integer division lets the 1440 setting draw them all.
        int stars = Quality.high() ? RING : Quality.glow() ? 1440 : 800;
        int step = Math.max(1, RING_PANELS.size() / Math.max(1, stars));
        SkyMesh mesh = f.mesh;
        int mark = mesh.quads;

        List<double[]> farSide = new ArrayList<>();
        Vec3 light = f.center.add(Swarm.STAR);

        for (int i = 0; i < RING_PANELS.size(); i += step) {
            Panel panel = RING_PANELS.get(i);
            Vec3 position = f.center.add(panel.local);
            Vec3 to = position.subtract(f.eye);
            double distance = to.length();
            Vec3 toward = to.scale(1 / distance);
            // Half the panel's angular size, floored at 0.0009 so distant panels keep a minimum
            // radius.
            double radius = Math.max(0.0009, Math.atan2(panel.size, distance) * 0.5);
            // face is positive when the star lies on the viewer's side of the panel; eaten panels
            // and those with face 0.05 or less become dark dots.
            double face = -toward.dot(light.subtract(position).normalize());
            if (panel.eaten || face <= 0.05) {
                farSide.add(new double[]{toward.x, toward.y, toward.z, radius});
                continue;
            }

            // face² scaled by 0.35 to 1 from glint, e.g. face 0.8 and glint 0.5 give 0.432; with
            // motion it flickers between 75% and 100% of that.
            float hot = (float) (face * face) * (0.35F + 0.65F * panel.glint);
            if (f.motion) {
                hot *= 0.75F + 0.25F * (float) Math.sin(f.seconds * (0.4 + panel.glint) + i);
            }

            mesh.dot(toward.x, toward.y, toward.z, radius, SkyMesh.argb(0xFFD890, Math.min(1, hot * brightness)));
            // Glint.
            if (hot > 0.85F && radius > 0.002 && Quality.glow()) {
                mesh.dot(toward.x, toward.y, toward.z, radius * 3, SkyMesh.argb(0xFFC060, hot * 0.12F));
            }
        }

        f.part(mark, true);
        mark = mesh.quads;
        // Dark dots are drawn after all lit ones, in their own part flagged false.
        for (double[] darkened : farSide) { mesh.dot(darkened[0], darkened[1], darkened[2], darkened[3], SkyMesh.argb(0x07060C, 0.85F)); }
        f.part(mark, false);
    }

    /** Far swarm panels as plates, then lupa beams and panel glints over them. */
    private static void bodies(Frame f) {
        SkyMesh mesh = f.mesh;
        StarField field = StarField.of(StarPlaces.TABBY);

        List<StarField.Body> farPanels = new ArrayList<>();
        for (StarField.Body body : field.bodies()) {
            // Only PANEL bodies at or beyond 85% of f.reach are drawn here as plates.
            if (body.kind == StarField.Kind.PANEL && body.center().distanceTo(f.eye) >= f.reach * 0.85) {
                farPanels.add(body);
            }
        }

        // Farthest first so nearer plates draw over them
        farPanels.sort(Comparator.comparingDouble(body -> -body.center().distanceToSqr(f.eye)));
        int outer = f.mesh.quads;
        for (StarField.Body body : farPanels) {
            Vec3 centre = body.center();
            Vec3 u = Swarm.spanU(body);
            Vec3 v = Swarm.spanV(body);
            // True when the body axis points back toward the viewer.
            boolean facing = -f.toward(centre).dot(body.axis()) > 0;
            int halo, fill;
            // Eaten bodies get dark colours; lupas get a fill bright when facing and dim
            // otherwise; other panels get blue or brown by side.
            if (Swarm.isEaten(body)) {
                halo = SkyMesh.argb(0x2A1F30, 0.9F);
                fill = SkyMesh.argb(0x050409, 0.94F);
            } else if (Swarm.isLupa(body)) {
                halo = SkyMesh.argb(0xB08848, 0.92F);
                fill = SkyMesh.argb(facing ? 0xBFB490 : 0x5A4424, 0.92F);
            } else {
                halo = SkyMesh.argb(0xB08848, 0.92F);
                fill = SkyMesh.argb(facing ? 0x1A2150 : 0x4E3A20, 0.94F);
            }

            plate(mesh, f, centre, u, v, body.size, halo);
            // Fill drawn at 88% size over the halo, leaving a rim in the halo colour.
            plate(mesh, f, centre, u, v, body.size * 0.88, fill);
        }

        f.part(outer, false);
        int mark = mesh.quads;

        for (StarField.Body body : farPanels) {
            Vec3 centre = body.center();
            double distance = centre.distanceTo(f.eye);
            Vec3 toward = f.toward(centre);

            if (Swarm.isLupa(body)) {
                // Glowing focus point and the beam from the lupa to it
                Vec3 to = Swarm.focus(body);
                Vec3 near = f.toward(to);
                Vec3[] sky = SkyMesh.basis(near);
                int beat = Swarm.phase(body, (long) f.ticks);
                // 1 below beat 120, 0.12 from 120 to 164, then rising by 0.5 per 36 beats, e.g.
                // beat 182 gives 0.25; the phase here comes from f.ticks.
                float pulse = beat < 120 ? 1F : beat > 164 ? (beat - 164) / 36F * 0.5F : 0.12F;

                // The angle of 3 units at the focus's distance, floored at 0.0015; the glow spans
                // three times that.
                double pin = Math.max(0.0015, Math.atan2(3, to.distanceTo(f.eye)));
                mesh.annulus(near, sky[0], sky[1], 0.0, pin * 3.0, SkyMesh.argb(0xFFFFF0, 0.9F * pulse), SkyMesh.argb(0xFFB040, 0.0F), 12);
                beam(f, centre, to, body.size * 0.6, 1.0, 0xFFD070, 0.08F * pulse, 0.5F * pulse);
                continue;
            }

            if (Swarm.isEaten(body)) {
                continue;
            }

            // Core dot at 8% of panel size, floored at 0.0012 rad.
            double disc = Math.max(0.0012, Math.atan2(body.size * 0.08, distance));
            mesh.dot(toward.x, toward.y, toward.z, disc, SkyMesh.argb(0xFFA82A, 0.85F));
            // Wide soft glint when the panel's face turns toward the viewer
            double facing = -toward.dot(body.axis());
            if (facing > 0 && Quality.glow()) {
                // Alpha grows with the cube of facing, e.g. facing 0.5 gives 0.0125.
                mesh.dot(toward.x, toward.y, toward.z, Math.atan2(body.size, distance) * 0.5,
                        SkyMesh.argb(0xFFD890, 0.10F * (float) (facing * facing * facing)));
            }
        }

        // Focus glows, beams, dots and glints close as one part flagged true, after the plates'
        // part flagged false.
        f.part(mark, true);
    }

    /** A flat regular hexagon spanned by u and v around the centre, projected onto the sky. */
    private static void plate(SkyMesh mesh, Frame f, Vec3 centre, Vec3 u, Vec3 v, double radius, int argb) {
        Vec3[] rim = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            // Corners start at 90 degrees and step by 60 degrees, each projected to a sky
            // direction with f.toward.
            double angle = Math.PI / 2 + i * Math.PI / 3;
            rim[i] = f.toward(centre.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius)));
        }
        Vec3 hub = f.toward(centre);
        // Three quads, each the hub and three consecutive rim points, cover the hexagon
        for (int i = 0; i < 6; i += 2) {
            // (i + 2) % 6 wraps the last quad back to corner 0.
            Vec3 a = rim[i], b = rim[i + 1], c = rim[(i + 2) % 6];
            mesh.vertex(hub.x, hub.y, hub.z, argb);
            mesh.vertex(a.x, a.y, a.z, argb);
            mesh.vertex(b.x, b.y, b.z, argb);
            mesh.vertex(c.x, c.y, c.z, argb);
            mesh.quads++;
        }
    }
}
