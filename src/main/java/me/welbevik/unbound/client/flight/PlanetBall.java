/*
 * Rasterises a planet on the CPU into a cached dynamic texture and blits it as one square. draw
 * picks a texel resolution from the on-screen radius; when that changes or light has marked the
 * ball stale, shape rebuilds per-texel geometry (kind, longitude, latitude row, shade bucket and
 * fixed ring/halo colours). paint then runs every draw: it adds the spin phase to each surface
 * texel's longitude, looks up the chart, applies the brightness bucket or night lights, and
 * uploads. Balls are cached per body and variant, and charts are resampled to 128×128 once per
 * name.
 */
package me.welbevik.unbound.client.flight;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * A planet rasterised on the CPU into a dynamic texture and drawn as one quad: a tilted, spinning
 * sphere mapped with a chart, shaded in buckets by the light direction, with optional night lights,
 * rings (shadowed by the ball) and a halo on the lit side.
 *
 * <p>{@link #light} points the light; {@link #draw} takes the spin phase and reshapes only when the
 * resolution or the light changes.
 */
public final class PlanetBall {
    /**
     * Inner and outer are radii in units of the ball's radius; the strip is read along one chart
     * row from inner to outer.
     */
    private record Rings(String strip, float inner, float outer) {}

    /**
     * tilt = how far the pole leans toward the viewer (radians); roll = the spin of the pole about
     * the view axis (radians).
     */
    private record Look(float tilt, float roll, @Nullable Rings rings, int halo, boolean shines,
            boolean night) {}

    /**
     * Bodies not listed fall back to the moon's look; a halo of 0 means no halo.
     */
    private static final Map<String, Look> LOOKS =
            Map.ofEntries(
                    Map.entry("sun", new Look(0.0f, 0.0f, null, 0, true, false)),
                    Map.entry("mercury", new Look(0.05f, 0.0f, null, 0, false, false)),
                    Map.entry("venus", new Look(0.1f, 0.05f, null, 0xFFF0E0A0, false, false)),
                    Map.entry("earth", new Look(0.3f, 0.4f, null, 0xFF70B0FF, false, true)),
                    Map.entry("moon", new Look(0.1f, 0.1f, null, 0, false, false)),
                    Map.entry("mars", new Look(0.25f, 0.43f, null, 0xFFE09070, false, false)),
                    Map.entry("jupiter", new Look(0.15f, 0.05f, null, 0, false, false)),
                    Map.entry(
                            "saturn",
                            new Look(0.36f, 0.3f, new Rings("saturn_rings", 1.24f, 2.27f), 0, false, false)),
                    Map.entry(
                            "uranus",
                            new Look(0.5f, 1.35f, new Rings("uranus_rings", 1.62f, 1.96f), 0xFF9AE0E0, false,
                                    false)),
                    Map.entry("neptune", new Look(0.3f, 0.45f, null, 0xFF6090F0, false, false)));

    /**
     * Texture side choices; the side also caps the resolution draw can pick.
     */
    public static final int SMALL = 128;
    public static final int MEDIUM = 256;
    public static final int LARGE = 512;

    /**
     * Screen pixels per rasterised texel before rounding.
     */
    private static final float TEXEL = 2.0f;

    private static final int EMPTY = 0;
    private static final int SURFACE = 1;
    private static final int RING = 2;
    private static final int HALO = 3;

    /**
     * Keyed by "body/variant": the size given on the first call for a key is kept for all later
     * calls with that key.
     */
    private static final Map<String, PlanetBall> BALLS = new HashMap<>();
    private static final Map<String, int[]> CHARTS = new HashMap<>();
    private static final int CHART = 128;

    private final int size;
    private final Look look;
    private final int[] chart;
    private final int @Nullable [] night;
    private final int @Nullable [] strip;
    private final DynamicTexture texture;
    /**
     * −1 matches no clamped resolution, so the first draw always shapes.
     */
    private int resolution = -1;

    /**
     * Default light is close to unit length; light() replaces it with a normalised vector.
     */
    private float lightX = -0.5f, lightY = 0.6f, lightZ = 0.62f;

    private boolean stale = true;
    /**
     * Per-texel caches in row-major order at the current resolution; they grow when needed and are
     * never shrunk.
     */
    private byte[] kind = new byte[0];
    private float[] turn = new float[0];
    private short[] row = new short[0];
    private byte[] shade = new byte[0];
    private int[] fixed = new int[0];

    private PlanetBall(String body, String variant, int size) {
        this.size = size;
        this.look = LOOKS.getOrDefault(body, LOOKS.get("moon"));
        this.chart = chart(body);
        // Night lights are loaded only for looks that ask for them.
        this.night = look.night() ? chart(body + "_night") : null;
        this.strip = look.rings() == null ? null : chart(look.rings().strip());
        this.texture =
                new DynamicTexture(
                        () -> "planet " + body + " " + variant, size, size, true);
    }

    public static PlanetBall of(String body, String variant, int size) {
        return BALLS.computeIfAbsent(body + "/" + variant, key -> new PlanetBall(body, variant, size));
    }

    /** Half the frame the art wears: the outer ring edge if there is one, else the body's limb. */
    public float extent() {
        // For the listed Saturn look this gives 2.27 × 1.03 ≈ 2.34 ball radii.
        return look.rings() == null ? 1.0f : look.rings().outer() * 1.03f;
    }

    public PlanetBall light(float x, float y, float z) {
        // A zero vector makes every difference NaN, so the test below fails and the light is left
        // unchanged.
        float length = Mth.sqrt(x * x + y * y + z * z);
        // Only a summed component change over 0.01 marks the ball stale, so tiny light moves never
        // force a reshape.
        if (Math.abs(lightX - x / length) + Math.abs(lightY - y / length) + Math.abs(lightZ - z / length)
                > 0.01f) {
            lightX = x / length;
            lightY = y / length;
            lightZ = z / length;
            stale = true;
        }
        return this;
    }

    private static int[] chart(String chartName) {
        return CHARTS.computeIfAbsent(
            chartName,
            key -> {
                Identifier identifier = ModCommon.id("textures/space/" + key + ".png");
                int[] argb = new int[CHART * CHART];
                try (InputStream stream = Minecraft.getInstance().getResourceManager().open(identifier);
                        NativeImage image = NativeImage.read(stream)) {
                    for (int y = 0; y < CHART; y++) {
                        for (int x = 0; x < CHART; x++) {
                            // Nearest-neighbour resample to 128×128 whatever the source size; a
                            // 512 px image contributes every fourth pixel.
                            argb[y * CHART + x] = image.getPixel(x * image.getWidth() / CHART, y * image.getHeight() / CHART);
                        }
                    }
                } catch (IOException e) {
                    // A missing chart is logged once and cached as flat grey.
                    ModCommon.LOGGER.warn("No planet chart {}", identifier);
                    Arrays.fill(argb, 0xFF808890);
                }
                return argb;
            });
    }

    public void draw(GuiGraphicsExtractor extractor, float x, float y, float radius, float time) {
        float span = radius * extent();
        // Resolution is the span in 2 px texels rounded to a multiple of 4, clamped to 8..size.
        // For radius 50 and no rings: 100 / 2 / 4 = 12.5 → 13 → 52.
        int res =
            Mth.clamp(
                Math.round(span * 2.0f / TEXEL / 4.0f) * 4,
                8,
                size);
        if (res != resolution || stale) {
            resolution = res;
            stale = false;
            shape();
        }
        // Painting and uploading happen every draw, because the spin changes every texel.
        paint(time);
        int left = Math.round(x - span);
        int top = Math.round(y - span);
        int side = Math.round(span * 2.0f);
        // Only the top-left resolution × resolution corner is filled, so uv is that fraction, e.g.
        // 52 / 256.
        float uv = (float) resolution / size;
        extractor.blit(
                texture.getTextureView(),
                texture.getSampler(),
                left,
                top,
                left + side,
                top + side,
                0.0f,
                uv,
                0.0f,
                uv);
    }

    /** The tilted sphere + rings: reruns whenever the resolution or the light changes. */
    private void shape() {
        int resolution = this.resolution;
        // Arrays are reallocated only when too small; a smaller resolution reuses the larger
        // arrays.
        if (kind.length < resolution * resolution) {
            kind = new byte[resolution * resolution];
            turn = new float[resolution * resolution];
            row = new short[resolution * resolution];
            shade = new byte[resolution * resolution];
            fixed = new int[resolution * resolution];
        }
        float extent = extent();
        // Texels per ball radius, used to hold the halo at a fixed texel width.
        float scale = resolution / 2.0f / extent;
        float cos = Mth.cos(look.roll());
        float sin = Mth.sin(look.roll());
        float cos1 = Mth.cos(look.tilt());
        float sin1 = Mth.sin(look.tilt());
        // Pole direction in view space after roll and tilt; it is the normal of the ring plane.
        float axisX = -sin * cos1;
        float axisY = cos * cos1;
        float axisZ = sin1;
        Rings rings = look.rings();
        for (int py = 0; py < resolution; py++) {
            for (int px = 0; px < resolution; px++) {
                int idx = py * resolution + px;
                // View coordinates in ball radii, y up, spanning ±extent across the texture.
                float sx = ((px + 0.5f) / resolution * 2.0f - 1.0f) * extent;
                float sy = (1.0f - (py + 0.5f) / resolution * 2.0f) * extent;
                float r2 = sx * sx + sy * sy;
                float sz = r2 <= 1.0f ? Mth.sqrt(1.0f - r2) : 0.0f;
                kind[idx] = EMPTY;
                if (r2 <= 1.0f) {
                    // Undoing roll, then tilt, gives body-frame coordinates, so latitude and
                    // longitude follow the tilted pole.
                    float rx = sx * cos + sy * sin;
                    float ry = -sx * sin + sy * cos;
                    float ny = ry * cos1 + sz * sin1;
                    float nz = -ry * sin1 + sz * cos1;
                    float lat = (float) Math.asin(Mth.clamp(ny, -1.0f, 1.0f));
                    // Longitude becomes a 0..1 fraction and latitude a chart row, with the north
                    // pole at row 0.
                    turn[idx] = (float) (Math.atan2(rx, nz) / Mth.TWO_PI) + 0.5f;
                    row[idx] = (short) Mth.clamp((int) ((0.5f - lat / Mth.PI) * CHART), 0, CHART - 1);
                    // Shading uses the unrotated view normal, so light stays fixed while the
                    // surface spins under it.
                    shade[idx] = (byte) level(sx * lightX + sy * lightY + sz * lightZ);
                    kind[idx] = SURFACE;
                } else if (look.halo() != 0 && Mth.sqrt(r2) < 1.0f + 1.6f / scale) {
                    float r = Mth.sqrt(r2);
                    if (sx / r * lightX + sy / r * lightY > -0.15f) {
                        kind[idx] = HALO;
                        fixed[idx] = (look.halo() & 0xFFFFFF) | 0x70000000;
                    }
                }
                // hz is the depth where this pixel's view ray meets the ring plane; nearly edge-on
                // rings are skipped to avoid dividing by a tiny axisZ.
                if (rings != null && strip != null && Math.abs(axisZ) > 0.02f) {
                    float hz = -(axisX * sx + axisY * sy) / axisZ;
                    float ringRadius = Mth.sqrt(r2 + hz * hz);
                    // Ring texels show outside the disc or in front of the surface, so the ball
                    // hides the far arc.
                    if (ringRadius >= rings.inner() && ringRadius < rings.outer()
                            && (r2 > 1.0f || hz > sz)) {
                        int texel =
                                Mth.clamp(
                                        (int)
                                                ((ringRadius - rings.inner())
                                                        / (rings.outer() - rings.inner())
                                                        * CHART),
                                        0,
                                        CHART - 1);
                        int ringArgb = strip[texel];
                        if (ringArgb >>> 24 != 0) {
                            // A ring point lies in shadow when it is behind the ball along the
                            // light (dot < 0) and within one radius of the light line through the
                            // centre; it is then scaled by 0.3.
                            float dot = sx * lightX + sy * lightY + hz * lightZ;
                            float ox = sx - dot * lightX;
                            float oy = sy - dot * lightY;
                            float oz = hz - dot * lightZ;
                            int shadowed = dot < 0 && ox * ox + oy * oy + oz * oz < 1 ? 1 : 0;
                            kind[idx] = RING;
                            fixed[idx] = shadowed != 0 ? scale(ringArgb, 0.3f) : ringArgb;
                        }
                    }
                }
            }
        }
    }

    /** Shade buckets from the light's dot product; self-lit worlds stay at full day. */
    private int level(float light) {
        // Self-lit bodies stay at bucket 3, brightness 1.0, everywhere.
        if (look.shines()) {
            return 3;
        }
        if (light < 0.02f) {
            return 0;
        }
        // For example, a dot product of 0.5 lands in bucket 2, brightness 0.85.
        return light < 0.30f ? 1 : light < 0.62f ? 2 : light < 0.90f ? 3 : 4;
    }

    /**
     * Indexed by shade bucket; the top bucket brightens slightly past the chart colour.
     */
    private static final float[] BRIGHTNESS = {0.16f, 0.55f, 0.85f, 1.0f, 1.10f};

    private void paint(float phase) {
        int resolution = this.resolution;
        NativeImage pixels = texture.getPixels();
        float spin = Mth.positiveModulo(phase, 1.0f);
        for (int y = 0; y < resolution; y++) {
            for (int x = 0; x < resolution; x++) {
                int idx = y * resolution + x;
                int argb;
                switch (kind[idx]) {
                    case SURFACE -> {
                        // turn + spin lies in [0,2); for turn 0.9 and spin 0.3, 1.2 × 128 = 153,
                        // and mod 128 gives column 25.
                        int col = (int) ((turn[idx] + spin) * CHART) % CHART;
                        int texel = row[idx] * CHART + col;
                        byte s = shade[idx];
                        // On the darkest bucket, opaque night-chart texels replace the dimmed day
                        // colour.
                        argb = s == 0 && night != null && night[texel] >>> 24 != 0
                            ? night[texel]
                            : scale(chart[texel], BRIGHTNESS[s]);
                    }
                    case RING, HALO -> argb = fixed[idx];
                    default -> argb = 0;
                }
                pixels.setPixel(x, y, argb);
            }
        }
        texture.upload();
    }

    private static int scale(int argb, float k) {
        // Alpha is forced opaque. When dimming, red takes an extra 0.9 factor and blue up to 1.08
        // (capped at 1), cooling shadows; for k 0.55, red 200 becomes 99. Brightening scales all
        // channels equally, clamped to 255.
        return (0xFF << 24)
                | (Math.min(255, Math.round(((argb >> 16) & 255) * (k < 1.0f ? k * 0.9f : k))) << 16)
                | (Math.min(255, Math.round(((argb >> 8) & 255) * k)) << 8)
                | Math.min(255, Math.round((argb & 255) * (k < 1.0f ? Math.min(1.0f, k * 1.08f) : k)));
    }
}
