package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.observe.SkyBackdrop;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.worldgen.WandererRegionFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The sky of the wanderer.
 * <p>
 * A picture of star clouds and a nebula is painted on a worker thread and
 * shown on a sphere around the view, fading in once it arrives. Haze bands
 * around the horizon are drawn over it, coloured by the region's look.
 * <p>
 * All GPU buffers are built in {@link #prepare}, never while drawing.
 */
final class WandererSky {
    private static final float RADIUS = 100.0F;

    /** Sky quads around and down the sphere. */
    private static final int AROUND = 64;
    private static final int ACROSS = 32;

    /** Segments around each haze band. */
    private static final int SEGMENTS = 48;

    /** {@code {strip, mist}} colours for each horizon look. */
    private static final int[][] HAZE = {
        {0x1f86a8, 0x90e8f4},
        {0xa03a20, 0xffa868},
        {0x5c3ccc, 0xc6a6ff},
        {0x5c7ccc, 0xdce8ff}
    };

    /** {@code {strip alpha, height scale}} for each horizon look. */
    private static final float[][] FORCE = {{0.62F, 1.00F}, {0.46F, 0.85F}, {0.66F, 1.00F}, {0.80F, 1.70F}};

    /** Mist layers: {@code {altitude in degrees, thickness in degrees, alpha}}. */
    private static final float[][] LAYERS = {
        {4.4F, 0.90F, 0.30F},
        {8.2F, 1.20F, 0.20F},
        {13.5F, 1.60F, 0.12F},
    };

    /** Where the nebula's centre sits on the view's sky, in degrees. */
    private static final float NEBULA_YAW = 152.0F;
    private static final float NEBULA_HEIGHT = 31.0F;

    private static final float ARCH = 41.0F;

    private static boolean here;
    /** Cached rotation from the backdrop's frame onto the view's. */
    private static @Nullable Matrix3f turn;

    /** The quality version the haze was last built for. */
    private static int builtQuality = -1;

    /** What is on screen. */
    private static @Nullable DynamicTexture painting;
    private static int paintingWidth;

    /** What is being built, and when the current painting appeared. */
    private static @Nullable CompletableFuture<int[]> pending;
    private static int pendingWidth;
    private static long shownAt;
    private static @Nullable GpuBuffer sphere;
    private static int sphereIndices;
    private static @Nullable GpuBuffer haze;
    private static int hazeIndices;
    private static int hazeLook = -1;
    private static @Nullable TextureAtlasSprite hazeFor;

    private WandererSky() {
    }

    /** Everything the pass needs, built on the client tick so the submit never has to. */
    static void prepare(final @Nullable ClientLevel level) {
        final boolean in = level != null && level.dimension().equals(Worlds.WANDERER.dimension());
        here = in && MoonSky.active(level) && !MoonSky.submerged();
        // Leaving the dimension frees everything. Being in it but not shown, for example while
        // submerged, keeps the buffers for when the sky returns.
        if (!in) {
            close();
            return;
        }
        if (!here) return;

        try {
            final int quality = Quality.version();
            // The number of haze layers depends on the quality, so a quality change forces the
            // haze to be rebuilt.
            if (quality != builtQuality) {
                builtQuality = quality;
                closeHaze();
            }

            if (sphere == null) buildSphere();

            final TextureAtlasSprite atlas = Minecraft.getInstance().getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.CELESTIALS).getSprite(ModCommon.id("canvas"));
            final int look = WandererRegionFunction.look(WandererRegionFunction.region(Minecraft.getInstance().gameRenderer.mainCamera().position().x));
            // The sprite is compared by identity, so any new sprite instance rebuilds the haze
            // with its current UVs.
            if (haze == null || look != hazeLook || atlas != hazeFor) {
                closeHaze();
                buildHaze(look, atlas);
                hazeLook = look;
                hazeFor = atlas;
            }

            final int width = Quality.high() ? 2048 : 1024;

            // The result is taken only once the future is done, so the tick never waits. join
            // rethrows a failed paint as a RuntimeException, which the catch below turns into a
            // full close.
            if (pending != null && pending.isDone()) {
                final int[] picture = pending.join();
                pending = null;
                if (painting != null) painting.close();
                // The picture is always twice as wide as it is tall, and paint() is called with
                // the same sizes.
                painting = texture(picture, pendingWidth, pendingWidth / 2);
                paintingWidth = pendingWidth;
                // Each new picture restarts the fade from black, including one replacing an older
                // one after a quality change.
                shownAt = Util.getMillis();
            }

            // After a width change the old picture stays on screen until the new one arrives.
            if (pending == null && (painting == null || paintingWidth != width)) {
                request(width);
            }
        } catch (final RuntimeException e) {
            ModCommon.LOGGER.warn("Wanderer sky could not be built", e);
            close();
            here = false;
        }
    }

    /** Draws the painted sphere and the haze; returns whether anything was drawn. */
    static boolean draw(
        final RenderPass pass,
        final RenderSystem.AutoStorageIndexBuffer indices,
        final RenderPipeline pipeline
    ) {
        // This reads as !here || (sphere == null && haze == null).
        if (!here || sphere == null && haze == null) return false;

        pass.pushDebugGroup(() -> "Wanderer sky");
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        RenderSystem.bindDefaultUniforms(pass);

        if (painting != null && sphere != null && sphereIndices > 0) {
            // The fade scales colour, not alpha. For example, 500 ms after the picture appears it
            // is drawn at 0.25 brightness.
            final float fade = Mth.clamp((Util.getMillis() - shownAt) / 2000.0F, 0.0F, 1.0F);
            // The painting is turned onto the backdrop's frame; the haze stays with the view.
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                    .writeTransform(SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()), new Vector4f(fade, fade, fade, 1.0F)));
            pass.setUniform("Sampler0", painting.getTextureView(), RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
            pass.setVertexBuffer(0, sphere.slice());
            pass.setIndexBuffer(indices.getBuffer(sphereIndices), indices.type());
            pass.drawIndexed(sphereIndices, 1, 0, 0, 0);
        }

        if (haze != null && hazeIndices > 0) {
            final TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // The shimmer swings between 0.8 and 1.0 with a period of about 27 s. The modulus
            // keeps the float argument small.
            final float shimmer = Quality.skyMotion()
                ? 0.9F + 0.1F * Mth.sin(Util.getMillis() % 1000000L / 1000.0F * 0.23F)
                : 1.0F;
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                    .writeTransform(RenderSystem.getModelViewMatrixCopy(), new Vector4f(shimmer, shimmer, shimmer, 1.0F)));
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, haze.slice());
            pass.setIndexBuffer(indices.getBuffer(hazeIndices), indices.type());
            pass.drawIndexed(hazeIndices, 1, 0, 0, 0);
        }

        pass.popDebugGroup();
        return true;
    }

    /**
     * Rotation that puts the pole of the star clouds' band at a fixed tilt on
     * the view's sky. Computed once and cached; a copy is returned.
     */
    static Matrix3f turn() {
        Matrix3f m = turn;
        if (m == null) {
            final double[][] clouds = clouds();
            double best = Double.MAX_VALUE;
            // The direction the clouds lie most nearly perpendicular to.
            final Vector3f look = new Vector3f(0.0F, 1.0F, 0.0F);
            // Only the upper half of directions is searched; a pole and its opposite give the same
            // squared dot, so this covers every pole. 61 tilts by 240 turns gives 14,640
            // candidates.
            for (double az = 0.0; az <= 90.0; az += 1.5) {
                for (double bo = 0.0; bo < 360.0; bo += 1.5) {
                    final double b = Math.cos(Math.toRadians(az));
                    final double x = Math.cos(Math.toRadians(bo)) * b;
                    final double z = Math.sin(Math.toRadians(az));
                    final double y = Math.sin(Math.toRadians(bo)) * b;
                    double v = 0.0;
                    for (final double[] c : clouds) {
                        // The look vector is stored as (x, z, y) below, and this dot pairs the
                        // cloud axes the same way, so the two stay consistent.
                        final double d = c[0] * x + c[1] * z + c[2] * y;
                        // The squared distance from the plane is capped at 0.12, so far-off clouds
                        // count alike instead of outweighing the ones near the band.
                        v += c[5] * Math.min(0.12, d * d);
                    }
                    if (v < best) {
                        best = v;
                        look.set((float) x, (float) z, (float) y);
                    }
                }
            }

            // The weighted direction of the clouds lying near that plane,
            // made perpendicular to the pole.
            final Vector3f r = new Vector3f();
            for (final double[] c : clouds) {
                final double d = c[0] * look.x() + c[1] * look.y() + c[2] * look.z();
                // 0.12 keeps clouds whose distance from the plane is under about 0.35, within
                // roughly 20 degrees of it.
                if (d * d < 0.12) {
                    r.add((float) (c[0] * c[5]), (float) (c[1] * c[5]), (float) (c[2] * c[5]));
                }
            }

            r.sub(new Vector3f(look).mul(r.dot(look)));
            // The fallback is used when no cloud lies near the plane or their pull cancels; (y,
            // -x, 0) is perpendicular to look.
            if (r.lengthSquared() < 1.0E-6F) r.set(look.y(), -look.x(), 0.0F);
            r.normalize();
            final Vector3f s = new Vector3f(look).cross(r).normalize();

            // Fixed tilt of the pole on the view's sky, in radians.
            final float tilt = 0.715585F;
            final Vector3f up = new Vector3f(0.0F, Mth.sin(tilt), Mth.cos(tilt));
            final Vector3f east = new Vector3f(1.0F, 0.0F, 0.0F);
            final Vector3f west = new Vector3f(east).cross(up).normalize();

            // Sends look to the tilted up, r to east and s to west.
            m = new Matrix3f(up, east, west).mul(new Matrix3f(look, r, s).transpose());
            turn = m;
        }
        // A copy is returned because callers change it in place: nebula() transposes its copy,
        // which would otherwise corrupt the cache.
        return new Matrix3f(m);
    }

    /**
     * The open sky's glows as
     * {@code {x, y, z, cos of reach, 1 / (2 sigma^2), strength, r, g, b}}.
     */
    static double[][] clouds() {
        // Always the open sky's stars, whatever the telescope tier.
        final SkyBackdrop.Glow[] gs = SkyBackdrop.get(TelescopeTier.Sky.STARS).glows();
        final double[][] out = new double[gs.length][];
        for (int i = 0; i < gs.length; i++) {
            final SkyBackdrop.Glow g = gs[i];
            final Vector3f d = new Vector3f(g.direction()).normalize();
            final double half = Math.toRadians(g.degrees()) * 0.5;
            final double sigma = half * 0.5;
            // Example: a 20 degree glow gives half 10, sigma 5 and reach 13 degrees. At the cutoff
            // the weight has fallen to exp(-3.38), about 0.034 of its peak.
            final double reach = Math.min(Math.PI, 2.6 * sigma);
            final int c = g.color();
            out[i] = new double[]{
                d.x(), d.y(), d.z(), Math.cos(reach), 1.0 / (2.0 * sigma * sigma), g.strength(),
                ((c >> 16) & 0xff) / 255.0, ((c >> 8) & 0xff) / 255.0, (c & 0xff) / 255.0
            };
        }
        return out;
    }

    /** Starts painting the picture on a worker; {@link #prepare} picks up the result. */
    private static void request(final int width) {
        // Clouds and the nebula direction are worked out here, before the worker starts, so
        // turn()'s lazy cache is only filled from this thread.
        final double[][] clouds = clouds();
        final Vec3 nebula = nebula();
        // The width is kept with the future so the finished picture is sized by what was asked
        // for, not by the current quality.
        pendingWidth = width;
        pending = CompletableFuture.supplyAsync(() -> {
            final long start = System.currentTimeMillis();
            final int[] out = paint(width, width / 2, clouds, nebula);
            ModCommon.LOGGER.debug("Wanderer sky drawn in {} ms ({}x{})", System.currentTimeMillis() - start, width, width / 2);
            return out;
        });
    }

    /** The nebula's centre in the backdrop's frame. */
    static Vec3 nebula() {
        // Its place on the view's sky, carried back through the inverse of the turn.
        final double a = Math.toRadians(NEBULA_YAW), h = Math.toRadians(NEBULA_HEIGHT);
        // turn() maps the backdrop's frame onto the view's, and its transpose maps back.
        final Vector3f wall = turn().transpose().transform(new Vector3f(
                (float) (-Math.sin(a) * Math.cos(h)),
                (float) Math.sin(h),
                (float) (Math.cos(a) * Math.cos(h))));
        return new Vec3(wall.x(), wall.y(), wall.z()).normalize();
    }

    /**
     * Paints the sky picture: the star clouds, a sparse scatter of faint stars
     * inside them, and the nebula around {@code band}.
     */
    static int[] paint(final int w, final int h, final double[][] classes, final Vec3 band) {
        final int[] px = new int[w * h];
        // Angular width of the nebula.
        final double bandWidth = Math.toRadians(15.0);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final Vec3 d = StellarNebula.direction((x + 0.5) / w, (y + 0.5) / h);
                double density = 0.0, gr = 0.0, gg = 0.0, gb = 0.0;
                for (final double[] c : classes) {
                    final double dot = d.x * c[0] + d.y * c[1] + d.z * c[2];
                    if (dot < c[3]) continue;
                    // The value is clamped to 1 so rounding just past 1 cannot make acos return
                    // NaN.
                    final double a = Math.acos(Math.min(1.0, dot));
                    final double wc = c[5] * Math.exp(-a * a * c[4]);
                    density += wc;
                    // Keep the colour mix as well as the amount.
                    gr += wc * c[6];
                    gg += wc * c[7];
                    gb += wc * c[8];
                }
                double r = 0.0, g = 0.0, b = 0.0;
                // Star clouds: noisy dust over the summed glows, tinted by their
                // mix and turning grey as they brighten.
                if (density > 0.02) {
                    final double n1 = StellarNebula.fbm(d.x * 5.2 + 11.0, d.y * 5.2 + 3.0, d.z * 5.2 - 7.0, 5);
                    final double n2 = StellarNebula.fbm(d.x * 19.0 - 4.0, d.y * 19.0 + 9.0, d.z * 19.0 + 2.0, 3);
                    final double rift = StellarNebula.smooth(0.5, 0.62,
                            StellarNebula.fbm(d.x * 3.4 - 20.0, d.y * 3.4 + 14.0, d.z * 3.4 + 5.0, 4));
                    final double pool = Math.pow(Math.min(1.6, density), 1.25) * (0.22 + 1.5 * n1 * n1)
                            * (1.0 - 0.80 * rift * Math.min(1.0, density * 1.4)) * (0.75 + 0.5 * n2);
                    final double lift = Math.min(1.0, pool * 0.62);
                    final double fog = lift * lift * 0.55;
                    r = lift * (gr / density * (1.0 - fog) + fog);
                    g = lift * (gg / density * (1.0 - fog) + fog);
                    b = lift * (gb / density * (1.0 - fog) + fog);
                }

                // Faint stars inside the clouds, picked by a per-pixel hash.
                if (density > 0.05) {
                    final double star = StellarNebula.fbm(x * 0.731 + 5.0, y * 0.731 - 3.0, 9.5, 1);
                    // Integer overflow wraps here, so the hash is the same for the same pixel on
                    // every run.
                    int hash = x * 73856093 ^ y * 19349663;
                    hash = (hash ^ (hash >>> 13)) * 1274126177;
                    // Example: at density 1 the chance of a star is 0.012 × (0.5 + star). Star
                    // brightness runs from 0.12 to 0.52, with blue raised by a tenth.
                    if (((hash ^ (hash >>> 16)) & 0xffff) / 65535.0 < Math.min(0.02, density * 0.012) * (0.5 + star)) {
                        final double s = 0.12 + 0.4 * ((hash >>> 8 & 0xff) / 255.0);
                        r += s;
                        g += s;
                        b += s * 1.1;
                    }
                }

                // The nebula: a ragged glow around its direction with filaments and a bright core.
                final double a = Math.acos(Mth.clamp(d.x * band.x + d.y * band.y + d.z * band.z, -1.0, 1.0));
                // The nebula only reaches pixels within 51 degrees of its centre, which is 3.4
                // times its 15 degree width.
                if (a < bandWidth * 3.4) {
                    final double swirl = StellarNebula.fbm(d.x * 4.1 + 31.0, d.y * 4.1 - 17.0, d.z * 4.1 + 8.0, 4);
                    final double bx = a * (0.62 + 0.95 * StellarNebula.fbm(d.x * 2.2 - 9.0, d.y * 2.2 + 21.0, d.z * 2.2 + 13.0, 3));
                    final double car = Math.exp(-bx * bx / (2.0 * bandWidth * bandWidth));
                    final double fil = 1.0 - Math.abs(2.0 * StellarNebula.fbm(d.x * 8.5 + swirl * 2.0, d.y * 8.5 - 5.0, d.z * 8.5 + swirl * 2.0, 5) - 1.0);
                    final double ribbon = fil * fil * fil;
                    final double death = StellarNebula.smooth(0.42, 0.62, StellarNebula.fbm(d.x * 1.7 + 40.0, d.y * 1.7 + 2.0, d.z * 1.7 - 30.0, 2));
                    final double glow = car * (0.16 + 1.3 * swirl * swirl) + car * ribbon * 0.5;
                    final double ejecta = StellarNebula.smooth(0.12, 0.6, car) * (1.0 - StellarNebula.smooth(0.5, 0.95, car)) * death;
                    final double swept = StellarNebula.smooth(0.78, 1.0, car) * swirl;
                    final double lift = Math.min(1.0, glow * 0.80);
                    r += lift * (0.12 + 0.62 * ejecta * ribbon) + ejecta * ribbon * 0.18 + swept * 0.50;
                    g += lift * (0.72 - 0.40 * ejecta * ribbon) + swept * 0.60;
                    b += lift * (0.70 + 0.12 * ejecta) + ejecta * ribbon * 0.12 + swept * 0.66;
                }

                final int argb = 0xff000000 | (channel(r) << 16) | (channel(g) << 8) | channel(b);
                // Pure black stays black; everything else is dithered.
                final int dithered = (argb & 0xffffff) == 0
                    ? 0xff000000
                    : StellarNebula.dither(argb, x, y);
                px[y * w + x] = dithered;
            }
        }
        return px;
    }

    private static int channel(final double v) {
        return Mth.clamp((int) Math.round(v * 255.0), 0, 255);
    }

    private static DynamicTexture texture(final int[] pixels, final int w, final int h) {
        final DynamicTexture t = new DynamicTexture(() -> "wanderer sky", w, h, false);
        final NativeImage image = t.getPixels();
        // With no pixel image, nothing is uploaded, and the texture is returned as it is.
        if (image != null) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) image.setPixel(x, y, pixels[y * w + x]);
            }
            t.upload();
        }
        return t;
    }

    private static void buildSphere() {
        // The buffer is sized exactly: 64 × 32 quads × 4 = 8,192 vertices. Adding a quad without
        // resizing overflows it.
        try (final ByteBufferBuilder buf = ByteBufferBuilder.exactlySized(AROUND * ACROSS * 4
                * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            final BufferBuilder bb = new BufferBuilder(buf, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int i = 0; i < ACROSS; i++) {
                for (int j = 0; j < AROUND; j++) {
                    final float u0 = j / (float) AROUND, u1 = (j + 1) / (float) AROUND;
                    final float d0 = i / (float) ACROSS, d1 = (i + 1) / (float) ACROSS;
                    SkyMesh.corner(bb, u0, d0);
                    SkyMesh.corner(bb, u0, d1);
                    SkyMesh.corner(bb, u1, d1);
                    SkyMesh.corner(bb, u1, d0);
                }
            }
            try (final MeshData mesh = bb.buildOrThrow()) {
                sphereIndices = mesh.drawState().indexCount();
                // 32: vertex buffer usage
                sphere = RenderSystem.getDevice().createBuffer(() -> "Wanderer sky sphere", 32, mesh.vertexBuffer());
            }
        }
    }

    private static void buildHaze(final int look, final TextureAtlasSprite atlas) {
        // The look is clamped, so a value out of range uses the first or last palette.
        final int[] palette = HAZE[Mth.clamp(look, 0, HAZE.length - 1)];
        final float[] lie = FORCE[Mth.clamp(look, 0, FORCE.length - 1)];
        final int layers = Math.min(LAYERS.length, Quality.layers(LAYERS.length));
        // Two strip bands, and a rise and a fall for each layer.
        final int quads = 2 + layers * 2;
        final float cu = (atlas.getU0() + atlas.getU1()) / 2, cv = (atlas.getV0() + atlas.getV1()) / 2;

        try (final ByteBufferBuilder buf = ByteBufferBuilder.exactlySized(quads * SEGMENTS * 4
                * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            final BufferBuilder b = new BufferBuilder(buf, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            final SkyMesh mesh = new SkyMesh(b, cu, cv);

            // A gentle alpha wobble around the horizon, different for each look.
            final float[] ring = new float[SEGMENTS + 1];
            for (int i = 0; i <= SEGMENTS; i++) {
                final double t = Math.PI * 2 * i / (double) SEGMENTS;
                ring[i] = (float) (0.80 + 0.14 * Math.sin(t * 3 + look * 1.9) + 0.10 * Math.sin(t + 0.7 + look));
            }

            final float peak = lie[1];
            // The strip, solid up to 3·peak degrees...
            band(mesh, -8.0F, 3.0F * peak, ring, lie[0], lie[0], palette[0], palette[0]);
            // ...then fading out by 19·peak.
            band(mesh, 3.0F * peak, 19.0F * peak, ring, lie[0], 0, palette[0], palette[0]);

            for (int l = 0; l < layers; l++) {
                final float[] L = LAYERS[l];
                final float c = L[0] * peak;
                // Each layer rises from clear strip colour to mist colour over its thickness. For
                // look 0 the first layer peaks at 4.4 degrees with alpha 0.30 × 0.62 × 1.4, about
                // 0.26.
                band(mesh, c - L[1], c, ring, 0, L[2] * lie[0] * 1.4F, palette[0], palette[1]);
                // The fade out above each layer.
                band(mesh, c, c + L[1] * 1.7F, ring, L[2] * lie[0] * 1.4F, 0, palette[1], palette[0]);
            }

            try (final MeshData mesh2 = b.buildOrThrow()) {
                hazeIndices = mesh2.drawState().indexCount();
                // 32: vertex buffer usage
                haze = RenderSystem.getDevice().createBuffer(() -> "Wanderer sky haze", 32, mesh2.vertexBuffer());
            }
        }
    }

    /**
     * One ring of quads all the way around the view between two altitudes,
     * blending alpha and colour from the lower edge to the upper.
     */
    private static void band(
        final SkyMesh m,
        final float loDeg,
        final float hiDeg,
        final float[] ring,
        final float loA,
        final float hiA,
        final int loColor,
        final int hiColor
    ) {
        // Points lie on a unit sphere: cos of the altitude is the horizontal radius, and sin is
        // the height.
        final double r0 = Math.cos(Math.toRadians(loDeg)), rh0 = Math.sin(Math.toRadians(loDeg));
        final double r1 = Math.cos(Math.toRadians(hiDeg)), rh1 = Math.sin(Math.toRadians(hiDeg));
        for (int i = 0; i < SEGMENTS; i++) {
            final double a0 = Math.PI * 2 * i / (double) SEGMENTS;
            final double a1 = Math.PI * 2 * (i + 1) / (double) SEGMENTS;
            final float e0 = Math.min(1.0F, ring[i]);
            final float e1 = Math.min(1.0F, ring[i + 1]);

            m.vertex(Math.cos(a0) * r0, rh0, Math.sin(a0) * r0, SkyMesh.argb(loColor, loA * e0));
            m.vertex(Math.cos(a0) * r1, rh1, Math.sin(a0) * r1, SkyMesh.argb(hiColor, hiA * e0));
            m.vertex(Math.cos(a1) * r1, rh1, Math.sin(a1) * r1, SkyMesh.argb(hiColor, hiA * e1));
            m.vertex(Math.cos(a1) * r0, rh0, Math.sin(a1) * r0, SkyMesh.argb(loColor, loA * e1));
            m.quads++;
        }
    }

    private static void closeHaze() {
        if (haze != null) {
            haze.close();
            haze = null;
        }
        hazeIndices = 0;
        // Resetting the look makes the next prepare rebuild the haze whatever region the view is
        // in.
        hazeLook = -1;
    }

    static void close() {
        here = false;
        closeHaze();
        if (sphere != null) {
            sphere.close();
            sphere = null;
        }
        sphereIndices = 0;
        if (painting != null) {
            painting.close();
            painting = null;
        }
        paintingWidth = 0;
        // A paint that is still running is not stopped; its result is just never picked up.
        pending = null;
    }

}
