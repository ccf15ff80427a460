package me.welbevik.unbound.client.space.stellar;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * The schematic of the Galaxy the jump plays to: an overhead view of the disk, with the Sun
 * twenty-six thousand seven hundred light-years from the Core, the four arms drawn in logarithmic
 * spirals, star fields around the two systems that matter, ring markers on them and an arc between
 * them. The camera rises from the origin, pulls out to the whole disk, holds, then dives onto the
 * destination. Only the disk is painted into a texture, and it is painted on another thread; the
 * fields, the arc and the streaks are a few shapes, so they are drawn every frame by the additive
 * pipelines like the rest of the overlay.
 */
public final class GalaxyView {

    /**
     * The Sun's distance from the Core, in light-years.
     */
    public static final double SUN_RADIUS = 26_700.0;
    /**
     * The rendered half-width of the disk, in light-years.
     */
    public static final double EXTENT = 60_000;
    /**
     * The length of the whole sequence, in seconds.
     */
    static final float LENGTH = 6.15f;

    private static final int SUN = 0xFFE8B0;

    //#region Galaxy map

    /**
     * The pitch of the arms' logarithmic spirals, in radians.
     */
    private static final double PITCH = 0.2728;
    /**
     * Arm 0's centre is at PERSEUS + ln(r / 1000) / PITCH, so this offset puts it straight down
     * the -y axis, on the Sun's side, at r = 33,000 ly. The other three arms follow at quarter
     * turns.
     */
    private static final double PERSEUS = -Math.PI / 2.0 - Math.log(33) / PITCH;
    /**
     * Chosen the same way, so the spur's centre line crosses -y at r = 26,700 ly: it passes
     * through the Sun, which plane() puts at (0, -SUN_RADIUS).
     */
    private static final double SPUR = -Math.PI / 2.0 - Math.log(26.7) / PITCH;
    /**
     * The angle of the central bar.
     */
    private static final double BAR = PERSEUS + Math.log(9) / PITCH;

    private static final Identifier GALAXY = ModCommon.id("dynamic/star_jump_galaxy");
    private static final Identifier SOFT = ModCommon.id("dynamic/star_jump_soft");

    private static @Nullable CompletableFuture<int[]> pending;
    private static int pendingSide;
    private static int side;
    private static boolean softReady;

    private GalaxyView() {
    }

    /**
     * Starts painting the map texture off the render thread, at the side the quality setting asks
     * for, unless it is already painted at that side or under way.
     */
    static void prepare() {
        final int s = Quality.low() ? 512 : 1024;
        // Only one paint runs at a time. If the quality changes while a paint is running, that
        // paint still finishes at its old side, and a later call starts the new one.
        if (side == s || pending != null) {
            return;
        }

        pendingSide = s;
        pending = CompletableFuture.supplyAsync(() -> {
            final long start = System.currentTimeMillis();
            final int[] pixels = paint(s);
            ModCommon.LOGGER.debug("Galaxy of the interstellar jump drawn in {} ms ({}x{})",
                    System.currentTimeMillis() - start, s, s);
            return pixels;
        });
    }

    private static boolean ready() {
        // Polled on every call. The future is cleared before the upload, so a failed paint or
        // upload is logged once and not retried on every frame. side only changes on success, so a
        // failure leaves the last good map in use, or none. If the paint threw, join() throws it
        // wrapped in a CompletionException, which is caught below.
        if (pending != null && pending.isDone()) {
            final CompletableFuture<int[]> done = pending;
            pending = null;
            try {
                upload(GALAXY, done.join(), pendingSide, false);
                side = pendingSide;
            } catch (final RuntimeException e) {
                ModCommon.LOGGER.warn("Galaxy of the interstellar jump could not be drawn", e);
            }
        }

        if (!softReady) {
            // The map stays unsmoothed so its stars keep sharp; the round sprites are smoothed.
            softReady = true;
            upload(SOFT, soft(64), 64, true);
            upload(IRIS, iris(128), 128, true);
        }

        return side > 0;
    }

    /**
     * Hands a prepared ARGB block to the texture manager under the given identifier. A smooth
     * texture samples linearly and clamps at the edge.
     */
    private static void upload(final Identifier id, final int[] argb, final int s, final boolean smooth) {
        // The instance initializer sets the sampler before any pixels are written.
        final DynamicTexture texture = new DynamicTexture(id::toString, s, s, false) {
            {
                if (smooth) {
                    this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                }
            }
        };
        final NativeImage image = texture.getPixels();
        // Without a pixel buffer, nothing is uploaded, but the texture is still registered under
        // the id.
        if (image != null) {
            for (int y = 0; y < s; y++) {
                for (int x = 0; x < s; x++) {
                    image.setPixel(x, y, argb[y * s + x]);
                }
            }

            texture.upload();
        }
        Minecraft.getInstance().getTextureManager().register(id, texture);
    }

    /**
     * A white soft round sprite, premultiplied: the one every glow of the overlay is stamped with.
     */
    private static int[] soft(final int s) {
        final int[] a = new int[s * s];
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                final double dx = (x + 0.5) / s * 2 - 1;
                final double dz = (y + 0.5) / s * 2 - 1;
                // Premultiplied, so every channel equals the alpha. Example: halfway out, 255 *
                // 0.5^2.2 ≈ 55. From the rim out it is 0.
                final int v = (int) Math.round(255 * Math.pow(1 - Math.min(1.0, Math.sqrt(dx * dx + dz * dz)), 2.2));
                a[y * s + x] = (v << 24) | (v << 16) | (v << 8) | v;
            }
        }

        return a;
    }

    /**
     * The limb of the closing iris: clear inside the aperture, opaque past it, feathered between.
     * Only the alpha carries the shape; the colour is white, for the view to tint.
     */
    private static int[] iris(final int s) {
        final int[] a = new int[s * s];
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                final double dx = (x + 0.5) / s * 2 - 1;
                final double dz = (y + 0.5) / s * 2 - 1;
                // Alpha is 0 within 0.75 of the half-width and 255 from 0.8 out. The square's
                // corners, out to √2, are fully opaque, so the solid fills around the square meet
                // it without a seam.
                final double t = Num.smoothstep(IRIS_HOLE - 0.05, IRIS_HOLE, Math.sqrt(dx * dx + dz * dz));
                a[y * s + x] = ((int) Math.round(255 * t) << 24) | 0x00FFFFFF;
            }
        }

        return a;
    }

    // Paints the disk, in linear light: a bright core and bar, the disk under them, the four arms
    // and the local spur over it, and dust lanes along the major arms that darken what they cross.
    public static int[] paint(final int s) {
        final int[] pixels = new int[s * s];
        final double cosB = Math.cos(BAR);
        final double sinB = Math.sin(BAR);
        // Rows are painted in parallel. Each row only writes its own stretch of `pixels`.
        IntStream.range(0, s).parallel().forEach(y -> {
            for (int x = 0; x < s; x++) {
                final double lx = ((x + 0.5) / s * 2 - 1) * EXTENT;
                // Rows run top-down, so row 0 is +EXTENT and map +y points up the texture.
                final double ly = (1 - (y + 0.5) / s * 2) * EXTENT;
                final double r = Math.sqrt(lx * lx + ly * ly);
                final double theta = Math.atan2(ly, lx);

                // The bar, in its own frame: an elongated gaussian along its axis.
                final double u = lx * cosB + ly * sinB;
                final double v = -lx * sinB + ly * cosB;
                final double bar = Math.exp(-(u * u) / (2 * 6200.0 * 6200.0) - (v * v) / (2 * 1900.0 * 1900.0));
                final double core = Math.exp(-(r * r) / (2 * 2700.0 * 2700.0));
                final double trim = 1 - Num.smoothstep(40_000, 58_000, r);

                // Two noise fields at different scales, offset so they do not line up.
                final double belt = fbm(lx / 2600 + 11, ly / 2600 + 7, 4);
                final double hash = fbm(lx / 700 + 3, ly / 700 + 5, 3);
                final double disk = Math.exp(-r / 11_000) * trim * (0.6 + 0.5 * belt);

                double arm = 0;            // the arms at full width
                double flesh = 0;          // their narrower cores
                double dust = 0;           // the dust lanes along the major arms
                // Inside 5,000 ly the arms would be zero anyway, since `age` is 0 below 7,000. The
                // skip also keeps log(r / 1000) away from r = 0.
                if (r > 5_000) {
                    final double phase = Math.log(r / 1_000) / PITCH;
                    // The arms fade in past the bulge and out toward the rim.
                    final double age = Num.smoothstep(7_000, 11_000, r) * (1 - Num.smoothstep(42_000, 56_000, r));

                    for (int i = 0; i < 4; i++) {
                        final boolean major = i % 2 == 0;
                        // The minor arms are fainter, thinner and broken up by noise.
                        final double centre = PERSEUS + i * Math.PI / 2 + phase;
                        // Brought into [-π, π), so off * r is the distance along the circle from
                        // the arm's centre, in light-years. The thicknesses below are compared
                        // against that distance.
                        final double off = wrap(theta - centre);
                        // Example: at the Sun's radius, a major arm is 2,900 + 1,335 = 4,235 ly
                        // thick.
                        final double thickness = major ? 2900 + 0.05 * r : 1700 + 0.035 * r;
                        final double ribbon = Math.exp(-(off * r) * (off * r) / (thickness * thickness));
                        final double weight = (major ? 1.0 : 0.55)
                                * (major ? 1.0 : 0.08 + 0.92 * Num.smoothstep(0.36, 0.64, fbm(lx / 4200 + 91 * i, ly / 4200 + 57, 4)))
                                * age;
                        arm += weight * ribbon;
                        flesh += weight * Math.exp(-(off * r) * (off * r) / (0.45 * thickness * thickness));

                        if (major) {
                            // A lane a little off the centre of the arm; it darkens the light below.
                            final double ridge = (off * r - thickness * 0.55);
                            dust += 0.6 * age * Math.exp(-(ridge * ridge) / (0.03 * thickness * thickness));
                        }
                    }

                    // The local spur, confined to the Sun's side of the disk.
                    final double gap = wrap(theta - (SPUR + phase)) * r;
                    // The angle away from the -y direction. With a width of about 0.16 rad, the
                    // spur only shows near the Sun's side of the disk. The 1E6 keeps it to roughly
                    // a thousand light-years across its centre line.
                    final double normal = wrap(theta + Math.PI / 2);
                    final double seam = 0.5 * Math.exp(-(gap * gap) / 1E6) * Math.exp(-(normal * normal) / 0.0256);
                    arm += seam;
                    flesh += seam;
                }

                final double clouds = 0.25 + 1.25 * Math.pow(belt, 1.4);
                final double ordered = arm * clouds;
                final double loose = flesh * (clouds * (0.6 + 0.8 * hash));
                final double nebulae = Num.smoothstep(0.66, 0.80, fbm(lx / 850 + 41, ly / 850 + 73, 3)) * Math.min(1, loose * 1.3);

                // What the dust and a faint inner haze absorb, at most four fifths of the light.
                final double absorb = Math.min(0.80, (dust * (0.5 + 0.7 * hash)) + Num.smoothstep(0.60, 0.80, fbm(lx / 1700 + 21, ly / 1700 + 29, 3)) * 0.22 * (1 - Num.smoothstep(20_000, 40_000, r)));
                final double clear = 1 - absorb;
                final double bulge = core * 1.7 + bar * 1.05;

                double red = bulge * 1.0 + disk * 0.85 * 0.95 * clear + ordered * 0.42 * clear + loose * 0.2 * clear + nebulae * 0.95;
                double green = bulge * 0.84 + disk * 0.85 * 0.82 * clear + ordered * 0.52 * clear + loose * 0.32 * clear + nebulae * 0.34;
                double blue = bulge * 0.58 + disk * 0.85 * 0.66 * clear + ordered * 0.72 * clear + loose * 0.55 * clear + nebulae * 0.62;

                // Bright points scattered along the arms, more of them where the arms are denser.
                final double cell = Hashing.cell32(x, y, 17);
                // The threshold falls from 0.992 to 0.962 as `loose` rises to 1. The test is
                // hashed per pixel, so each texture side gives its own scatter of points.
                if (cell > 0.992 - 0.03 * Math.min(1, loose) && loose > 0.2) {
                    final double b = 0.45 + 0.55 * Hashing.cell32(x, y, 29);
                    red += b * 0.75;
                    green += b * 0.85;
                    blue += b * 1.10;
                }

                final double haze = 0.035 * Math.exp(-r / 24_000) * (1 - Num.smoothstep(50_000, 60_000, r));

                pixels[y * s + x] = pack(tone(red + haze * 0.8), tone(green + haze * 0.85), tone(blue + haze), x, y);
            }
        });

        return pixels;
    }

    /**
     * Packs a colour into ARGB: the brightness becomes a sixteen-level alpha and the hue forty levels
     * per channel, both with an ordered dither.
     */
    private static int pack(final double red, final double green, final double blue, final int x, final int y) {
        // The brightest channel, stretched so that 0.09 is full, sets the alpha.
        final double bright = Math.max(red, Math.max(green, blue));
        // The cut-off below means a brightest channel under 0.00036 packs to fully transparent.
        final double normal = Math.min(1, bright / 0.09);
        // Bayer values 0 to 15 are centred and scaled into about ±0.33 of one level. This breaks
        // the banding without moving a value by a whole level.
        final float dither = ((BAYER[(y & 3) * 4 + (x & 3)] - 7.5f) / 16) * 0.7f;

        // Too faint to show.
        if (normal < 0.004) {
            return 0;
        }

        // Sixteen alpha levels, with integer maths: normal 0.5 gives round(8 ± 0.33) * 255 / 16 =
        // 127, and normal 1 gives 255.
        final int a = Mth.clamp(Math.round((float) normal * 16 + dither) * 255 / 16, 0, 255);
        if (a == 0) {
            return 0;
        }

        // The channels are divided by the brightness, so the alpha carries it and the colour the hue.
        final double gain = 1 / Math.max(normal, 0.05);
        final int result = (a << 24) | (step(red * gain, dither) << 16) | (step(green * gain, dither) << 8) | step(blue * gain, dither);

        return result;
    }

    private static int step(final double c, final float dither) {
        final int levels = 40;
        // Forty levels: 20 gives 20 * 255 / 40 = 127, and 40 gives 255.
        return Mth.clamp(Math.round((float) Math.min(1, c) * levels + dither), 0, levels) * 255 / levels;
    }

    // The 4x4 Bayer threshold matrix for the ordered dither.
    private static final int[] BAYER = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5
    };

    /**
     * Exposure: an exponential curve that maps any brightness into [0, 1).
     */
    private static double tone(final double x) {
        // Example: a brightness of 1 maps to 1 - e^-1.55 ≈ 0.79. Negative sums are floored at 0.
        final double v = Math.max(0, x) * 1.55;
        return 1 - Math.exp(-v);
    }

    /**
     * Maps any angle into [-π, π). The correction handles a negative remainder: Java's % keeps the
     * sign of the dividend.
     */
    private static double wrap(double a) {
        a = (a + Math.PI) % (2 * Math.PI);
        if (a < 0) {
            a += 2 * Math.PI;
        }

        return a - Math.PI;
    }

    // Fractal value noise: octaves of noise, each twice as fine and half as strong as the last.
    private static double fbm(double x, double z, final int octaves) {
        double sum = 0;
        double amp = 0.5;
        double norm = 0;
        for (int i = 0; i < octaves; i++) {
            sum += noise(x, z) * amp;
            norm += amp;
            amp *= 0.5;
            // The 2.03 factor and the offsets keep each octave's lattice from lining up with the
            // one before.
            x = x * 2.03 + 17.3;
            z = z * 2.03 + 31.7;
        }
        // Dividing by the summed amplitudes keeps the result in the range of a single octave.
        return sum / norm;
    }

    private static double noise(final double x, final double z) {
        final int x0 = Mth.floor(x);
        final int z0 = Mth.floor(z);
        final double tx = x - x0;
        final double tz = z - z0;
        // The 3t² - 2t³ fade gives the lattice values smooth joins.
        final double sx = tx * tx * (3 - 2 * tx);
        final double sz = tz * tz * (3 - 2 * tz);
        return Mth.lerp(sz, Mth.lerp(sx, Hashing.cell32(x0, z0, 0), Hashing.cell32(x0 + 1, z0, 0)), Mth.lerp(sx, Hashing.cell32(x0, z0 + 1, 0), Hashing.cell32(x0 + 1, z0 + 1, 0)));
    }

    //#endregion
    //#region Planes

    /**
     * The map position of a system, in light-years from the Core: the Sun sits {@link #SUN_RADIUS}
     * along -y, and a system lies its light-years from the Sun in the direction of its longitude.
     * No system means the Sun.
     */
    public static double[] plane(final @Nullable StarPlace place) {
        if (place == null) {
            return new double[] {0, -SUN_RADIUS};
        }

        final double longitude = Math.toRadians(place.longitude());
        // Example: 1,000 ly at longitude 0 lies toward the Core, at (0, -25,700). At longitude 90
        // it lies along -x.
        return new double[] {-Math.sin(longitude) * place.lightYears(), -SUN_RADIUS + Math.cos(longitude) * place.lightYears()};
    }

    //#endregion
    //#region Projection

    /**
     * Projection: the light-year plane is turned about the focus by the spin and scaled to Ui pixels,
     * and only then tipped away by the pitch, with the lift raising a point off the plane. Keeping the
     * two apart keeps the turning of the map independent of how far it is tipped.
     */
    private record Camera(float x0, float y0, double fx, double fz, double scale, double spin, double pitch) {

        float x(final double x, final double y, final double lift) {
            final double X = x - fx;
            final double Y = y - fz;
            // Lift does not move x. It only raises a point on screen, by scale * lift *
            // sin(pitch), so at a pitch of 0 it has no effect.
            return x0 + (float) (scale * (Math.cos(spin) * X - Math.sin(spin) * Y));
        }

        float y(final double x, final double y, final double lift) {
            final double X = x - fx;
            final double Y = y - fz;
            final double rotatedY = Math.sin(spin) * X + Math.cos(spin) * Y;
            // Screen y grows downward, so map +y is subtracted to point up.
            return y0 - (float) (scale * (rotatedY * Math.cos(pitch) + lift * Math.sin(pitch)));
        }
    }

    //#endregion
    //#region Frame

    /**
     * Draws one frame of the whole sequence at one instant of it. {@code progress} is seconds into
     * the sequence, {@code veil} the opacity of the whole overlay.
     */
    static void draw(final GuiGraphicsExtractor g, final Ui.View v, final @Nullable StarPlace origin,
                          final @Nullable StarPlace target, final float progress, final float veil) {
        final boolean ready = ready();

        final double[] from = plane(origin);
        final double[] to = plane(target);
        // Floored at 60 ly, so an origin equal to the target still gives a non-zero starting
        // height (60 / 2.6 ≈ 23 ly) and a non-zero divisor for the arc's perpendicular.
        final double distance = Math.max(60, Math.hypot(to[0] - from[0], to[1] - from[1]));
        final int colour = target == null ? SUN : target.tint() & 0x00FFFFFF;
        final int start = origin == null ? SUN : origin.tint() & 0x00FFFFFF;

        final float x0 = v.width() / 2f;
        final float y0 = v.height() / 2f;

        // The view heights of the sequence, in light-years.
        final double start0 = distance / 2.6;      // close on the origin
        final double end = distance * 2.2;         // both systems in view
        final double wide = 100000;                // the whole disk
        final double up = 90000;                   // the hold over it
        final double went = 26;                    // close on the destination

        // The clock: 1.5 s rising from the origin, 1.8 s pulling out to the whole disk, 1.3 s of
        // hold, and the dive onto the destination for the rest.
        final double midX = (from[0] + to[0]) * 0.5;
        final double midZ = (from[1] + to[1]) * 0.5;
        final double upX = midX * 0.08;
        final double upZ = midZ * 0.08;

        final double eye;
        final double tiltX;
        final double tiltZ;
        final double pitch;
        if (progress < 1.5f) {
            final float t = Ui.easeInOut(progress / 1.5f);
            // Zoom is interpolated in log space so that it appears to move at a steady rate,
            // whatever the scale.
            eye = Math.exp(Mth.lerp(t, Math.log(start0), Math.log(end)));
            tiltX = Mth.lerp(t, from[0], midX);
            tiltZ = Mth.lerp(t, from[1], midZ);
            pitch = Math.toRadians(Mth.lerp(t, 10, 24));
        } else if (progress < 3.3f) {
            final float t = Ui.easeInOut((progress - 1.5f) / 1.8f);
            eye = Math.exp(Mth.lerp(t, Math.log(end), Math.log(wide)));
            // The view height grows in log space but the focus moves in linear steps, so the slide
            // toward the core comes late. With a 1,000 ly route, halfway through, the view is
            // about 14,800 ly high but h is only about 0.13.
            final float h = (float) Mth.clamp((eye - end) / (wide - end), 0, 1);
            tiltX = Mth.lerp(h, midX, upX);
            tiltZ = Mth.lerp(h, midZ, upZ);
            pitch = Math.toRadians(Mth.lerp(t, 24, 54));
        } else if (progress < 4.6f) {
            // The hold over the whole disk, drifting slightly closer.
            final float u = (progress - 3.3f) / 1.3f;
            eye = Mth.lerp(Ui.easeInOut(u), wide, up);
            tiltX = upX;
            tiltZ = upZ;
            pitch = Math.toRadians(Mth.lerp(u, 54, 56));
        } else {
            // The dive: the view falls onto the destination and the focus slides over to it.
            final float u = Mth.clamp((progress - 4.6f) / (LENGTH - 4.6f), 0, 1);
            // The view height is lerped in log space along u^1.9, so the fall starts slow and then
            // accelerates. At u = 0.5 the view is about 10,100 ly high, not halfway between 90,000
            // and 26.
            eye = Math.exp(Mth.lerp((float) Math.pow(u, 1.9), Math.log(up), Math.log(went)));
            // The focus reaches the destination at u = 1 / 2.2. The dive lasts LENGTH - 4.6 = 1.55
            // s, so that is about 0.7 s in. The rest of the zoom then closes straight onto it.
            final float fall = Ui.easeOut(Math.min(1, u * 2.2f));
            tiltX = Mth.lerp(fall, upX, to[0]);
            tiltZ = Mth.lerp(fall, upZ, to[1]);
            pitch = Math.toRadians(Mth.lerp(Ui.easeInOut(u), 56, 36));
        }

        // The turning: the route keeps one heading on screen, with a slow spin on top of it.
        final double heading = Math.atan2(to[1] - from[1], to[0] - from[0]);
        // After the spin, the route's direction lands at 25° plus a drift of 0.09 rad per second.
        // Screen y is flipped, so that is up and to the right. Over the 6.15 s sequence the drift
        // adds about 32°.
        final double spin = Math.toRadians(25) - heading + 0.09 * progress;
        // So eye is the number of light-years spanned by the view's height.
        final double scale = v.height() / eye;
        final Camera camera = new Camera(x0, y0, tiltX, tiltZ, scale, spin, pitch);

        // The ground, then the backdrop of stars.
        g.fill(0, 0, v.width(), v.height(), Ui.alpha(0xFF020309, veil));

        backdrop(g, v, progress, veil);

        Ui.layer(g);
        // The painted map fades in once the view is wide enough to hold it.
        final float mapVeil = veil * (float) Num.smoothstep(3_500, 15_000, eye);
        if (ready && mapVeil > 0.01f) {
            // Light-years per unit of the 256-unit quad.
            final double tpl = (EXTENT * 2) / 256;
            final double cosH = Math.cos(spin);
            final double sinH = Math.sin(spin);
            final double cosP = Math.cos(pitch);
            // This is Camera.x and Camera.y with no lift, folded into one affine map for the
            // 256-unit quad. One unit is tpl = 120,000 / 256 = 468.75 ly. Texture row 0 is
            // +EXTENT, so the quad's downward axis is map -y. If the camera maths changes, change
            // this matrix too, or the map will slide off the fields and marks.
            final Matrix3x2f m = new Matrix3x2f((float) (scale * cosH * tpl),
                    (float) (-scale * cosP * sinH * tpl),
                    (float) (scale * sinH * tpl),
                    (float) (scale * cosP * cosH * tpl),
                    (float) (x0 - scale * (cosH * tiltX - sinH * tiltZ)),
                    (float) (y0 + scale * cosP * (sinH * tiltX + cosH * tiltZ)));
            g.pose().pushMatrix();
            g.pose().mul(m);
            // Passing `side` as both the region and the texture size maps the whole texture onto
            // the 256-unit quad, whatever side was painted.
            g.blit(RenderPipelines.GUI_TEXTURED, GALAXY, -128, -128, 0, 0, 256, 256, side, side, side, side,
                    Ui.alpha(0xFFFFFFFF, mapVeil));
            g.pose().popMatrix();
        }

        // The glow of the core.
        final float heartX = camera.x(0, 0, 0);
        final float heartZ = camera.y(0, 0, 0);
        if (mapVeil > 0.01f) {
            soft(g, heartX, heartZ, (float) (scale * 5_200), 0xFFD8A0, 0.55f * mapVeil);
            if (Quality.glow()) {
                // A wider, fainter halo around it.
                soft(g, heartX, heartZ, (float) (scale * 16_000), 0xFFC890, 0.16f * mapVeil);
            }
        }

        // The star fields around the origin and the destination, one fading out as the other
        // fades in.
        Ui.layer(g);
        // The two fields overlap by 0.4 s, so one never vanishes before the other shows. They use
        // different salts, so they never look alike.
        final float nearVeil = 1 - (float) Num.smoothstep(4.4, 4.9, progress);
        final float hereVeil = (float) Num.smoothstep(4.5, 5.0, progress);
        if (nearVeil > 0.01f) {
            field(g, v, camera, from, eye, veil * nearVeil, 101);
        }
        if (hereVeil > 0.01f) {
            field(g, v, camera, to, eye, veil * hereVeil, 211);
        }

        // The route, with a marker travelling along it.
        Ui.layer(g);
        arc(g, camera, from, to, distance, Ui.easeInOut((progress - 0.25f) / 1.1f),
                Mth.clamp(progress / 5.8f, 0, 1), colour, veil);

        Ui.layer(g);

        final float markVeil = veil * Ui.easeInOut((progress - 0.35f) / 0.5f)
                * (1 - (float) Num.smoothstep(5.3, 5.7, progress));
        final float originX = camera.x(from[0], from[1], 0);
        final float originZ = camera.y(from[0], from[1], 0);
        final float destinationX = camera.x(to[0], to[1], 0);
        final float destinationZ = camera.y(to[0], to[1], 0);
        final double gap = Math.hypot(destinationX - originX, destinationZ - originZ);
        // Marks closer than 90 px get their labels led off in opposite directions: the origin's
        // down to the left, the destination's up to the right.
        final boolean stacked = gap < 90;
        mark(g, originX, originZ, start, origin == null ? StellarHud.text("jump.sun") : StarPlaces.name(origin),
                null, markVeil, progress, stacked ? -1 : 0);
        mark(g, destinationX, destinationZ, colour, target == null ? StellarHud.text("jump.sun") : StarPlaces.name(target),
                StarPlaces.years((float) distance), markVeil, progress, stacked ? 1 : 0);
        if (origin != null && target != null) {
            final double[] sun = plane(null);
            mark(g, camera.x(sun[0], sun[1], 0), camera.y(sun[0], sun[1], 0), SUN,
                    StellarHud.text("jump.sun"), null, markVeil * 0.7f, progress, -1);
        }

        // The core label and the scale bar, while the whole disk is in view.
        final float corner = veil * (float) (Num.smoothstep(2.6, 3.3, progress) * (1 - Num.smoothstep(4.6, 5.0, progress)));
        if (corner > 0.01f) {
            Ui.textCentered(g, StellarHud.text("jump.core"), Math.round(heartX),
                    Math.round(heartZ + (float) (scale * 3_000)) + 6, Ui.alpha(0xFFB0A080, 0.8f * corner), 1);

            // A scale bar of ten thousand light-years.
            final float len = (float) (scale * 10_000);
            // Example: with a 100,000 ly view 480 px high, the bar is 48 px long.
            final int rx = v.width() - 40 - Math.round(len);
            final int ry = v.height() - 150;
            g.fill(rx, ry, rx + Math.round(len), ry + 1, Ui.alpha(0xFF8890B8, 0.8f * corner));
            g.fill(rx, ry - 3, rx + 1, ry + 4, Ui.alpha(0xFF8890B8, 0.8f * corner));
            g.fill(rx + Math.round(len) - 1, ry - 3, rx + Math.round(len), ry + 4, Ui.alpha(0xFF8890B8, 0.8f * corner));
            Ui.textCentered(g, StarPlaces.years(10_000f), rx + Math.round(len / 2f), ry + 6,
                    Ui.alpha(0xFF8890B8, corner), 1);
        }

        // The streaks and the glow of the dive onto the destination.
        if (progress > 4.6f) {
            dive(g, v, destinationX, destinationZ,
                    Mth.clamp((progress - 4.6f) / (LENGTH - 4.6f), 0, 1), colour, veil, progress);
        }
    }

    // The sky behind it: small and pale, turning as one sheet.
    private static void backdrop(final GuiGraphicsExtractor g, final Ui.View v, final float progress, final float veil) {
        final int count = Quality.low() ? 50 : 90;
        final float spin = progress * 0.012f;
        final float x0 = v.width() / 2f;
        final float y0 = v.height() / 2f;
        for (int i = 0; i < count; i++) {
            final float dx = (float) Hashing.cell32(i, 3, 1) * v.width() - x0;
            final float dz = (float) Hashing.cell32(i, 3, 2) * v.height() - y0;
            final float x = x0 + dx * Mth.cos(spin) - dz * Mth.sin(spin);
            final float z = y0 + dx * Mth.sin(spin) + dz * Mth.cos(spin);
            final float a = (0.2f + 0.45f * (float) Hashing.cell32(i, 3, 3)) * veil;
            final int c = Hashing.cell32(i, 3, 4) < 0.2 ? 0xFFA8C0FF : Hashing.cell32(i, 3, 4) > 0.85 ? 0xFFFFD0A0 : 0xFFE8ECFF;
            rect(g, x, z, 1, 1, c, a);
        }
    }

    //#endregion
    //#region Fields

    /**
     * The stars around a system: five rings, each three times farther out than the one before, each
     * drawn only while the zoom can resolve it. The scatter is hashed on the salt and the ring, so
     * the same field comes back every frame.
     */
    private static void field(final GuiGraphicsExtractor g, final Ui.View v, final Camera camera, final double[] at,
                              final double eye, final float veil, final int salt) {
        final int stars = Quality.low() ? 18 : Quality.high() ? 34 : 26;
        final int dust = Quality.low() ? 2 : 4;
        final double zoom = Math.log(eye);
        for (int ring = 0; ring < 5; ring++) {
            final double out = 90 * Math.pow(3, ring);
            // Ring radii are 90, 270, 810, 2,430 and 7,290 ly. A ring fades in as the view height
            // rises from 0.45 to 1.1 times its radius, and fades out between 4 and 10 times. For
            // example, the 90 ly ring is fully shown for views about 99 to 360 ly high.
            final float vis = (float) (Num.smoothstep(Math.log(out * 0.45), Math.log(out * 1.1), zoom)
                    * (1 - Num.smoothstep(Math.log(out * 4.0), Math.log(out * 10.0), zoom)));
            if (vis <= 0.01f) {
                continue;
            }

            // A few soft clouds under the stars.
            for (int j = 0; j < dust; j++) {
                final double r = out * 0.80 * Math.sqrt(Hashing.cell32(salt + ring, j, 61));
                final double ang = Hashing.cell32(salt + ring, j, 62) * Math.PI * 2;
                final double x = at[0] + Math.cos(ang) * r;
                final double z = at[1] + Math.sin(ang) * r;
                final double shade = Hashing.cell32(salt + ring, j, 63);
                final int c = shade < 0.45 ? 0x3C5CC8 : shade < 0.75 ? 0x8A3C9C : 0x2C8C9C;
                final float s = (float) (camera.scale() * out * (0.35 + 0.40 * Hashing.cell32(salt + ring, j, 64)));
                soft(g, camera.x(x, z, 0), camera.y(x, z, 0), s, c,
                        (0.07f + 0.06f * (float) Hashing.cell32(salt + ring, j, 65)) * vis * veil);
            }

            for (int s = 0; s < stars; s++) {
                // The square root of a uniform value gives an even density over the disk's area,
                // instead of crowding toward the centre.
                final double r = out * Math.sqrt(Hashing.cell32(salt + ring, s, 1));
                final double ang = Hashing.cell32(salt + ring, s, 2) * Math.PI * 2;
                // The cloud is flattened the way the disk is.
                final double height = (Hashing.cell32(salt + ring, s, 3) - 0.5) * out * 0.12;
                final double x = at[0] + Math.cos(ang) * r;
                final double z = at[1] + Math.sin(ang) * r;
                final float sx = camera.x(x, z, height);
                final float sz = camera.y(x, z, height);
                // The 8 px margin covers the longest diffraction spike, which is at most six
                // pixels.
                if (sx < -8 || sz < -8 || sx > v.width() + 8 || sz > v.height() + 8) {
                    continue;
                }

                // Blue, white, yellow or orange, by the hash.
                final double hot = Hashing.cell32(salt + ring, s, 4);
                final int tint = hot < 0.25 ? 0x9CC0FF : hot < 0.62 ? 0xF2F4FF : hot < 0.85 ? 0xFFE0A8 : 0xFF9A70;
                final float a = (0.35f + 0.65f * (float) Hashing.cell32(salt + ring, s, 5)) * vis * veil;
                rect(g, sx - 0.5f, sz - 0.5f, 1.5f, 1.5f, tint, a);

                // Diffraction spikes on the brightest.
                if (a > 0.55f && Quality.glow()) {
                    final float length = 2 + 4 * a;
                    rect(g, sx - length, sz - 0.25f, length * 2, 0.75f, tint, a * 0.45f);
                    rect(g, sx - 0.25f, sz - length, 0.75f, length * 2, tint, a * 0.45f);
                }
            }
        }
    }

    //#endregion
    //#region Arc

    // The route: a quadratic curve bowed out to one side of the chord and lifted off the plane,
    // drawn up to `shown`, with a marker at `fraction` along it.
    private static void arc(final GuiGraphicsExtractor g, final Camera camera, final double[] from, final double[] to,
                            final double distance, final float shown, final float fraction, final int colour, final float veil) {
        if (shown <= 0 || veil <= 0.01f) {
            return;
        }

        // The bow is offset perpendicular to the chord, in proportion to its length.
        final double dx = to[0] - from[0];
        final double dz = to[1] - from[1];
        // A unit vector perpendicular to the chord, to the left of it, as long as the chord is at
        // least 60 ly.
        final double sz = -dz / distance;
        final double sn = dx / distance;
        final double midx = (from[0] + to[0]) * 0.5 + sz * distance * 0.22;
        final double midz = (from[1] + to[1]) * 0.5 + sn * distance * 0.22;
        final int steps = Quality.low() ? 20 : 36;
        float pX = camera.x(from[0], from[1], 0);
        float pZ = camera.y(from[0], from[1], 0);
        for (int i = 1; i <= steps; i++) {
            final float t = (float) i / steps;
            // The small tolerance lets the last segment draw when `shown` is exactly 1, despite
            // float rounding.
            if (t > shown + 0.001f) {
                break;
            }

            // The control point sits 0.22 of the distance off the chord, so the curve's midpoint
            // bows 0.11 of the distance out. The lift peaks at half of 0.34, so 0.17 of the
            // distance, at t = 0.5.
            final double[] point = bezier(from, midx, midz, distance * 0.34, to, t);
            final float x = camera.x(point[0], point[1], point[2]);
            final float s = camera.y(point[0], point[1], point[2]);
            final int tint = Ui.mix(0xFFE8F0FF, 0xFF000000 | colour, t) & 0x00FFFFFF;
            line(g, pX, pZ, x, s, 3, tint, 0.22f * veil);
            line(g, pX, pZ, x, s, 1, tint, 0.85f * veil);
            pX = x;
            pZ = s;
        }

        // Clamped to `shown`, so the marker never runs ahead of the drawn part of the route.
        final double[] head = bezier(from, midx, midz, distance * 0.34, to, Math.min(fraction, shown));
        final float hx = camera.x(head[0], head[1], head[2]);
        final float hz = camera.y(head[0], head[1], head[2]);
        soft(g, hx, hz, 9, 0xFFFFFF, 0.5f * veil);
        rect(g, hx - 1, hz - 1, 2, 2, 0xFFFFFF, veil);
        rect(g, hx - 5, hz - 0.25f, 10, 0.75f, 0xFFFFFF, 0.5f * veil);
        rect(g, hx - 0.25f, hz - 5, 0.75f, 10, 0xFFFFFF, 0.5f * veil);
    }

    // The quadratic from the from point to the destination, pulled toward the bow between them.
    private static double[] bezier(final double[] from, final double midx, final double midz, final double lift,
                                   final double[] to, final float t) {
        final double mt = 1 - t;
        return new double[] {
                mt * mt * from[0] + 2 * mt * t * midx + t * t * to[0],
                mt * mt * from[1] + 2 * mt * t * midz + t * t * to[1],
                2 * mt * t * lift};
    }

    //#endregion
    //#region Marks

    // A ring marker with a name plate for a system, and the range under the name when there is one.
    private static void mark(final GuiGraphicsExtractor g, final float x, final float z, final int colour,
                             final Component name, final @Nullable Component range, final float veil, final float progress,
                             final int offset) {
        if (veil <= 0.01f) {
            return;
        }

        final int colour0 = 0xFF000000 | colour;

        final float pull = 0.5f + 0.5f * Mth.sin(progress * 5);
        soft(g, x, z, 7 + 2 * pull, colour, 0.45f * veil);
        rect(g, x - 1, z - 1, 2, 2, 0xFFFFFFFF, veil);
        ringLines(g, x, z, 6 + pull, colour, 0.8f * veil);

        // The label sits to the right, or, when the two marks crowd each other, is led off to one
        // side on a line.
        final MutableComponent upper = Component.literal(name.getString().toUpperCase(Locale.ROOT));
        final int wide = Math.max(Ui.width(upper, 1), range == null ? 0 : Ui.width(range, 1));
        final float lx;
        final float ly;
        if (offset == 0) {
            lx = x + 12;
            ly = z - 5;
        } else {
            lx = offset < 0 ? x - 34 - wide : x + 34;
            ly = offset < 0 ? z + 18 : z - 30;
            final float ux = offset < 0 ? lx + wide + 2 : lx - 2;
            final float uy = ly + 4;
            line(g, x + Math.signum(ux - x) * 7, z + Math.signum(uy - z) * 4, ux, uy, 1, colour, 0.6f * veil);
        }

        // A dark plate under the text.
        g.fill(Math.round(lx) - 3, Math.round(ly) - 2 - Ui.headroom(upper, 1, 2), Math.round(lx) + wide + 3,
                Math.round(ly) + (range == null ? 1 : 2) * 12 - 1, Ui.alpha(0xFF04060E, 0.55f * veil));
        Ui.text(g, upper, Math.round(lx), Math.round(ly), Ui.alpha(Ui.mix(colour0, 0xFFFFFFFF, 0.35f), veil), 1);
        if (range != null) {
            Ui.text(g, range, Math.round(lx), Math.round(ly) + 12, Ui.alpha(Ui.TEXT_DIM, veil), 1);
        }
    }

    //#endregion
    //#region Dive

    /**
     * The dive onto the destination: streaks rushing out from it, faster as the dive goes on, and a
     * glow and a cross that swell over it.
     */
    private static void dive(final GuiGraphicsExtractor g, final Ui.View v, final float x, final float z,
                             final float t, final int colour, final float veil, final float progress) {
        final int streaks = Math.round((Quality.low() ? 24 : Quality.high() ? 56 : 40) * Quality.cues());
        final float reach = (float) Math.hypot(v.width(), v.height()) * 0.6f;
        final float rush = 0.6f + 2.4f * t * t;
        for (int i = 0; i < streaks; i++) {
            final float theta = (float) Hashing.cell32(i, 9, 1) * Mth.TWO_PI;
            // Each streak runs outward on its own phase, speeding up as it goes.
            final float u = (float) ((Hashing.cell32(i, 9, 2) + progress * rush) % 1);
            // The square makes each streak accelerate outward. The sine fade in `alpha` hides the
            // jump when its phase wraps from 1 back to 0.
            final float inner = reach * u * u;
            final float len = (8 + 90 * t) * u;
            final float alpha = Mth.sin(u * Mth.PI) * Math.min(1, t * 3) * veil;
            final int color = Hashing.cell32(i, 9, 3) < 0.4 ? 0xFFFFFFFF : colour;
            line(g, x + Mth.cos(theta) * inner, z + Mth.sin(theta) * inner,
                    x + Mth.cos(theta) * (inner + len), z + Mth.sin(theta) * (inner + len), 1, color, 0.75f * alpha);
        }

        final float grow = (float) Math.pow(t, 2.4);
        final float core = 10 + reach * 1.4f * grow;
        soft(g, x, z, core, colour, (0.35f + 0.65f * t) * veil);
        soft(g, x, z, core * 0.35f, 0xFFFFFFFF, (0.3f + 0.7f * t) * veil);

        final float wing = 18 + reach * 0.9f * grow;
        line(g, x - wing, z, x + wing, z, 1 + 3 * grow, colour, 0.8f * veil);
        line(g, x, z - wing * 0.7f, x, z + wing * 0.7f, 1 + 3 * grow, colour, 0.8f * veil);
        if (Quality.glow()) {
            line(g, x - wing * 0.4f, z - wing * 0.4f, x + wing * 0.4f, z + wing * 0.4f, 1, 0xFFFFFFFF, 0.35f * veil);
            line(g, x - wing * 0.4f, z + wing * 0.4f, x + wing * 0.4f, z - wing * 0.4f, 1, 0xFFFFFFFF, 0.35f * veil);
        }
    }

    //#endregion
    //#region Primitives

    /** Premultiplies a colour by an alpha, for the additive pipelines. */
    static int glow(final int color, final float alpha) {
        final float a = Mth.clamp(alpha, 0, 1);
        final int r = Math.round((color >> 16 & 0xFF) * a);
        final int g = Math.round((color >> 8 & 0xFF) * a);
        final int b = Math.round((color & 0xFF) * a);
        // Example: 0xFF8040 at 0.5 gives 0x80804020.
        return Math.round(255 * a) << 24 | r << 16 | g << 8 | b;
    }

    static void rect(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
                             final int color, final float alpha) {
        if (alpha <= 0.004f) {
            return;
        }

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // fill takes whole units, so a 4-unit quad is scaled instead. This lets rectangles have
        // fractional sizes and positions.
        g.pose().scale(w / 4, h / 4);
        g.fill(ADD, 0, 0, 4, 4, glow(color, alpha));
        g.pose().popMatrix();
    }

    static void line(final GuiGraphicsExtractor g, final float x0, final float y0, final float x1, final float y1,
                             final float width, final int color, final float alpha) {
        final float length = Mth.length(x1 - x0, y1 - y0);
        // A very short line is dropped; it would be invisible, and its direction would be close to
        // undefined.
        if (length < 0.3f || alpha <= 0.004f) {
            return;
        }

        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().rotate((float) Mth.atan2(y1 - y0, x1 - x0));
        // The 16 by 2 quad spans -1 to 1 across, so after scaling it is centred on the line and
        // `width` pixels wide.
        g.pose().scale(length / 16, width / 2);
        g.fill(ADD, 0, -1, 16, 1, glow(color, alpha));
        g.pose().popMatrix();
    }

    static void ringLines(final GuiGraphicsExtractor g, final float x, final float y, final float r,
                          final int color, final float alpha) {
        // Example: a ring of radius 7 gets the minimum of 12 segments.
        final int segments = Mth.clamp(Math.round(r * 0.8f), 12, 72);
        for (int i = 0; i < segments; i++) {
            final float a0 = Mth.TWO_PI * i / segments;
            final float a1 = Mth.TWO_PI * (i + 1) / segments;
            line(g, x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, 1, color, alpha);
        }
    }

    static void soft(final GuiGraphicsExtractor g, final float x, final float z, final float size,
                             final int color, final float alpha) {
        // Skipped until the sprite is registered, so an id with no texture behind it is never
        // blitted.
        if (alpha <= 0.004f || size < 0.5f || !softReady) {
            return;
        }

        g.pose().pushMatrix();
        g.pose().translate(x, z);
        g.pose().scale(size / 32, size / 32);
        // The 64-unit sprite spans -32 to 32 and is scaled by size / 32, so size is the glow's
        // radius in pixels.
        g.blit(ADD_TEXTURED, SOFT, -32, -32, 0, 0, 64, 64, 64, 64, glow(color, alpha));
        g.pose().popMatrix();
    }

    // Covers the view with `fill` but for a round hole of radius `hole` at (x, z): solid fills
    // outside the square the iris texture covers, the feathered texture within it. Before the
    // textures exist it covers everything.
    static void iris(final GuiGraphicsExtractor g, final Ui.View v, final float x, final float z,
                     final float hole, final int fill) {
        if (!softReady) {
            g.fill(0, 0, v.width(), v.height(), fill);
            return;
        }

        // Half the side of the square the iris texture is stretched over.
        final float scale = Math.max(1, hole / IRIS_HOLE);
        final int x0 = Math.round(x - scale);
        final int x1 = Math.round(x + scale);
        final int z0 = Math.round(z - scale);
        final int z1 = Math.round(z + scale);
        final int top = v.height();
        final int wide = v.width();
        if (z0 > 0) {
            g.fill(0, 0, wide, z0, fill);
        }
        if (z1 < top) {
            g.fill(0, Math.max(0, z1), wide, top, fill);
        }
        if (x0 > 0) {
            g.fill(0, Math.max(0, z0), x0, Math.min(top, z1), fill);
        }
        if (x1 < wide) {
            g.fill(Math.max(0, x1), Math.max(0, z0), wide, Math.min(top, z1), fill);
        }

        // The texture is white, so the fill colour passed as the tint gives the limb its colour.
        g.blit(RenderPipelines.GUI_TEXTURED, IRIS, x0, z0, 0, 0, x1 - x0, z1 - z0, 128, 128, 128, 128, fill);
    }

    private static final Identifier IRIS = ModCommon.id("dynamic/star_jump_iris");

    /** The radius of the iris hole, as a fraction of the texture's half-width. */
    private static final float IRIS_HOLE = 0.8f;

    /** The additive fill pipeline for the overlay's quads and lines. */
    private static final RenderPipeline ADD = RenderPipelines.GUI_TEXT_HIGHLIGHT;

    /** The additive textured pipeline for the soft sprite. */
    private static final RenderPipeline ADD_TEXTURED = RenderPipelines.GUI_NAUSEA_OVERLAY;

    /** Uploads whatever textures are ready ahead of the first frame. */
    static void warm() {
        ready();
    }

    //#endregion
}
