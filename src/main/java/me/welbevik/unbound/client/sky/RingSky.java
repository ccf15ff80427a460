/*
 * Draws planet rings on the sky from a static cached vertex buffer, which draw rebuilds only when
 * the sun angle, ring settings, sprite or quality setting change. build asks cut to split each
 * band and segment into pieces of constant shadow level, which go into the shared pieces array,
 * and has grid project the ring corners onto the sky sphere. It then writes the shade quads first
 * and the light quads after them. draw issues one indexed draw for each group, with the second
 * draw offset past the shade vertices. close frees the GPU and staging buffers and clears the
 * cache so the next draw rebuilds.
 */
package me.welbevik.unbound.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Arrays;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Planet rings shaded by the planet's shadow. Each ring band is cut into pieces of constant shadow
 * level, then drawn as a darkening pass followed by a lighting pass.
 */
public final class RingSky {
    /**
     * Both pipelines use the same shaders and vertex format, and they differ only in blending.
     * Culling is off, so every quad is drawn whatever its winding.
     */
    private static final RenderPipeline LIGHT_PIPELINE = pipeline("planet_rings", BlendFunction.LIGHTNING);
    private static final RenderPipeline DIM_PIPELINE = pipeline("planet_rings_shade", BlendFunction.TRANSLUCENT);
    /**
     * Radius of the sphere that grid scales every ring corner onto.
     */
    private static final float SKY_RADIUS = 100.0F;
    /**
     * Segments split a half circle from 0 to π, and bands split the ring radius evenly between
     * inner and outer.
     */
    private static final int SEGMENTS = 96;
    private static final int BANDS = 8;

    /** Sun movement, in radians, that forces the rings to be rebuilt. */
    private static final float SHADOW_STEP = 0.015F;

    /** Shadow radii, in planet radii, from the innermost shadow level to the outermost. */
    private static final double UMBRA_EDGE = 0.96;
    /**
     * Limits are spread linearly between the two edges; with 3 tiers they are 0.96, 1.00, 1.04 and
     * 1.08.
     */
    private static final double LIGHT_EDGE = 1.08;
    /** Tint of the faintest light levels. */
    private static final float[] DUSK = {1.00F, 0.36F, 0.22F};
    /**
     * RGB tint of the shade quads; their alpha comes from shadeColor.
     */
    private static final float[] TONE = {0.29F, 0.33F, 0.70F};
    /** Alpha of a full shadow. */
    private static final float COVER = 0.96F;

    /**
     * Holds the shade quads followed by the light quads; null until a build uploads at least one
     * quad.
     */
    private static @Nullable GpuBuffer buffer;
    /**
     * CPU staging memory kept across builds and freed only by close.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * built, builtSprite, builtSun and builtQuality form the cache key that draw compares to
     * decide whether to rebuild.
     */
    private static @Nullable Rings built;
    private static @Nullable TextureAtlasSprite builtSprite;
    private static float builtSun;
    private static int builtQuality = Integer.MIN_VALUE;
    /**
     * Set by build; draw uses shadeQuads * 4 as the first vertex of the light quads.
     */
    private static int shadeQuads;
    private static int lightQuads;
    /* floats per piece: band, segment, two sample fractions, two segment fractions, level */
    private static final int STRIDE = 7;

    /* pieces of ring, reused across rebuilds */
    private static float[] pieces = new float[2048 * STRIDE];
    /**
     * Number of pieces written by cut; the pieces array doubles in piece when full.
     */
    private static int count;
    /* ring grid corners projected onto the sky sphere */
    private static final float[] GRID = new float[(BANDS + 1) * (SEGMENTS + 1) * 3];

    private RingSky() {}

    /**
     * The pipelines draw textured, coloured quads that sample the atlas bound as Sampler0, with a
     * per-draw transform and colour taken from DynamicTransforms.
     */
    private static RenderPipeline pipeline(String name, BlendFunction blend) {
        return RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/" + name))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(blend))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    }

    /**
     * Rebuilds first if needed, even when sunlight is zero, so the cache stays current, then draws
     * the shade pass and the light pass.
     */
    public static void draw(
        RenderPass pass,
        PoseStack pose,
        Rings rings,
        float sun,
        float opacity,
        float sunlight,
        TextureAtlas planets,
        RenderSystem.AutoStorageIndexBuffer quads
    ) {
        TextureAtlasSprite sprite = planets.getSprite(rings.sprite());
        // sun is in radians: it is turned into degrees for wrapDegrees and back into radians, so a
        // change across the wrap counts as small. Going from 6.27 to 0.01 gives about 0.023 rad,
        // which is more than SHADOW_STEP, not about 6.26.
        boolean moved = Math.abs(Mth.wrapDegrees((sun - builtSun) * 57.295776F)) * Mth.DEG_TO_RAD > SHADOW_STEP;
        // The sprite is compared by reference, and the ring settings by record equality.
        if (buffer == null || moved || !rings.equals(built) || sprite != builtSprite || Quality.version() != builtQuality) {
            build(rings, sprite, sun);
        }

        GpuBuffer vertices = buffer;
        // buffer is still null if the build failed or produced no quads.
        if (vertices == null || sunlight <= 0.0F) return;

        // Opacity scales the result between 0.6 and 1.0; brightness 1, opacity 0 and sunlight 0.5
        // give 0.3.
        float light = rings.brightness() * Mth.lerp(opacity, 0.6F, 1.0F) * sunlight;

        // The pose is combined with the model-view stack and copied, and the push and pop leave
        // the global stack as it was.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.mul(pose.last().pose());
        Matrix4f transform = new Matrix4f(stack);
        stack.popMatrix();

        pass.pushDebugGroup(() -> "Planet rings");
        if (shadeQuads > 0) {
            // The shade pass gets a grey multiplier with alpha equal to sunlight, so shadows fade
            // as the sun fades.
            GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms()
                .writeTransform(transform, new Vector4f(light, light, light, sunlight));
            pass.setPipeline(RenderSystem.getCompiledPipeline(DIM_PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniforms);
            pass.setUniform("Sampler0", planets.getTextureView(), planets.getSampler());
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(quads.getBuffer(shadeQuads * 6), quads.type());
            pass.drawIndexed(shadeQuads * 6, 1, 0, 0, 0);
        }
        if (lightQuads > 0) {
            GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms()
                .writeTransform(transform, new Vector4f(1.0F, 1.0F, 1.0F, light));
            pass.setPipeline(RenderSystem.getCompiledPipeline(LIGHT_PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniforms);
            pass.setUniform("Sampler0", planets.getTextureView(), planets.getSampler());
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(quads.getBuffer(lightQuads * 6), quads.type());
            // The base vertex shadeQuads * 4 skips the shade vertices, because the light quads
            // follow them in the same buffer.
            pass.drawIndexed(lightQuads * 6, 1, 0, shadeQuads * 4, 0);
        }
        pass.popDebugGroup();
    }

    /**
     * The next draw rebuilds because buffer and built are null.
     */
    public static void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        if (bytes != null) {
            bytes.close();
            bytes = null;
        }
        built = null;
        builtSprite = null;
    }

    /** Summary of the current ring geometry. */
    public static String describe() {
        // The byte estimate is four vertices per quad times the vertex size.
        return "pieces=" + count + " shade=" + shadeQuads + " light=" + lightQuads
            + " bytes=" + (shadeQuads + lightQuads) * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize();
    }

    /** Times repeated rebuilds of the last drawn rings. */
    public static String bench(int iterations) {
        // Reuses the last build's inputs, so the final geometry matches what was drawn; with zero
        // or fewer iterations it divides by 1.
        Rings rings = built;
        TextureAtlasSprite sprite = builtSprite;
        if (rings == null || sprite == null) return "no rings drawn";

        long start = System.nanoTime();
        for (int i = 0; i < iterations; i++) build(rings, sprite, builtSun);
        double perBuild = (System.nanoTime() - start) / 1_000_000.0 / Math.max(1, iterations);

        return describe() + " quality=" + Quality.level()
            + String.format(Locale.ROOT, " build=%.3f ms", perBuild);
    }

    /**
     * Records the cache key before building and resets both counts, so draw sees zero quads if any
     * later step fails.
     */
    private static void build(Rings rings, TextureAtlasSprite sprite, float sun) {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        built = rings;
        builtSprite = sprite;
        builtSun = sun;
        builtQuality = Quality.version();
        shadeQuads = 0;
        lightQuads = 0;

        // tiers is the number of limits minus one; levels run from 0 to tiers + 1. Outside high
        // quality, subdivisions halves the radial samples.
        int tiers = Quality.high() ? 4 : Quality.low() ? 2 : 3;
        int subdivisions = Quality.high() ? 1 : 2;
        // For example, a sprite 256 wide at medium quality gives 256 / 8 / 2 = 16 samples per
        // band; there is always at least 1.
        int samples = Math.max(1, sprite.contents().width() / 8 / subdivisions);
        count = 0;
        cut(rings, sun, tiers, samples);

        try {
            if (bytes == null) bytes = new ByteBufferBuilder(262144);
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            grid(rings);
            // The texture is read along a single row at the sprite's vertical middle; u varies
            // only with radius.
            float v = (sprite.getV0() + sprite.getV1()) * 0.5F;
            /* shade quads first, then light quads, matching the offsets used when drawing */
            for (int i = 0; i < count; i++) {
                int level = (int)pieces[i * STRIDE + 6];
                // Levels 0 to tiers get a shade quad and levels 1 and up get a light quad. Middle
                // levels get both, level 0 gets shade only, and level tiers + 1 gets light only.
                if (level <= tiers) {
                    quad(builder, sprite, v, i, shadeColor(level, tiers));
                    shadeQuads++;
                }
            }
            for (int i = 0; i < count; i++) {
                int level = (int)pieces[i * STRIDE + 6];
                if (level >= 1) {
                    quad(builder, sprite, v, i, lightColor(level, tiers));
                    lightQuads++;
                }
            }

            // The mesh is closed after upload; with no quads the counts are zeroed and draw issues
            // nothing.
            try (MeshData mesh = builder.build()) {
                if (mesh != null && shadeQuads + lightQuads > 0) {
                    buffer = RenderSystem.getDevice().createBuffer(() -> "Planet rings", 32, mesh.vertexBuffer());
                } else {
                    shadeQuads = 0;
                    lightQuads = 0;
                }
            }
        } catch (RuntimeException exception) {
            // buffer stays null and both counts are zero, so draw returns early.
            ModCommon.LOGGER.warn("Planet rings could not be built", exception);
            shadeQuads = 0;
            lightQuads = 0;
        }
    }

    /** Splits every band segment into pieces of constant shadow level. */
    private static void cut(Rings rings, float sun, int tiers, int samples) {
        /* sun direction projected onto the ring plane, and the angle the shadow points at */
        double x = Math.cos(Math.toRadians(rings.latitude())) * Math.cos(sun);
        // x and zz are the sun direction in the ring plane, with x scaled by the cosine of the
        // latitude. shadow is the opposite direction, the way the planet's shadow points.
        double zz = Math.sin(sun);
        // When planar is near zero, t is forced to 2, so no arc exists and every piece gets full
        // light.
        double planar = Math.sqrt(x * x + zz * zz);
        double shadow = Math.atan2(x, zz) + Math.PI;

        double[] limit = new double[tiers + 1];
        // limit[k] grows with k, so limit 0 is the innermost, darkest shadow.
        for (int i = 0; i <= tiers; i++) limit[i] = UMBRA_EDGE + (LIGHT_EDGE - UMBRA_EDGE) * i / tiers;

        // arc[j][k] is the half-width angle of the region around shadow lit below limit k at
        // sample j, or -1 if there is none. Each limit adds at most two edges, so 4 * (tiers + 1)
        // slots suffice.
        double[][] arc = new double[samples][tiers + 1];
        double[][] edges = new double[samples][4 * (tiers + 1)];
        int[] edgeCount = new int[samples];
        float[] radius = new float[samples + 1];

        for (int band = 0; band < BANDS; band++) {
            float inner = Mth.lerp(band / (float)BANDS, rings.inner(), rings.outer());
            float outer = Mth.lerp((band + 1) / (float)BANDS, rings.inner(), rings.outer());
            for (int j = 0; j <= samples; j++) radius[j] = Mth.lerp(j / (float)samples, inner, outer);

            for (int j = 0; j < samples; j++) {
                double midRadius = (radius[j] + radius[j + 1]) * 0.5;
                int n = 0;
                for (int k = 0; k <= tiers; k++) {
                    // For a radius r and limit L, t = sqrt(r² − L²) / (r · planar); r = 2, L = 1
                    // and planar = 1 give t ≈ 0.866 and an arc of π/6. A t of 1 or more means no
                    // shadow at that limit.
                    double t = planar < 1.0e-5 ? 2.0 : Math.sqrt(Math.max(0.0, midRadius * midRadius - limit[k] * limit[k])) / (midRadius * planar);
                    arc[j][k] = t < 1.0 ? Math.acos(t) : -1.0;
                    // The negated test also skips NaN arcs.
                    if (!(arc[j][k] > 0.0)) continue;
                    for (int s = -1; s <= 1; s += 2) {
                        double a = shadow + s * arc[j][k];
                        for (int twist = -1; twist <= 1; twist++) {
                            double angle = a + twist * (Math.PI * 2.0);
                            // Each edge is shifted by −2π, 0 or +2π, and only copies inside the
                            // half circle the segments cover are kept.
                            if (angle > 0.0 && angle < Math.PI) edges[j][n++] = angle;
                        }
                    }
                }
                Arrays.sort(edges[j], 0, n);
                edgeCount[j] = n;
            }

            for (int seg = 0; seg < SEGMENTS; seg++) {
                double a0 = Math.PI * seg / SEGMENTS;
                double a1 = Math.PI * (seg + 1) / SEGMENTS;
                double mid = (a0 + a1) * 0.5;

                /* when every sample agrees and no shadow edge crosses, the whole segment is one piece */
                int uniform = level(arc[0], shadow, mid, tiers);
                boolean split = false;
                for (int j = 0; j < samples && !split; j++) {
                    split = level(arc[j], shadow, mid, tiers) != uniform || inside(edges[j], edgeCount[j], a0, a1);
                }
                if (!split) {
                    piece(band, seg, 0.0F, 1.0F, 0.0, 1.0, uniform);
                    continue;
                }

                /* otherwise runs of equal samples are merged, and samples crossed by a shadow edge
                are cut again at each edge */
                int at = -1;
                // at is the first sample of the open run of equal levels and lit is its level; at
                // = -1 means no run is open.
                int lit = -1;
                for (int j = 0; j < samples; j++) {
                    if (!inside(edges[j], edgeCount[j], a0, a1)) {
                        int level = level(arc[j], shadow, mid, tiers);
                        if (at < 0 || level != lit) {
                            if (at >= 0) piece(band, seg, at / (float)samples, j / (float)samples, 0.0, 1.0, lit);
                            at = j;
                            lit = level;
                        }
                        continue;
                    }
                    // A sample crossed by an edge closes any open run and is then cut by angle
                    // instead.
                    if (at >= 0) {
                        piece(band, seg, at / (float)samples, j / (float)samples, 0.0, 1.0, lit);
                        at = -1;
                    }
                    // took is the start angle of the next angular piece, and each piece takes the
                    // level at its own midpoint. Gaps of 1e-6 rad or less are skipped.
                    double took = a0;
                    for (int k = 0; k < edgeCount[j]; k++) {
                        double edge = edges[j][k];
                        if (edge <= a0 || edge >= a1) continue;
                        if (edge - took > 1.0e-6) {
                            piece(band, seg, j / (float)samples, (j + 1) / (float)samples, (took - a0) / (a1 - a0), (edge - a0) / (a1 - a0), level(arc[j], shadow, (took + edge) * 0.5, tiers));
                        }
                        took = edge;
                    }
                    piece(band, seg, j / (float)samples, (j + 1) / (float)samples, (took - a0) / (a1 - a0), 1.0, level(arc[j], shadow, (took + a1) * 0.5, tiers));
                }
                // Closes a run that reaches the outer edge of the band.
                if (at >= 0) piece(band, seg, at / (float)samples, 1.0F, 0.0, 1.0, lit);
            }
        }
    }

    /** Shadow level at an angle: 0 is full shadow, tiers + 1 is full light. */
    private static int level(double[] arc, double shadow, double angle, int tiers) {
        // offset is the angular distance to the shadow direction, from 0 to π. Each arc that
        // covers it lowers the level by one; with tiers 3, an offset inside only the two widest
        // arcs gives level 2.
        double offset = Math.abs(Math.IEEEremainder(angle - shadow, Math.PI * 2.0));
        int steps = 0;
        for (int k = 0; k <= tiers; k++) if (arc[k] > 0.0 && offset < arc[k]) steps++;
        return tiers + 1 - steps;
    }

    /**
     * The test is strict, so an edge lying exactly on a segment boundary does not split the
     * segment.
     */
    private static boolean inside(double[] edges, int count, double a0, double a1) {
        for (int k = 0; k < count; k++) {
            if (edges[k] > a0 && edges[k] < a1) return true;
        }
        return false;
    }

    private static void piece(int band, int seg, float u0, float u1, double v0, double v1, int level) {
        // Doubles capacity before writing, so the array always holds one more piece.
        if (count * STRIDE + STRIDE > pieces.length) pieces = Arrays.copyOf(pieces, pieces.length * 2);
        int at = count * STRIDE;
        pieces[at] = band;
        pieces[at + 1] = seg;
        pieces[at + 2] = u0;
        pieces[at + 3] = u1;
        pieces[at + 4] = (float)v0;
        pieces[at + 5] = (float)v1;
        pieces[at + 6] = level;
        count++;
    }

    /** The ring's grid corners projected onto the sky sphere, computed once per build. */
    private static void grid(Rings rings) {
        // Each ring point is tilted by the latitude, moved down by 1 in y, then scaled along its
        // own direction to SKY_RADIUS.
        float latitude = rings.latitude() * Mth.DEG_TO_RAD;
        float sin = Mth.sin(latitude);
        float cos = Mth.cos(latitude);
        for (int band = 0; band <= BANDS; band++) {
            float r = Mth.lerp(band / (float)BANDS, rings.inner(), rings.outer());
            for (int seg = 0; seg <= SEGMENTS; seg++) {
                float angle = (float)Math.PI * seg / SEGMENTS;
                float s = Mth.sin(angle);
                float x = -r * s * sin;
                float y = r * s * cos - 1.0F;
                float z = r * Mth.cos(angle);
                float scale = SKY_RADIUS / Mth.sqrt(x * x + y * y + z * z);
                // Corners are stored row by row, with SEGMENTS + 1 corners per band edge and three
                // floats each.
                int i = (band * (SEGMENTS + 1) + seg) * 3;
                GRID[i] = x * scale;
                GRID[i + 1] = y * scale;
                GRID[i + 2] = z * scale;
            }
        }
    }

    /**
     * s0 and s1 are radial fractions within the band, and r0 and r1 are angular fractions within
     * the segment. u maps (band + s) / BANDS across the sprite's width.
     */
    private static void quad(BufferBuilder builder, TextureAtlasSprite sprite, float v, int piece, int color) {
        int at = piece * STRIDE;
        int band = (int)pieces[at];
        int seg = (int)pieces[at + 1];
        float s0 = pieces[at + 2];
        float s1 = pieces[at + 3];
        float r0 = pieces[at + 4];
        float r1 = pieces[at + 5];

        float u0 = Mth.lerp((band + s0) / (float)BANDS, sprite.getU0(), sprite.getU1());
        float u1 = Mth.lerp((band + s1) / (float)BANDS, sprite.getU0(), sprite.getU1());
        corner(builder, band, seg, s0, r0).setUv(u0, v).setColor(color);
        corner(builder, band, seg, s1, r0).setUv(u1, v).setColor(color);
        corner(builder, band, seg, s1, r1).setUv(u1, v).setColor(color);
        corner(builder, band, seg, s0, r1).setUv(u0, v).setColor(color);
    }

    /** A corner inside a grid cell: {@code along} moves from this band edge to the next, {@code out} from this segment edge to the next. */
    private static VertexConsumer corner(BufferBuilder builder, int band, int seg, float along, float out) {
        // j is the same corner on the next band edge, and +3 is the next segment; the position is
        // bilinear over the cell's four corners.
        int i = (band * (SEGMENTS + 1) + seg) * 3;
        int j = i + (SEGMENTS + 1) * 3;
        return builder.addVertex(
            Mth.lerp(out, Mth.lerp(along, GRID[i], GRID[j]), Mth.lerp(along, GRID[i + 3], GRID[j + 3])),
            Mth.lerp(out, Mth.lerp(along, GRID[i + 1], GRID[j + 1]), Mth.lerp(along, GRID[i + 4], GRID[j + 4])),
            Mth.lerp(out, Mth.lerp(along, GRID[i + 2], GRID[j + 2]), Mth.lerp(along, GRID[i + 5], GRID[j + 5]))
        );
    }

    /** Shadow color: full cover at level 0, fading as the level rises. */
    private static int shadeColor(int level, int tiers) {
        // With tiers 3, level 1 gives depth 1/6 and alpha ≈ 0.96 · 0.833^1.2 ≈ 0.77, and level 3
        // gives alpha ≈ 0.11.
        float depth = level == 0 ? 0.0F : (level - 0.5F) / tiers;
        float alpha = COVER * (float)Math.pow(1.0F - depth, 1.2F);
        return color(alpha, TONE[0], TONE[1], TONE[2]);
    }

    /** Light color: brighter and less dusky as the level rises, plain white when fully lit. */
    private static int lightColor(int level, int tiers) {
        // -1 packs to opaque white, leaving the full light pass untinted.
        if (level > tiers) return -1;
        // With tiers 3, level 1 gives intensity ≈ 0.12 and oversun ≈ 0.26, so green ≈ (0.36 + 0.64
        // · 0.26) · 0.12 ≈ 0.06.
        float depth = (level - 0.5F) / tiers;
        float intensity = (float)Math.pow(depth, 1.2F);
        float oversun = (float)Math.pow(depth, 0.75);
        return color(1.0F,
            Mth.lerp(oversun, DUSK[0], 1.0F) * intensity,
            Mth.lerp(oversun, DUSK[1], 1.0F) * intensity,
            Mth.lerp(oversun, DUSK[2], 1.0F) * intensity);
    }

    /**
     * Packs ARGB as 8-bit channels, each clamped and rounded; alpha 0.77 becomes 196.
     */
    private static int color(float a, float r, float g, float b) {
        return Math.round(Mth.clamp(a, 0.0F, 1.0F) * 255.0F) << 24
            | Math.round(Mth.clamp(r, 0.0F, 1.0F) * 255.0F) << 16
            | Math.round(Mth.clamp(g, 0.0F, 1.0F) * 255.0F) << 8
            | Math.round(Mth.clamp(b, 0.0F, 1.0F) * 255.0F);
    }
}
