/*
 * Colours the sky and adds moving sky geometry for three Deep Lands places. The colour path
 * switches on the place id, and the geometry path switches on the land type that DeepField
 * resolves. paint layers noise-weighted mixes and additive glows onto a base tint, using a view
 * direction, an altitude value and a wrap factor. live appends camera-facing strips to a SkyMesh
 * through AnomalySky.soft, each strip built from two endpoints and two side vectors, while Quality
 * flags set segment counts and whether the wide glow layers are drawn. The coil winding keeps
 * static bearing state between calls, and turned and quarryLive share one game-tick clock.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.far.FarClient;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.deep.BuriedWorld;
import me.welbevik.unbound.space.far.deep.CoreQuarry;
import me.welbevik.unbound.space.far.deep.DeepField;
import me.welbevik.unbound.space.far.deep.DeepLand;
import me.welbevik.unbound.space.far.deep.IronOcean;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/** Sky colouring and live sky geometry for the Deep Lands places. */
final class DeepLandsSky {
    /**
     * Vertical drop of the coil per full turn, shared by the strand loop and coil(); 196 in
     * winding is this value squared, the tangent's vertical part.
     */
    private static final double LAP_PITCH = 14D;

    private DeepLandsSky() {}

    /**
     * Null places and ids other than the three listed return the tint unchanged; core_quarry
     * ignores tint, altitude and wrap and builds its colour from the direction alone.
     */
    static int paint(@Nullable FarPlace place, int tint, Vec3 look, double up, double wrap) {
        if (place == null) return tint;
        return switch (place.id()) {
            case "buried_world" -> buried(tint, look, up, wrap);
            case "iron_ocean"   -> ocean(tint, look, up, wrap);
            case "core_quarry"  -> quarry(look);
            default             -> tint;
        };
    }

    /** Adds the moving sky geometry of the current Deep Lands place. */
    static void live(SkyMesh sky, Vec3 eye, @Nullable FarPlace place, double time) {
        if (place == null) return;
        // A land that is none of the three types below adds nothing to the mesh.
        DeepLand land = DeepField.of(place).land();
        if (land instanceof BuriedWorld buried) {
            plumes(sky, eye, buried, time);
            hollow(sky, eye, buried);
            beacons(sky, eye, buried, time);
        } else if (land instanceof IronOcean ocean) {
            fieldLines(sky, eye, time);
            columns(sky, eye, ocean, time);
            winding(sky, eye, ocean, time);
        } else if (land instanceof CoreQuarry quarry) quarryLive(sky, eye, quarry);
    }

    /**
     * Layers applied in order: a purple wall mix, a molten orange add, a horizon floor mix plus
     * ember add, then two ridge adds high up; each step works on the previous result, so
     * reordering changes the colour.
     */
    private static int buried(int tint, Vec3 dir, double altitude, double wrap) {
        double wall = StellarNebula.fbm(dir.x * 2.1D + 5D, dir.y * 2.1D, dir.z * 2.1D - 3D, 4);
        double light = StellarNebula.smooth(-20D, -60D, altitude);
        // The mix weight peaks at 0.5 when wall is 1, wrap is 1 and light is 0, e.g. wall 0.5,
        // wrap 1, light 0 gives 0.5 x 0.675 = 0.3375.
        tint = Rgb.mix(tint, 0x24103A, (float) (0.5D * (0.35D + 0.65D * wall) * (0.3D + 0.7D * wrap) * (1D - light)));
        // Scales with wrap squared, so wrap 0.5 gives a quarter of the full molten strength.
        double molten = wrap * wrap * (0.7D + 0.5D * wall);
        tint = StellarNebula.add(tint, StellarNebula.scale(0xD05A1C, (float) (molten * 0.42D)));
        // glow near and below the horizon
        double floor = StellarNebula.smooth(-1.5D, -12D, altitude);
        // The y frequency is about seven times the x and z frequency, so the noise changes fast
        // vertically and forms thin horizontal streaks.
        double spark = StellarNebula.fbm(dir.x * 6D, dir.y * 40D, dir.z * 6D, 2);
        tint = StellarNebula.add(
            Rgb.mix(tint, StellarNebula.scale(0x241634, (float) (0.75D + 0.25D * spark)), (float) (floor * 0.94D)),
            StellarNebula.scale(0xB04A1C, (float) (StellarNebula.smooth(-14D, -1D, altitude) * floor * 0.25D)));
        // bright ridge lines higher up in the sky
        double peak = 1D - Math.abs(StellarNebula.fbm(dir.x * 2.2D - 6D, dir.y * 2.2D, dir.z * 2.2D + 8D, 4) * 2D - 1D);
        double above = StellarNebula.smooth(12D, 45D, altitude);
        // peak folds the noise about 0.5 so mid values become ridges reaching 1; this layer needs
        // peak above 0.9, and the next needs above 0.965 for a narrower, brighter core, both gated
        // by the altitude ramp from 12 to 45.
        tint = StellarNebula.add(tint, StellarNebula.scale(0xA03410, (float) (StellarNebula.smooth(0.9D, 0.99D, peak) * 0.5D * above)));
        return StellarNebula.add(tint, StellarNebula.scale(0xFFB060, (float) (StellarNebula.smooth(0.965D, 0.997D, peak) * 0.85D * above)));
    }

    /** Beams over each core site whose progress flag is not yet set. */
    private static void beacons(SkyMesh sky, Vec3 eye, BuriedWorld world, double time) {
        // Progress keys are one-based, so the site at array index 0 is checked against core1.
        Progress progress = ClientProgress.get();
        Vec3[] sites = world.sites();
        for (int i = 0; i < sites.length; i++) {
            if (progress.has("underdeep/buried_world/core" + (i + 1))) continue;
            Vec3 from = sites[i].add(0D, 3D, 0D);
            Vec3 to = sites[i].add(0D, 96D, 0D);
            // The cross of the beam direction and the sight line gives a side vector facing the
            // viewer; it vanishes when the eye lies on the beam's line, so that site is skipped.
            Vec3 axis = to.subtract(from).cross(from.subtract(eye));
            if (axis.lengthSqr() < 1.0E-9D) continue;
            axis = axis.normalize();
            // Width grows with distance so far beams stay visible, e.g. at 380 blocks girth is 2,
            // and anything closer than 323 blocks keeps the floor of 1.7.
            double girth = Math.max(1.7D, from.distanceTo(eye) / 190D);
            // Varies between 0.6 and 1.0, with the phase offset by site index so beacons do not
            // pulse together.
            float breathe = (float) (0.8D + 0.2D * Math.sin(time * 3.6D + i * 2.1D));
            // Three nested strips: a wide dim glow drawn only with Quality.glow, a pulsing middle
            // band, then a thin bright core.
            if (Quality.glow()) AnomalySky.soft(sky, eye, from, to, axis.scale(girth * 11D), axis.scale(girth * 7D), 0xD0641C, 0.24F, 0F);
            AnomalySky.soft(sky, eye, from, to, axis.scale(girth * 5D), axis.scale(girth * 3.2D), 0xFFB040, 0.62F * breathe, 0.05F);
            AnomalySky.soft(sky, eye, from, to, axis.scale(girth * 1.6D), axis.scale(girth * 1D), 0xFFF4D0, 1F, 0.25F);
            // a glyph riding up the beam
            double ride = (time * 0.42D + i * 0.3D) % 1D;
            // ride repeats every 1/0.42, about 2.4 time units, and the glyph's alpha falls from
            // 0.9 at the beam's foot to 0 at its top.
            Vec3 glyph = from.lerp(to, ride);
            AnomalySky.soft(sky, eye, glyph, glyph.add(0D, 10D, 0D), axis.scale(girth * 3.6D), axis.scale(girth * 1.2D),
                0xFFFFFF, (float) (0.9D * (1D - ride)), 0F);
        }
    }

    /** A ring of banners around the hollow, drawn only within range of it. */
    private static void hollow(SkyMesh sky, Vec3 eye, BuriedWorld world) {
        // Only the horizontal distance to the hollow is used; beyond 1400 nothing is drawn.
        Vec3 rim = world.hollow();
        double dx = rim.x - eye.x, dz = rim.z - eye.z;
        double distance = Math.hypot(dx, dz);
        if (distance > 1400D) return;
        // The banners are chords of a circle of radius 250 around the hollow, all at height -43,
        // with neighbouring chords sharing endpoints.
        int banners = Quality.low() ? 24 : 48;
        // Alpha is 0.42 up to 400 blocks and falls to 0.42 x 0.4 = 0.168 at 1400.
        float alpha = (float) (0.42D * (1D - 0.6D * StellarNebula.smooth(400D, 1400D, distance)));
        double outward = 250D;
        for (int b = 0; b < banners; b++) {
            double angle = b * Math.PI * 2D / banners;
            double next = (b + 1) * Math.PI * 2D / banners;
            Vec3 a = new Vec3(rim.x + Math.cos(angle) * outward, -43D, rim.z + Math.sin(angle) * outward);
            Vec3 c = new Vec3(rim.x + Math.cos(next) * outward, -43D, rim.z + Math.sin(next) * outward);
            // Perpendicular to the chord and to the sight line to its midpoint, so each banner
            // faces the viewer.
            Vec3 face = c.subtract(a).cross(a.add(c).scale(0.5D).subtract(eye));
            if (face.lengthSqr() < 1.0E-9D) continue;
            face = face.normalize();
            AnomalySky.soft(sky, eye, a, c, face.scale(9D), face.scale(9D), 0x8CB4F0, alpha * 0.6F, alpha * 0.6F);
            AnomalySky.soft(sky, eye, a, c, face.scale(2.5D), face.scale(2.5D), 0xE8F4FF, alpha, alpha);
        }
    }

    /** Fiery columns rising from each plume site, flickering at their bases. */
    private static void plumes(SkyMesh sky, Vec3 eye, BuriedWorld world, double time) {
        // Segment count depends on quality: 12 high, 6 low, otherwise 9.
        int segs = Quality.high() ? 12 : Quality.low() ? 6 : 9;
        boolean glow = Quality.glow();
        double climb = 620D;
        Vec3[] plumes = world.plumes();
        for (int p = 0; p < plumes.length; p++) {
            Vec3 foot = plumes[p];
            double ground = Math.hypot(foot.x - eye.x, foot.z - eye.z);
            // Plumes more than 2600 blocks away horizontally are skipped; falloff then dims the
            // rest from 1 down to 0.55 between 700 and 2400.
            if (ground > 2600D) continue;
            float falloff = (float) (1D - 0.45D * StellarNebula.smooth(700D, 2400D, ground));
            Vec3 previous = null;
            // segs + 1 points give segs strips; the first point only seeds previous.
            for (int s = 0; s <= segs; s++) {
                double f = (double) s / segs;
                // Sway is scaled by f, so the foot stays fixed and only the top swings, up to 10
                // in x and 8 in z.
                double sway = Math.sin(time * 0.5D + p * 1.9D + f * 3.2D) * 10D * f;
                Vec3 point = new Vec3(foot.x + sway, foot.y - 6D + climb * f,
                    foot.z + Math.cos(time * 0.4D + p + f * 2.6D) * 8D * f);
                if (previous != null) {
                    double f0 = (double) (s - 1) / segs;
                    Vec3 side = point.subtract(previous).cross(previous.add(point).scale(0.5D).subtract(eye));
                    if (side.lengthSqr() > 1.0E-9D) {
                        side = side.normalize();
                        // Width factor stays 1 below f = 0.72 and flares to 5.5 at the top, while
                        // alpha drops to 0.15 there.
                        double w0 = 1D + 4.5D * StellarNebula.smooth(0.72D, 1D, f0);
                        double w1 = 1D + 4.5D * StellarNebula.smooth(0.72D, 1D, f);
                        float a0 = (float) (1D - 0.85D * StellarNebula.smooth(0.7D, 1D, f0)) * falloff;
                        float a1 = (float) (1D - 0.85D * StellarNebula.smooth(0.7D, 1D, f)) * falloff;
                        float flick = 0.9F + 0.1F * (float) Math.sin(time * 3.1D + p * 2D + s);
                        if (glow) AnomalySky.soft(sky, eye, previous, point, side.scale(120D * w0), side.scale(120D * w1),
                            0xC8401A, 0.2F * a0, 0.2F * a1);
                        AnomalySky.soft(sky, eye, previous, point, side.scale(46D * w0), side.scale(46D * w1),
                            0xFF8A3C, 0.4F * a0 * flick, 0.36F * a1 * flick);
                        AnomalySky.soft(sky, eye, previous, point, side.scale(15D * w0), side.scale(15D * w1),
                            0xFFF0D0, 0.8F * a0, 0.8F * a1);
                    }
                }
                previous = point;
            }
            // glow band across the base, facing the viewer
            Vec3 hearth = new Vec3(foot.x, foot.y + 4D, foot.z);
            // The base band runs horizontally across the line of sight; the lengthSqr check avoids
            // normalizing a zero vector when the viewer stands almost over the foot.
            Vec3 toward = new Vec3(foot.x - eye.x, 0D, foot.z - eye.z);
            if (toward.lengthSqr() > 1D && glow) {
                Vec3 thwart = new Vec3(-toward.z, 0D, toward.x).normalize();
                AnomalySky.soft(sky, eye, hearth.subtract(thwart.scale(150D)), hearth.add(thwart.scale(150D)),
                    new Vec3(0D, 46D, 0D), new Vec3(0D, 46D, 0D), 0xFF7A2C, 0.3F * falloff, 0.3F * falloff);
            }
            if (Quality.skyMotion()) for (int e = 0; e < 3; e++) { // embers loft
                // Three embers are spaced a third of a cycle apart, and each plume is offset by
                // 0.37; they climb to 0.8 x 620 = 496 above the foot.
                double f = (time * 0.07D + e / 3D + p * 0.37D) % 1D;
                Vec3 ember = new Vec3(foot.x, foot.y + climb * 0.8D * f, foot.z);
                Vec3 head = ember.add(0D, 26D, 0D);
                Vec3 streak = head.subtract(ember).cross(ember.subtract(eye));
                if (!(streak.lengthSqr() > 1.0E-9D)) continue;
                // The ember fades in over the first sixth of its climb and out linearly after,
                // e.g. f = 0.1 gives 0.6 x 0.9 = 0.54.
                float fade = (float) (Math.min(1D, f * 6D) * (1D - f)) * falloff;
                AnomalySky.soft(sky, eye, ember, head, streak.normalize().scale(16D), streak.normalize().scale(12D),
                    0xFFFFFF, 0.6F * fade, 0F);
            }
        }
    }

    /**
     * Below the horizon the sky becomes a streaked molten surface whose colour moves from orange
     * to pale gold as noise rises.
     */
    private static int ocean(int tint, Vec3 dir, double altitude, double wrap) {
        double fold = StellarNebula.fbm(dir.x * 2.4D - 2D, dir.y * 2.4D, dir.z * 2.4D + 6D, 4);
        // Ramps in as the altitude falls from 0.5 to -7, and blends at most 96% of the water
        // colour.
        double under = StellarNebula.smooth(0.5D, -7D, altitude);
        double noise = StellarNebula.fbm(dir.x * 9D, dir.y * 70D, dir.z * 9D, 3);
        int water = Rgb.mix(0xE8862A, 0xFFE2A0, (float) StellarNebula.smooth(0.45D, 0.8D, noise));
        tint = Rgb.mix(tint, StellarNebula.scale(water, (float) (0.72D + 0.28D * noise)), (float) (under * 0.96D));
        // glow along the horizon
        double seam = StellarNebula.smooth(34D, 0D, altitude) * (1D - under);
        // seam is squared so the glow tightens toward the horizon, and it is multiplied by 1 -
        // under so it does not shine through the surface.
        tint = StellarNebula.add(tint, StellarNebula.scale(0xFF9A3C, (float) (seam * seam * (0.5D + 0.35D * fold))));
        tint = StellarNebula.add(tint, StellarNebula.scale(0xFFE0B0, (float) (StellarNebula.smooth(8D, 0D, altitude) * (1D - under) * 0.45D)));
        // darkening high up
        tint = Rgb.mix(tint, 0x140C0A, (float) (StellarNebula.smooth(30D, 70D, altitude) * 0.55D));
        // bright speckles high in the sky
        double rust = StellarNebula.fbm(dir.x * 14D + 3D, dir.y * 14D, dir.z * 14D - 5D, 3);
        // Speckles need rust noise above 0.74 and appear only as altitude rises from 18 to 55.
        return StellarNebula.add(tint, StellarNebula.scale(0xFFB868, (float) (StellarNebula.smooth(0.74D, 0.92D, rust) * 0.4D * StellarNebula.smooth(18D, 55D, altitude))));
    }

    /** Field lines arching over the viewer, strength pulsing along each one. */
    private static void fieldLines(SkyMesh sky, Vec3 eye, double time) {
        // Line count depends on quality: 7 high, 4 low, otherwise 6; links is the segment count
        // per line.
        int lines = Quality.high() ? 7 : Quality.low() ? 4 : 6;
        int links = Quality.low() ? 8 : 12;
        boolean glow = Quality.glow();
        double reach = 900D;
        for (int line = 0; line < lines; line++) {
            // The lines fan evenly across 150 degrees, e.g. with 7 lines the offsets are -75, -50,
            // ..., 75, and with 4 lines -75, -25, 25, 75.
            double thwart = Math.toRadians((line - (lines - 1) / 2D) * (150D / (lines - 1)));
            Vec3 previous = null;
            float previousGlow = 0F;
            for (int i = 0; i <= links; i++) {
                // polar sweeps from 6 to 174 degrees, taking each unit direction from the -z
                // horizon over the top to the +z horizon, tilted sideways by thwart; the points
                // sit on a 900-block sphere around the eye.
                double polar = Math.toRadians(6D + 168D * i / links);
                Vec3 dir = new Vec3(Math.sin(polar) * Math.sin(thwart), Math.sin(polar) * Math.cos(thwart), -Math.cos(polar));
                Vec3 link = eye.add(dir.scale(reach));
                // strength pulses along the line, fading toward its ends
                float surge = 0.55F + 0.45F * (float) Math.sin(time * 0.9D - i * 0.7D + line * 1.3D);
                // The sin(polar) factor dims the ends, e.g. sin 6 degrees is about 0.10, while the
                // surge term travels along the line over time.
                float locate = (float) Math.sin(polar) * (0.5F + 0.5F * surge);
                if (previous != null && dir.y > -0.04D) {
                    Vec3 face = link.subtract(previous).cross(dir).normalize();
                    if (glow) AnomalySky.soft(sky, eye, previous, link, face.scale(70D), face.scale(70D),
                        0x6040E0, 0.2F * previousGlow, 0.2F * locate);
                    AnomalySky.soft(sky, eye, previous, link, face.scale(26D), face.scale(26D),
                        0x20E890, 0.42F * previousGlow, 0.42F * locate);
                    AnomalySky.soft(sky, eye, previous, link, face.scale(5D), face.scale(5D),
                        0x80FFD0, 0.5F * previousGlow, 0.5F * locate);
                }
                // The start point's alpha is carried into the next strip so brightness changes
                // smoothly between links.
                previous = link;
                previousGlow = locate;
            }
        }
    }

    /** Glowing columns over each column base, with strands twisting around them up close. */
    private static void columns(SkyMesh sky, Vec3 eye, IronOcean ocean, double time) {
        // Ring count sets vertical samples per strand; distant columns use max(5, rings / 2) of
        // them.
        int rings = Quality.high() ? 14 : Quality.low() ? 7 : 10;
        double climb = 560D;
        for (IronOcean.Column column : ocean.columns()) {
            Vec3 foot = column.base();
            double ground = Math.hypot(foot.x - eye.x, foot.z - eye.z);
            if (ground > 2400D) continue;
            boolean close = ground < 700D;
            // Within 700 blocks there are 2 or 4 twisting strands, otherwise 1; the shaft loop
            // starts at -1 for the central column.
            int shafts = close ? (Quality.low() ? 2 : 4) : 1;
            float falloff = (float) (1D - 0.4D * StellarNebula.smooth(600D, 2200D, ground));
            double spin = time * 0.35D + column.index() * 1.7D;
            for (int shaft = -1; shaft < shafts; shaft++) {
                Vec3 previous = null;
                int swaps = close ? rings : Math.max(5, rings / 2);
                for (int s = 0; s <= swaps; s++) {
                    double f = (double) s / swaps;
                    // The radius narrows in the middle and flares at the top, e.g. as multiples of
                    // column.radius(): 2.0 at f = 0, about 1.08 at f = 0.5, and 3.1 at f = 1.
                    double radius = column.radius() * (0.7D + 1.3D * Math.pow(1D - f, 4D) + 2.4D * Math.pow(f, 3D));
                    // The central column only sways in x, up to 4 blocks at the top; the strands
                    // orbit at the current radius.
                    Vec3 p;
                    if (shaft < 0) p = new Vec3(foot.x + Math.sin(time * 0.4D + f * 5D + column.index()) * 4D * f,
                        foot.y + climb * f, foot.z);
                    else {
                        // Strands are spread evenly by 2 pi / shafts and twist 9 radians over the
                        // full height; spin advances over time and is offset per column.
                        double swing = spin + shaft * Math.PI * 2D / shafts + f * 9D; // barber-pole twist
                        p = new Vec3(foot.x + Math.cos(swing) * radius, foot.y + climb * f, foot.z + Math.sin(swing) * radius);
                    }
                    if (previous != null) {
                        Vec3 side = p.subtract(previous).cross(previous.add(p).scale(0.5D).subtract(eye));
                        if (side.lengthSqr() > 1.0E-9D) {
                            side = side.normalize();
                            // Alpha drops to 0.2 over the top quarter of the height and is scaled
                            // by the distance falloff.
                            float fade = (float) (1D - 0.8D * StellarNebula.smooth(0.75D, 1D, f)) * falloff;
                            if (shaft < 0) { // the central column
                                if (close && Quality.glow()) AnomalySky.soft(sky, eye, previous, p, side.scale(radius * 2.6D), side.scale(radius * 2.6D),
                                    0xE0621C, 0.14F * fade, 0.14F * fade);
                                AnomalySky.soft(sky, eye, previous, p, side.scale(radius * 1.1D), side.scale(radius * 1.1D),
                                    0xFF9A3C, 0.26F * fade, 0.26F * fade);
                                AnomalySky.soft(sky, eye, previous, p, side.scale(radius * 0.4D), side.scale(radius * 0.4D),
                                    0xFFE8B8, 0.42F * fade, 0.42F * fade);
                            } else AnomalySky.soft(sky, eye, previous, p, side.scale(radius * 0.22D), side.scale(radius * 0.22D),
                                0xFFE2A8, 0.5F * fade, 0.5F * fade);
                        }
                    }
                    previous = p;
                }
            }
        }
    }

    /**
     * NaN means there is no earlier sample; winding resets it whenever no coil is shown, so the
     * next sample cannot produce a false jump.
     */
    private static double windBearing = Double.NaN; // bearing of the viewer around the coil

    /**
     * Either 1 or -1; it flips the direction in which angle advances with v in the strand loop and
     * in coil().
     */
    private static int windSense = 1; // direction the coil winds, following the viewer's motion around it

    private static void winding(SkyMesh sky, Vec3 eye, IronOcean ocean, double time) {
        // level is the number of turns to draw, and the second value is a one-based column index;
        // a zero level or an out-of-range index draws nothing.
        float level = FarClient.place("coil");
        int index = Math.round(FarClient.place2("coil")) - 1;
        if (level <= 0F || index < 0 || index >= ocean.columns().size()) { windBearing = Double.NaN; return; }
        IronOcean.Column coil = ocean.columns().get(index);
        Vec3 foot = coil.base();
        double ground = Math.hypot(eye.x - foot.x, eye.z - foot.z);
        // The coil radius is at least column radius + 8, otherwise two thirds of the horizontal
        // distance capped at 80, e.g. radius 20 with ground 60 gives 39.6, and ground 300 gives
        // 80.
        double carry = Math.max(coil.radius() + 8D, Math.min(80D, ground * 0.66D));
        // The coil starts at v = 0 on the viewer's bearing, so the top of the winding sits between
        // the column and the viewer.
        double bearing = Math.atan2(eye.z - foot.z, eye.x - foot.x);
        if (!Double.isNaN(windBearing)) {
            // The bearing change since the last call, wrapped to degrees; only changes between
            // 0.02 and 45 set the sense, so jitter and large jumps keep the previous direction.
            double carried = Mth.wrapDegrees(Math.toDegrees(bearing - windBearing));
            if (Math.abs(carried) > 0.02D && Math.abs(carried) < 45D) windSense = carried > 0D ? 1 : -1;
        }
        windBearing = bearing;
        int strands = Quality.low() ? 2 : 3;
        int spacing = Quality.high() ? 30 : Quality.low() ? 14 : 22;
        int subdiv = 3;
        boolean glow = Quality.glow();
        // At most 3 turns are drawn; built is the fractional part, e.g. level 2.4 with spacing 22
        // gives built 0.4 and segs = ceil(52.8) = 53.
        double turns = Math.min(level, 3F);
        double built = turns - Math.floor(turns);
        int segs = (int) Math.ceil(turns * spacing);
        // With sky motion off the banding pattern stays still.
        double spin = Quality.skyMotion() ? time * 4.5D : 0D;
        for (int strand = 0; strand < strands; strand++) {
            // Strands are offset downward by even fractions of a lap, e.g. 3 strands drop by 0,
            // about 4.67 and about 9.33.
            double drop = strand * LAP_PITCH / strands;
            Vec3 prev = null, prevTan = null, prevSide = null;
            float prevA = 0F;
            Vec3 pcore = null, pcoreSide = null;
            float pcoreA = 0F;
            double pu = 0D;
            double pv = 0D;
            for (int s = 0; s <= segs; s++) {
                // Clamped so the last sample falls exactly at turns when turns x spacing is not a
                // whole number.
                double u = Math.min(turns, (double) s / spacing);
                // subdivide where the span passes a point seen edge-on, or comes close to one
                int reps = s > 0 && edge(carry, ground, pv, u) ? subdiv : 1;
                for (int r = 1; r <= reps; r++) {
                    double v = pv + (u - pv) * r / reps;
                    double angle = bearing - windSense * v * Math.PI * 2D;
                    // Each strand starts 12 above the eye minus its drop and descends LAP_PITCH
                    // per turn.
                    Vec3 p = new Vec3(foot.x + Math.cos(angle) * carry, eye.y + 12D - drop - v * LAP_PITCH,
                        foot.z + Math.sin(angle) * carry);
                    // banding along the strand, dimmer on the newest partial turn
                    boolean fresh = v < built;
                    float banding = (float) (0.78D + 0.22D * Math.sin(v * Math.PI * 2D * 5D + spin + strand * 2.1D));
                    // The cosine term gives 1.0 at whole turns, on the viewer's side, and 0.2 at
                    // half turns, on the far side; samples with v below built get 80% of that.
                    float shade = (float) (0.6D + 0.4D * Math.cos(v * Math.PI * 2D)) * banding * (fresh ? 0.8F : 1F);
                    // fade where the strand runs along the line of sight
                    double rate = windSense * carry * Math.PI * 2D;
                    Vec3 sight = p.subtract(eye);
                    Vec3 tan = new Vec3(Math.sin(angle) * rate, -LAP_PITCH, -Math.cos(angle) * rate).cross(sight);
                    // The cross product's length over the product of lengths is the sine of the
                    // angle between strand and sight; 196 adds the vertical part of the tangent's
                    // squared length, and sines below 0.08 give zero, reaching full at 0.38.
                    float ring = shade * (float) Mth.clamp((Math.sqrt(tan.lengthSqr()
                        / ((rate * rate + 196D) * Math.max(1.0E-9D, sight.lengthSqr()))) - 0.08D) / 0.3D, 0D, 1D);
                    // across also hides points seen almost edge-on, and the (turns - v) term
                    // tapers the strand over its last tenth of a turn.
                    float fade = ring * (float) (Mth.clamp(across(carry, ground, v) / 0.06D, 0D, 1D)
                        * Mth.clamp((turns - v) / 0.1D, 0D, 1D));
                    // The wide glow needs across above 0.1 and reaches full at 0.4, so it vanishes
                    // earlier than the thin strand.
                    float wide = fade * (float) Mth.clamp((across(carry, ground, v) - 0.1D) / 0.3D, 0D, 1D);
                    // keep the ribbon's side vector from flipping between samples
                    Vec3 lean = tan.lengthSqr() > 1.0E-9D ? tan.normalize() : prevTan;
                    if (lean != null && prevTan != null && lean.dot(prevTan) < 0D) lean = lean.scale(-1D);
                    // Width ramps from 0 at v = 0 to full at v = 0.05, so the strand starts as a
                    // point at the flare.
                    Vec3 strap = lean == null ? null : lean.scale(Mth.clamp(v / 0.05D, 0D, 1D));
                    // Segments nearly invisible at both ends are skipped, and the next check drops
                    // any whose midpoint is within 8 blocks of the eye (64 is 8 squared).
                    if (prev != null && strap != null && prevSide != null && (prevA > 0.004F || fade > 0.004F)) {
                        if (prev.add(p).scale(0.5D).distanceToSqr(eye) >= 64D) AnomalySky.soft(sky, eye, prev, p, prevSide,
                            strap, pu < built ? 0x60FFD0 : 0xB8FFF0, 0.95F * prevA, 0.95F * fade);
                    }
                    // the glow is drawn once per segment, not per subdivision
                    if (glow && r == reps) {
                        if (pcore != null && strap != null && pcoreSide != null && (pcoreA > 0.004F || wide > 0.004F))
                            if (pcore.add(p).scale(0.5D).distanceToSqr(eye) >= 64D) AnomalySky.soft(sky, eye, pcore, p, pcoreSide,
                                strap.scale(3.4D), 0x7040E0, 0.36F * pcoreA, 0.36F * wide);
                        // The glow keeps its own start point so one strip spans each whole segment
                        // even when it was subdivided; its side is 3.4 times the strand width.
                        pcore = p;
                        pcoreSide = strap == null ? null : strap.scale(3.4D);
                        pcoreA = wide;
                    }
                    prev = p; prevTan = lean; prevSide = strap; prevA = fade; pu = v;
                }
                // pv must advance only after the sub-samples, because they interpolate from it.
                pv = u;
            }
            // round(turns x 2) sparks, at least one; as time grows u falls from turns to 0, so
            // each spark climbs toward the top of the coil.
            if (glow) for (int e = 0; e < Math.max(1, (int) Math.round(turns * 2D)); e++) {
                double u = turns * (1D - (time * 0.11D + (double) e / Math.max(1, (int) Math.round(turns * 2D)) + strand * 0.37D) % 1D);
                Vec3 e1 = coil(foot, carry, bearing, eye.y + 12D - drop, u);
                // Each spark is a 0.035-turn piece of the same strand path, clamped so it never
                // runs past the end.
                Vec3 e2 = coil(foot, carry, bearing, eye.y + 12D - drop, Math.min(turns, u + 0.035D));
                Vec3 side = e2.subtract(e1).cross(e1.subtract(eye));
                if (!(e1.distanceToSqr(eye) >= 64D && side.lengthSqr() > 1.0E-9D)) continue;
                float bright = (float) (0.6D + 0.4D * Math.cos(u * Math.PI * 2D));
                AnomalySky.soft(sky, eye, e1, e2, side.normalize().scale(2.2D), side.normalize().scale(0.8D),
                    0xFFFFFF, 0.95F * bright, 0F);
            }
        }
        // flare at the top of the coil
        Vec3 sun = coil(foot, carry, bearing, eye.y + 12D, 0D);
        Vec3 lens = sun.subtract(eye);
        // The flare sits at v = 0 of the undropped strand, where every winding begins, and is
        // skipped within 8 blocks of the eye.
        if (lens.lengthSqr() > 64D) {
            // Two perpendicular axes across the sight line give four tapering rays, two per loop
            // pass.
            Vec3[] basis = SkyMesh.basis(lens.normalize());
            float brightness = (float) (0.75D + 0.25D * Math.sin(time * 7D));
            double star = glow ? 9D : 6D;
            for (int axis = 0; axis < 2; axis++) { // the cross-flare
                Vec3 rays = basis[axis].scale(star);
                Vec3 half = basis[1 - axis].scale(1.2D);
                AnomalySky.soft(sky, eye, sun, sun.add(rays), half, half.scale(0.2D), 0xD8FFF4, 0.95F * brightness, 0F);
                AnomalySky.soft(sky, eye, sun, sun.subtract(rays), half, half.scale(0.2D), 0xD8FFF4, 0.95F * brightness, 0F);
            }
        }
    }

    /** Cosine of the angle between the horizontal sight line to the coil point at turn v and the coil's radius there. */
    private static double across(double carry, double ground, double v) {
        // By the law of cosines, the denominator is the horizontal distance from the eye to the
        // coil point, e.g. carry 40 and ground 100 give 60/60 = 1 at v = 0, and 40/107.7, about
        // 0.37, at v = 0.25.
        double cosine = Math.cos(v * Math.PI * 2D);
        return Math.abs(carry - ground * cosine) / Math.sqrt(Math.max(1.0E-9D, carry * carry + ground * ground - 2D * carry * ground * cosine));
    }

    /** True where the span from v0 to v1 passes a point seen edge-on, or comes close to one. */
    private static boolean edge(double carry, double ground, double v0, double v1) {
        // A sign change in carry - ground x cos between the span's ends means the across value hit
        // zero inside the span; ends below 0.22 also count as close.
        return (carry - ground * Math.cos(v0 * Math.PI * 2D)) * (carry - ground * Math.cos(v1 * Math.PI * 2D)) < 0D
            || Math.min(across(carry, ground, v0), across(carry, ground, v1)) < 0.22D;
    }

    /**
     * Must match the point formula in the strand loop, which the sparks and flare rely on to sit
     * on the strands.
     */
    private static Vec3 coil(Vec3 foot, double carry, double bearing, double top, double v) {
        double angle = bearing - windSense * v * Math.PI * 2D;
        return new Vec3(foot.x + Math.cos(angle) * carry, top - v * LAP_PITCH, foot.z + Math.sin(angle) * carry);
    }

    private static double ticks() {
        Minecraft mc = Minecraft.getInstance();
        // Game time plus the partial tick gives a smooth clock between ticks; with no level loaded
        // it is 0.
        return mc.level == null ? 0D : mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * The gate that turned uses; it is true only for the core_quarry id.
     */
    static boolean whole(@Nullable FarPlace place) {
        return place != null && "core_quarry".equals(place.id());
    }

    /** Tilts and spins the sky matrix for the Core Quarry; other places get it unchanged. */
    static Matrix4f turned(Matrix4f sheared, @Nullable FarPlace place) {
        // Other places get the very same matrix back; for the quarry a copy is tilted -50 degrees
        // about X, then spun about Y by CoreQuarry.turn in degrees, leaving the caller's matrix
        // unchanged.
        if (!whole(place)) return sheared;
        return new Matrix4f(sheared)
            .rotateX((float) Math.toRadians(-50D))
            .rotateY((float) Math.toRadians(CoreQuarry.turn(ticks())));
    }

    private static int quarry(Vec3 dir) {
        // latitude and longitude of the view direction
        double lat = Math.acos(Math.max(-1D, Math.min(1D, dir.y)));
        double lon = Math.atan2(dir.z, dir.x);
        double mottle = StellarNebula.fbm(dir.x * 2.3D + 4D, dir.y * 2.3D, dir.z * 2.3D - 7D, 4);
        double grain = StellarNebula.fbm(dir.x * 9D, dir.y * 9D + 3D, dir.z * 9D, 3);
        // The base is a dark blue mottle with a patchy red blend over it.
        int red = Rgb.mix(0x06050E, 0x1A1232, (float) mottle);
        red = Rgb.mix(red, 0x30101A, (float) (StellarNebula.smooth(0.5D, 0.8D,
            StellarNebula.fbm(dir.x * 1.4D - 9D, dir.y * 1.4D + 2D, dir.z * 1.4D, 3)) * 0.6D));
        // spiral bands winding from the pole
        double shear = 0.5D + 0.5D * Math.sin(3D * lon + 5.5D * lat + (mottle - 0.5D) * 2.6D);
        // Bands appear only once lat passes 0.05 to 0.3, outside the dark cap, and are halved
        // toward the nadir from 2.2 to 3.1.
        double shearing = StellarNebula.smooth(0.55D, 0.95D, shear) * (0.4D + 0.6D * grain)
            * StellarNebula.smooth(0.05D, 0.3D, lat) * (1D - 0.5D * StellarNebula.smooth(2.2D, 3.1D, lat));
        red = StellarNebula.add(red, StellarNebula.scale(0xC8501A, (float) (shearing * 0.8D)));
        // Only the brightest part of each band, with shear above 0.88, gets the pale core.
        red = StellarNebula.add(red, StellarNebula.scale(0xFFD890, (float) (StellarNebula.smooth(0.88D, 0.995D, shear) * shearing)));
        // meridian and parallel lines
        double bar = Math.abs(Math.sin(8D * lon));
        double outside = StellarNebula.smooth(0.05D, 0.3D, lat) * (1D - StellarNebula.smooth(2D, 2.7D, lat));
        // Meridians fall where sin(8 lon) is zero, 16 of them; multiplying by sin(lat) widens them
        // toward the poles, where the outside term fades them.
        red = StellarNebula.add(red, StellarNebula.scale(0x5078E0,
            (float) (StellarNebula.smooth(0.09D, 0D, bar * Math.sin(lat)) * 0.6D * outside)));
        // Parallels fall where sin(9 lat) is zero, every pi/9 radians (20 degrees) of latitude.
        red = StellarNebula.add(red, StellarNebula.scale(0x4460B8,
            (float) (StellarNebula.smooth(0.07D, 0D, Math.abs(Math.sin(lat * 9D))) * 0.45D * outside)));
        // dark cap at the top pole, with a bright ring around it
        red = Rgb.mix(red, 0x020206, (float) (StellarNebula.smooth(0.17D, 0.06D, lat) * 0.92D));
        // A thin bright ring about 0.04 wide at lat 0.18, just outside the dark cap.
        red = StellarNebula.add(red, StellarNebula.scale(0xFF9A40, (float) (StellarNebula.smooth(0.04D, 0D, Math.abs(lat - 0.18D)) * 0.85D)));
        // a second pole, tilted 50 degrees toward +z
        double tilt = Math.toRadians(50D);
        // cant is the angle between the view direction and the unit axis (0, cos 50, sin 50); it
        // drives a blue halo within 0.6, a white disc inside about 0.1 to 0.17, and a ring at
        // 0.15.
        double cant = Math.acos(Math.max(-1D, Math.min(1D, dir.y * Math.cos(tilt) + dir.z * Math.sin(tilt))));
        red = StellarNebula.add(red, StellarNebula.scale(0x3CA8F0, (float) (StellarNebula.smooth(0.6D, 0.12D, cant) * 0.55D)));
        red = Rgb.mix(red, 0xE8FAFF, (float) (StellarNebula.smooth(0.17D, 0.1D, cant) * 0.95D));
        return StellarNebula.add(red, StellarNebula.scale(0xFFFFFF, (float) (StellarNebula.smooth(0.035D, 0D, Math.abs(cant - 0.15D)) * 0.9D)));
    }

    /** The light column rising from the quarry shaft, motes along it, and a turning cross at the window direction. */
    private static void quarryLive(SkyMesh sky, Vec3 eye, CoreQuarry quarry) {
        double ticks = ticks();
        // Converts ticks to seconds at the game's 20 ticks per second.
        double time = ticks / 20D;
        boolean shifted = CoreQuarry.open(ticks);
        Vec3 sun = CoreQuarry.window(ticks);
        Vec3 pole = quarry.shaft();
        boolean glow = Quality.glow();
        boolean low = Quality.low();
        int segs = low ? 5 : 10;
        // The column's lean follows the window once sun.y passes 0.62; at 0 the axis points
        // straight up, at 1 it is the window direction.
        double marchingL = StellarNebula.smooth(0.62D, 0.97D, sun.y);
        Vec3 axis = new Vec3(sun.x * marchingL, 1D - marchingL + sun.y * marchingL, sun.z * marchingL).normalize();
        // Alpha scale: 1 when open, otherwise 0.8 to 1 as the lean increases.
        float story = shifted ? 1F : 0.8F + 0.2F * (float) marchingL;
        double wide = shifted ? 1.25D : 1D;
        Vec3 prev = null;
        // Points follow 300b up plus 760b squared along the axis, e.g. at b = 0.5 that is 150 up
        // and 190 along the axis, at the top 300 and 760.
        for (int s = 0; s <= segs; s++) {
            double b = (double) s / segs;
            // the column bends toward the window direction as it climbs
            Vec3 p = pole.add(0D, 300D * b, 0D).add(axis.scale(760D * b * b));
            if (prev != null) {
                Vec3 side = p.subtract(prev).cross(prev.add(p).scale(0.5D).subtract(eye));
                if (side.lengthSqr() > 1.0E-9D) {
                    side = side.normalize();
                    // Widths grow to 2.2 times at the top while alpha falls to half.
                    double w0 = wide * (1D + 1.2D * (s - 1) / segs);
                    double w1 = wide * (1D + 1.2D * b);
                    float a0 = (float) (1D - 0.5D * (s - 1) / segs) * story;
                    float a1 = (float) (1D - 0.5D * b) * story;
                    float flick = 0.92F + 0.08F * (float) Math.sin(time * 2.7D + s);
                    if (glow) AnomalySky.soft(sky, eye, prev, p, side.scale(40D * w0), side.scale(40D * w1),
                        shifted ? 0x3CA8F0 : 0xD86A1C, 0.26F * a0, 0.26F * a1);
                    AnomalySky.soft(sky, eye, prev, p, side.scale(14D * w0), side.scale(14D * w1),
                        shifted ? 0x8CD8FF : 0xFFB458, 0.5F * a0 * flick, 0.46F * a1 * flick);
                    AnomalySky.soft(sky, eye, prev, p, side.scale(5D * w0), side.scale(5D * w1), 0xFFFFFF, a0, a1);
                    // The extra thin white core is dropped at low quality.
                    if (!low) AnomalySky.soft(sky, eye, prev, p, side.scale(2.4D * w0), side.scale(2.4D * w1), 0xFFFFFF, a0, a1);
                }
            }
            prev = p;
        }
        if (Quality.skyMotion()) for (int m = 0; m < 4; m++) { // motes rising along the column
            // Four motes a quarter cycle apart follow the same curve as the column, so they stay
            // on it.
            double d = (time * 0.09D + m / 4D) % 1D;
            Vec3 mote = pole.add(0D, 300D * d, 0D).add(axis.scale(760D * d * d));
            Vec3 mhead = mote.add(0D, 30D, 0D);
            Vec3 mstreak = mhead.subtract(mote).cross(mote.subtract(eye));
            if (!(mstreak.lengthSqr() > 1.0E-9D)) continue;
            float fade = (float) (Math.min(1D, d * 6D) * (1D - d)) * story;
            AnomalySky.soft(sky, eye, mote, mhead, mstreak.normalize().scale(9D * wide), mstreak.normalize().scale(6D * wide),
                0xFFFFFF, 0.7F * fade, 0F);
        }
        // The cross is drawn only when the window is at most slightly below the horizon.
        if (sun.y > -0.05D) { // a turning cross where the window sits in the sky
            Vec3 hub = eye.add(sun.scale(900D));
            // The spoke is made perpendicular to the window direction with a fixed reference
            // vector, rotated about it by turn, and rim is then rebuilt from the rotated spoke.
            Vec3 spoke = sun.cross(new Vec3(0.3D, 0.2D, 1D)).normalize();
            Vec3 rim = sun.cross(spoke).normalize();
            double turn = time * 0.12D;
            spoke = spoke.scale(Math.cos(turn)).add(rim.scale(Math.sin(turn)));
            rim = sun.cross(spoke).normalize();
            // Arms 0 and 1 extend along spoke and rim, arms 2 and 3 the opposite ways; open
            // doubles their length and raises alpha from 0.5 to 0.9.
            double bar = shifted ? 300D : 150D;
            float dim = shifted ? 0.9F : 0.5F;
            for (int bar2 = 0; bar2 < 4; bar2++) {
                Vec3 long2 = bar2 % 2 == 0 ? spoke : rim;
                Vec3 short2 = bar2 % 2 == 0 ? rim : spoke;
                AnomalySky.soft(sky, eye, hub, hub.add(long2.scale(bar2 < 2 ? bar : -bar)), short2.scale(16D),
                    short2.scale(3D), 0xD8F4FF, dim, 0F);
            }
        }
    }

}
