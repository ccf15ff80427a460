package me.welbevik.unbound.client.space;

import java.util.stream.IntStream;

import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The nebulae themselves: equirectangular sky textures built from warped and ridged FBM,
 * coloured through brightness ramps and quantized with a 4×4 Bayer dither, plus an alpha
 * atlas of puff sprites.
 */
final class StellarNebula {

    /**
     * Each of 0..15 appears once. (v − 7.5) / 16 turns an entry into a centred offset between
     * −0.47 and +0.47.
     */
    private static final int[] BAYER = {
         0,  8,  2, 10,
        12,  4, 14,  6,
         3, 11,  1,  9,
        15,  7, 13,  5,
    };

    private StellarNebula() {}

    /** The sky direction a texel maps to (v=0 zenith, u=0 straight ahead along -z). */
    static Vec3 direction(double u, double v) {
        // u in [0,1) sweeps a full turn of azimuth. v sweeps altitude from +π/2 at v=0 down to
        // −π/2 at v=1. For example, u=0, v=0.5 gives (0, 0, −1).
        double az = u * Math.PI * 2;
        double alt = (0.5 - v) * Math.PI;
        double radial = Math.cos(alt);
        return new Vec3(radial * Math.sin(az), Math.sin(alt), -radial * Math.cos(az));
    }

    /**
     * The Pleiades reflection nebula.
     *
     * <p>A faint substrate lit by gaussian glows around each star, then a dust sheet whose
     * boundary and filaments are FBM-warped, with ridged FBM (1−|2f−1|, cubed) for the thin
     * wispy strands. Brightness comes from the star lights; colour from the ramp, with a
     * purple tint laid over patches away from the lit dust.
     */
    static int[] pleiades(int width, int height, double[][] lights) {
        // Row-major, one texel per int: index y * width + x.
        int[] px = new int[width * height];
        // The dust sheet's basis: a fixed normal and two axes across it.
        Vec3 dusk = new Vec3(0.82, 0.30, 0.12).normalize();
        // dusk is never parallel to z, so this cross product has length. midB = dusk × midA
        // completes an orthonormal frame.
        Vec3 midA = dusk.cross(new Vec3(0, 0, 1)).normalize();
        Vec3 midB = dusk.cross(midA).normalize();

        // Rows run in parallel. Each task writes only the indices of its own row.
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                // The +0.5 samples texel centres, so u never reaches 1 and v never hits a pole
                // exactly.
                Vec3 d = direction((x + 0.5) / width, (y + 0.5) / height);

                double lum = 0;     // broad gaussian glow around every star
                double substrate = 0;
                for (double[] l : lights) {
                    // Rounding can push the dot product just past ±1, and acos would then return
                    // NaN. The light directions must be unit vectors.
                    double gamma = Math.acos(Mth.clamp(
                            d.x * l[0] + d.y * l[1] + d.z * l[2], -1, 1));
                    // The glow widens with power. Power 1 gives reach 0.23 rad. The substrate term
                    // is far tighter: 0.0032 = 2·0.04², so its width is about 0.04 rad.
                    double reach = 0.10 + l[3] * 0.13;
                    lum += l[3] * Math.exp(-gamma * gamma / (2 * reach * reach));
                    substrate += l[3] * Math.exp(-gamma * gamma / 0.0032);
                }
                // This saturates toward 1 instead of clipping. lum 1 gives about 0.68, and lum 3
                // gives about 0.97.
                double dust = 1 - Math.exp(-lum * 1.15);   // the dust where it is lit

                // Plane coordinates in the sheet, warped by FBM so the boundary and the
                // filaments meander instead of running in straight lines.
                double face = d.dot(dusk);
                double across = d.dot(midA);
                double along = d.dot(midB);
                double warp = fbm(d.x * 1.3 + 3.1, d.y * 1.3 + 9.7, d.z * 1.3 + 5.3, 3) - 0.5;
                double s = across + warp * 0.5;
                double t = along - warp * 0.35;

                // The sheet's boundary: a gradual fade rather than a hard edge.
                double sheet = smooth(0.40, 0.72, fbm(face * 1.7 + 17, s * 6.5 + 31, t * 6.5 + 47, 4));

                // Ridged FBM: bright wherever the octaves fold — thin, sinuous strands.
                double ridges = 1 - Math.abs(2 * fbm(face * 3.2 + 71, s * 30 + 13, t * 30 + 29, 3) - 1);
                // Cubing thins the ridges: 0.9 becomes 0.73, while 0.5 drops to 0.125.
                double wispy = ridges * ridges * ridges;
                double grain = fbm(d.x * 2.1 + 41, d.y * 2.1 + 43, d.z * 2.1 + 47, 4);

                double value = dust * (0.07 + 0.42 * sheet + 0.60 * sheet * wispy + 0.12 * wispy)
                        + substrate * 0.34 + 0.075 * grain * grain + 0.010;

                // Tinted patches, faded out where the dust is lit.
                double lanes = smooth(0.50, 0.80,
                        fbm(d.x * 1.1 + 61, d.y * 1.1 + 67, d.z * 1.1 + 71, 3))
                        * (1 - Math.min(1, dust * 1.6));

                int base = ramp(value, PLEIADES_RAMP);
                // The tint's brightness follows value, with a small floor so dark patches still
                // carry some purple.
                int wash = scale(0x6A3CC0, (float) Math.min(1, value * 2.4 + 0.06));
                base = Rgb.mix(base, wash, (float) (lanes * 0.55));
                px[y * width + x] = dither(base, x, y);
            }
        });
        return px;
    }

    /** Near black through deep blue to white. */
    private static final double[][] PLEIADES_RAMP = {
        {0.0, 0x02030A}, {0.05, 0x050A1E}, {0.14, 0x0A1B4C},
        {0.30, 0x15388C}, {0.50, 0x2A5FD0}, {0.72, 0x5C92F4},
        {0.95, 0xA4C8FF}, {1.25, 0xE6F2FF}, {1.6, 0xFFFFFF},
    };

    /**
     * The Orion nebula, centred on {@code mStar}.
     *
     * <p>Domain-warped FBM fibres inside a tight core and a broad shell, ridged FBM for seams,
     * voids cut away from the centre, and a thin bright ridge along a fixed plane. Colour comes
     * from the ramp, with a teal tint near the centre, a warm tint farther out, and a blue glow
     * added around a second direction. The structure follows the orientation of {@code mStar}
     * on the sky.
     */
    static int[] orion(int width, int height, Vec3 mStar) {
        int[] px = new int[width * height];
        // mStar must be a unit vector that does not point straight up or down. Otherwise this
        // cross product has no length.
        Vec3 side = mStar.cross(new Vec3(0, 1, 0)).normalize();   // local right
        // side and mStar are unit and perpendicular, so rise is already unit. It is normalized
        // anyway to absorb rounding.
        Vec3 rise = side.cross(mStar).normalize();
        Vec3 rim = aside(mStar, side, rise, -0.42, -0.20);
        Vec3 faceAlong = aside(mStar, side, rise, 0.16, -0.50);
        // The bright ridge lies in the plane through rim and faceAlong.
        Vec3 ridgeDir = rim.cross(faceAlong).normalize();
        Vec3 sheath = aside(mStar, side, rise, 0.75, 0.55);       // centre of the added blue glow

        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                Vec3 d = direction((x + 0.5) / width, (y + 0.5) / height);
                // near is the angle in radians from the centre star. Every radial falloff below is
                // measured against it.
                double near = Math.acos(Mth.clamp(d.dot(mStar), -1, 1));

                // Domain warp: bent coordinates make the structures read as gas.
                double bx = fbm(d.x * 2.1 + 11, d.y * 2.1 + 13, d.z * 2.1 + 17, 3) - 0.5;
                double by = fbm(d.x * 2.1 + 23, d.y * 2.1 + 29, d.z * 2.1 + 31, 3) - 0.5;
                double bz = fbm(d.x * 2.1 + 37, d.y * 2.1 + 41, d.z * 2.1 + 43, 3) - 0.5;
                // Offsets reach up to 0.9 × the fbm deviation, which bends the lattice sampled by
                // every later fbm call here.
                double qx = d.x * 1.7 + bx * 0.9;
                double qy = d.y * 1.7 + by * 0.9;
                double qz = d.z * 1.7 + bz * 0.9;

                double fibre = fbm(qx * 1.6 + 3, qy * 1.6 + 5, qz * 1.6 + 7, 5);
                double spine = 1 - Math.abs(2 * fbm(qx * 2.9 + 51, qy * 2.9 + 53, qz * 2.9 + 59, 4) - 1);
                // A tight core and a broad shell around the centre.
                double core = Math.exp(-Math.pow(near / 0.50, 1.5));
                double shell = Math.exp(-Math.pow(near / 1.45, 2.4));

                double light = (core * (0.40 + 0.82 * fibre)
                        + shell * (0.10 + 0.60 * fibre * fibre)
                        + 0.04 * fibre                               // a thin blanket even in the dark between
                        + 0.17 * smooth(0.42, 0.78,                                        // soft wisp sheets
                                fbm(qx * 1.3 + 131, qy * 1.3 + 137, qz * 1.3 + 139, 4)) * (0.5 + fibre)
                        + 0.10 * core * Math.pow(spine, 5.0)                 // seams inside the core
                        + 0.07 * shell * Math.pow(spine, 8.0))               // seams in the shell
                        * (0.82 + 0.36 * fbm(qx * 5.2 + 151, qy * 5.2 + 157, qz * 5.2 + 163, 3));  // fine texture
                // Voids: large patches cut out away from the centre.
                double voidGap = 0.88 * smooth(0.46, 0.70,
                        fbm(qx * 1.15 + 91, qy * 1.15 + 97, qz * 1.15 + 101, 4))
                        * smooth(0.10, 0.45, near);
                light *= 1 - voidGap;

                // The thin bright ridge, on the side of rim and faceAlong.
                double ahead = d.dot(rim.add(faceAlong).normalize());
                double off = Math.abs(d.dot(ridgeDir));
                // The divisor equals 2·0.022², a gaussian about 0.022 rad wide across the ridge
                // plane.
                light += Math.exp(-off * off / 0.0009679999999999999) * smooth(0.90, 0.97, ahead)
                        * (0.6 + 0.6 * fibre) * 0.42;

                // Teal tint near the centre, where the fibres allow it.
                int face = ramp(light, ORION_RAMP);
                double tint = Math.exp(-Math.pow(near / 0.36, 1.7))
                        * smooth(0.30, 0.68, fbm(qx * 2.3 + 71, qy * 2.3 + 73, qz * 2.3 + 79, 4));
                int shellC = scale(0x48E8C8, (float) Math.min(1, light * 0.9 + 0.25));
                // The tint is capped at 0.70 so the ramp colour always shows through.
                face = Rgb.mix(face, shellC, (float) Math.min(0.70, tint * 0.75));

                // Warm tint farther out where the fibres are dense.
                double jetCore = smooth(0.55, 1.30, near) * smooth(0.35, 0.70, fibre);
                int jc = scale(0x8A4A2A, (float) Math.min(1, light * 1.5));
                face = Rgb.mix(face, jc, (float) (jetCore * 0.45));

                // Blue glow added around the sheath direction.
                double sheathNear = Math.acos(Mth.clamp(d.dot(sheath), -1, 1));
                int glowC = scale(0x3C6CE0, (float) (Math.exp(-Math.pow(sheathNear / 0.22, 2.0))
                        * (0.35 + 0.65 * fibre) * 0.7));
                // add saturates per channel before dithering. dither makes the pixel opaque.
                px[y * width + x] = dither(add(face, glowC), x, y);
            }
        });
        return px;
    }

    /** Dark violet through magenta, red and orange to white. */
    private static final double[][] ORION_RAMP = {
        {0.0, 0x0A0308}, {0.06, 0x1C050C}, {0.16, 0x420A1A},
        {0.30, 0x86142E}, {0.46, 0xC82A50}, {0.62, 0xF2587A},
        {0.80, 0xFF9690}, {1.0, 0xFFD2B0}, {1.25, 0xFFF6DC},
        {1.6, 0xFFFFFF},
    };

    /**
     * The puff atlas: 16 sprites in a 512×512 alpha texture — a 4×4 grid whose ROWS are the
     * shape variants (round, wisp, core, clump) and whose columns are differently seeded copies.
     * One texture so the whole nebula is a single draw.
     *
     * <p>Each sprite is an FBM-perturbed density, faded to zero near the cell border and
     * quantized to 12 alpha steps with a Bayer dither.
     */
    static final int PUFF = 128;
    static final int CELLS = 4;

    static int[] puffs() {
        // 4 × 128 = 512 texels per side.
        int size = PUFF * CELLS;
        int[] argb = new int[size * size];
        for (int cell = 0; cell < CELLS * CELLS; cell++) {
            int tier = cell / CELLS, column = cell % CELLS;
            // Each cell gets its own noise offset, 37 apart, so no two sprites share a pattern.
            double seed = cell * 37.0 + 5;
            for (int py = 0; py < PUFF; py++) for (int px = 0; px < PUFF; px++) {
                // Cell-local coordinates in (−1, 1) at texel centres. r2 is 0 at the centre and
                // about 2 in the corners.
                double nx = (px + 0.5) / PUFF * 2 - 1, ny = (py + 0.5) / PUFF * 2 - 1;
                double r2 = nx * nx + ny * ny;
                double n = fbm(nx * 2.2 + seed, ny * 2.2 + seed * 0.7, seed * 0.3, 4);
                double d = switch (tier) {
                    // round puffs: mass up high, cauliflower edge
                    case 0 -> 1.0 - r2 * 1.15 + (n - 0.5) * 1.0;
                    // wisps and streaks: a ridge strand across a thin body
                    case 1 -> {
                        double strand = Math.sin(nx * 2.6 + seed) * 0.22;
                        yield 1.0 - nx * nx * 1.05 - (ny - strand) * (ny - strand) * 9.0 + (n - 0.5) * 0.9;
                    }
                    // cores: a dense heart inside a ragged shell
                    case 2 -> 1.15 - r2 * 1.5 + (n - 0.5) * 1.9;
                    // clumps: lobed, hollow-ish pockets
                    default -> 0.80 - r2 * 1.25 + (n - 0.5) * 1.5
                            + (fbm(nx * 3.6 + seed * 1.7, ny * 3.6 - seed, seed * 0.9, 3) - 0.5) * 1.5;
                };
                // Clamped first, because the smoothstep d²(3−2d) is only monotone on [0, 1].
                d = Mth.clamp(d, 0, 1);
                // Cores keep a bright top so they read dense; the others get a smoothstep.
                d = tier == 2 ? Math.min(1.0, d * 1.6) : d * d * (3 - 2 * d);
                // Distance in texels to the nearest cell edge. The outermost ring of texels gets
                // edge 0 and so alpha 0, so neighbouring sprites never share coverage at a seam.
                double edge = Math.min(Math.min(px, PUFF - 1 - px), Math.min(py, PUFF - 1 - py));
                d *= Mth.clamp(edge / 10.0, 0, 1);   // fade to zero at the cell border
                // There are 13 buckets, 0..12, plus the dither offset of about ±0.47. The clamp
                // below catches any offset that pushes past either end.
                int bucket = (int) Math.round(d * 12 + (BAYER[(py & 3) * 4 + (px & 3)] - 7.5) / 16.0);
                int a = Mth.clamp(bucket * 255 / 12, 0, 255);
                // RGB stays white, so only alpha carries the shape.
                argb[(tier * PUFF + py) * size + column * PUFF + px] = a << 24 | 0xffffff;
            }
        }
        return argb;
    }

    /**
     * Stops must be strictly ascending in their first element. Values below the first stop or
     * above the last take that end's colour. Colours are stored as doubles and cast back exactly.
     */
    private static int ramp(double lum, double[][] stops) {
        if (lum <= stops[0][0]) return (int) stops[0][1];
        for (int i = 1; i < stops.length; i++) {
            if (lum <= stops[i][0]) {
                float t = (float) ((lum - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]));
                return Rgb.mix((int) stops[i - 1][1], (int) stops[i][1], t);
            }
        }
        return (int) stops[stops.length - 1][1];
    }

    /**
     * t is clamped to [0, 1], and the alpha byte is dropped.
     */
    static int scale(int rgb, float t) {
        float c = Mth.clamp(t, 0, 1);
        int r = Math.round(((rgb >> 16) & 0xFF) * c);
        int g = Math.round(((rgb >> 8) & 0xFF) * c);
        int b = Math.round((rgb & 0xFF) * c);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Per-channel add that saturates at 255. Alpha bits from either input are dropped.
     */
    static int add(int a, int b) {
        return Math.min(255, ((a >> 16) & 255) + ((b >> 16) & 255)) << 16
                | Math.min(255, ((a >> 8) & 255) + ((b >> 8) & 255)) << 8
                | Math.min(255, (a & 255) + (b & 255));
    }

    /** Ordered 4×4 Bayer dither, quantizing each channel to 40 levels; the result is opaque. */
    static int dither(int rgb, int x, int y) {
        // This offset spans about ±0.33 of one quantization level.
        float n = (BAYER[(y & 3) * 4 + (x & 3)] - 7.5f) / 16f * 0.7f;
        int r = step((rgb >> 16) & 255, n), g = step((rgb >> 8) & 255, n), b = step(rgb & 255, n);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int step(int channel, float n) {
        int levels = 40;
        // 40 levels, each about 6.4 values apart. q = 40 gives 255 and q = 20 gives 127.
        int q = Mth.clamp(Math.round(channel / 255f * levels + n), 0, levels);
        return q * 255 / levels;
    }

    // ── geometry ──

    static Vec3 aside(Vec3 forward, Vec3 side, Vec3 rise, double pSide, double pRise) {
        // The offsets are in the side/rise frame around forward. The result is a unit direction.
        return forward.add(side.scale(pSide)).add(rise.scale(pRise)).normalize();
    }

    static double smooth(double a, double b, double v) { return Num.smoothstep(a, b, v); }

    // ── noise (deterministic value noise) ──

    static double fbm(double x, double y, double z, int octaves) {
        // Amplitude halves each octave. Dividing by norm makes the result a weighted mean of noise
        // values, so its range matches noise for any octave count. octaves must be at least 1, or
        // the result is 0/0.
        double sum = 0, amp = 0.5, norm = 0;
        for (int i = 0; i < octaves; i++) {
            sum += noise(x, y, z) * amp;
            norm += amp;
            amp *= 0.5;
            // The frequency step is slightly off 2, with offsets, so successive octaves do not
            // sample lattice points in lockstep.
            x = x * 2.03 + 17.3; y = y * 2.03 + 31.7; z = z * 2.03 + 11.9;
        }
        return sum / norm;
    }

    private static double noise(double x, double y, double z) {
        // Mth.floor rounds negative coordinates down, not toward zero, so cells line up across the
        // origin.
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        // The smoothstep fade makes the interpolation slope flat at cell faces, so no creases show
        // along the lattice.
        double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy), uz = fz * fz * (3 - 2 * fz);
        double n00 = Mth.lerp(ux, Hashing.cell32(ix, iy, iz), Hashing.cell32(ix + 1, iy, iz));
        double n10 = Mth.lerp(ux, Hashing.cell32(ix, iy + 1, iz), Hashing.cell32(ix + 1, iy + 1, iz));
        double n01 = Mth.lerp(ux, Hashing.cell32(ix, iy, iz + 1), Hashing.cell32(ix + 1, iy, iz + 1));
        double n11 = Mth.lerp(ux, Hashing.cell32(ix, iy + 1, iz + 1), Hashing.cell32(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(uz, Mth.lerp(uy, n00, n10), Mth.lerp(uy, n01, n11));
    }

    /** The Trapezium's direction in the star field. */
    static Vec3 trapezium() { return StarField.TRAPEZIUM; }
}
