/*
 * Paints the Underweave's distant sky and keeps it on screen. prepare runs once per frame. It
 * compares the current place's id and the quality version with what was last built, starts at most
 * one background paint through request, and swaps in a finished paint as a new texture when the
 * paint still matches the wanted place. It then rebuilds the live and cover quad buffers from the
 * current eye position, clock and ship. draw reads the shared static state that prepare leaves
 * behind: the painted sphere fades in over its texture, followed by the cover and then the glowing
 * live layer. close releases every buffer and texture, so the next prepare starts from nothing.
 */
package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.far.weave.WeaveRoad;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The distant sky of the Underweave: a sphere painted off-thread for the current place, plus
 * live layers (threads, glints, yarn and the place's own shapes) rebuilt each frame.
 */
public final class WeaveSky {
    /**
     * Radius of the painted sphere; it is not read anywhere in this class.
     */
    private static final float RADIUS = 100.0f;

    /** Sphere mesh resolution. */
    private static final int AROUND = 72;
    /**
     * Number of rows of the sphere mesh; together with AROUND it gives 36 × 72 = 2592 quads of
     * four vertices each.
     */
    private static final int ACROSS = 36;

    /**
     * Pipeline for the painted sphere and the cover, which use translucent blending. Culling is
     * off, so the sphere's inward faces draw from inside it.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/weave_sky"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Lightning's blend, for the live glows over the painted sphere. */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/weave_sky_glow"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * Stands in for "no place" as an id, so that built, pendingFor and textureFor can always be
     * compared as non-null strings.
     */
    private static final String NOWHERE = "-";
    /**
     * Id of the place the last request was made for. A change in it, or a null after close, makes
     * prepare build again.
     */
    private static @Nullable String built;
    /**
     * Quality.version() at the time of the last build; -1 until the first build, so any real
     * version differs from it.
     */
    private static int builtQuality = -1;
    /**
     * The background paint in flight, if any. While it is non-null, request starts no other paint.
     */
    private static @Nullable CompletableFuture<Painted> pending;
    /** Directions of the brightest tangles in the shown texture, three floats each. */
    private static float @Nullable [] glints;

    /**
     * One tint per glint, in the same order as glints; index i matches floats 3i to 3i+2.
     */
    private static int @Nullable [] glintTints;

    /**
     * Place id, width and quality that the pending paint was started with. They are read when it
     * is swapped in.
     */
    private static @Nullable String pendingFor;
    private static int pendingWidth;
    /**
     * The painted sky currently shown, together with the place id and quality version it was
     * painted for.
     */
    private static @Nullable DynamicTexture texture;
    private static @Nullable String textureFor;
    private static int pendingQuality = -1;
    private static int textureQuality = -1;
    /**
     * Vertex buffer of the sphere mesh and its index count, which buildSphere sets once and close
     * releases.
     */
    private static @Nullable GpuBuffer sphere;
    private static int sphereIndices;

    /**
     * Per-frame buffers for the live layer and the cover. Each is null whenever its quad count is
     * zero.
     */
    private static @Nullable GpuBuffer live;
    private static int liveQuads;
    private static @Nullable GpuBuffer cover;
    private static int coverQuads;
    /**
     * Time in milliseconds at which the current texture was swapped in; draw fades the sphere in
     * from this time.
     */
    private static long shownAt;

    /**
     * Turning this off makes prepare close the live buffers and makes draw return early, but it
     * keeps the sphere and texture.
     */
    public static boolean enabled = true;

    public static boolean farTangles = true;

    public static float tangleGrain = 170.0f;

    /** Bisection: 1 skips the sky itself, 2 the cover, 4 the live layer. */
    public static int skip;

    /**
     * Total quads built by the last prepare (live plus cover), and the nanoseconds its live build
     * took.
     */
    public static int quads;
    /**
     * This is measured even when bit 4 of skip stops the live build, in which case it holds close
     * to nothing.
     */
    public static long nanos;

    /** At most this many of the brightest tangles become real lights. */
    private static final int GLINTS = 64;

    private WeaveSky() {
    }

    /**
     * True only for a non-null level whose space, as seen by SpaceEye, is the Underweave.
     */
    public static boolean active(@Nullable ClientLevel level) {
        return level != null && WeaveRoad.UNDERWEAVE.equals(SpaceEye.space(level));
    }

    /**
     * Looks up the weave place under the eye's x and z; null when the eye is in no place.
     */
    private static @Nullable FarPlace place() {
        Vec3 position = SpaceEye.position();
        return FarPlaces.at(FarRoads.WEAVE, position.x, position.z);
    }

    /**
     * Must run before draw each frame. With the sky off, or an inactive level, only the per-frame
     * buffers go. Everything is released only when a non-null level has left the Underweave and
     * something had been built.
     */
    public static void prepare(@Nullable ClientLevel level) {
        if (!enabled || !active(level)) {
            closeLive();
            if (built != null && level != null && !active(level)) {
                close();
            }
            return;
        }
        try {
            FarPlace place = place();
            String wanted = place == null ? NOWHERE : place.id();
            int quality = Quality.version();
            // A new place, a new quality version or a missing sphere triggers a rebuild. The
            // sphere is made on first need, and a paint is asked for the current place.
            if (!wanted.equals(built) || quality != builtQuality || sphere == null) {
                built = wanted;
                builtQuality = quality;
                if (sphere == null) {
                    buildSphere();
                }
                request(place);
            }
            // A finished paint is taken if it is for the wanted place, if the shown texture is for
            // some other place, or if there is no texture. Otherwise it waits in pending: for
            // example, a paint for B left behind after returning to an already shown A stays there
            // until the wanted place differs from A.
            if (pending != null && pending.isDone()
                    && (wanted.equals(pendingFor) || !wanted.equals(textureFor) || texture == null)) {
                CompletableFuture<Painted> done = pending;
                pending = null;
                Painted painted = done.join();
                // A stale result is thrown away and the current place is requested at once. This
                // works because pending was cleared above, so request is no longer blocked. For
                // example, moving from A to B while A paints: B's request is refused, A finishes,
                // and B is then started here.
                if (wanted.equals(pendingFor)) {
                    if (texture != null) {
                        texture.close();
                    }
                    texture = SkyMesh.texture("weave sky " + wanted, painted.pixels(),
                            pendingWidth, pendingWidth / 2);
                    glints = painted.glints();
                    glintTints = painted.tints();
                    textureFor = wanted;
                    textureQuality = pendingQuality;
                    shownAt = Util.getMillis();
                } else {
                    request(place);
                }
            }
            // Timing covers only the live build, which runs each frame; the painted sphere is
            // built elsewhere.
            long started = System.nanoTime();
            if ((skip & 4) == 0) {
                buildLive(level, place);
            }
            nanos = System.nanoTime() - started;
        } catch (RuntimeException exception) {
            // Any runtime failure drops the live and cover buffers for this frame and leaves the
            // sphere and texture as they were.
            ModCommon.LOGGER.warn("Underweave sky could not be built", exception);
            closeLive();
        }
    }

    /**
     * Starts a paint unless the shown texture already matches this place and quality, or unless
     * another paint is still pending. The `||` binds last, so any pending paint blocks a new one
     * whatever the place.
     */
    public static void request(@Nullable FarPlace place) {
        String wanted = place == null ? NOWHERE : place.id();
        if (wanted.equals(textureFor) && texture != null && textureQuality == Quality.version() || pending != null) {
            return;
        }
        // The width follows quality and the height is always half of it: 2048 × 1024 on high and
        // 1024 × 512 otherwise.
        int width = Quality.high() ? 2048 : 1024;
        pendingQuality = Quality.version();
        pendingFor = wanted;
        pendingWidth = width;
        // Painting runs on the common async pool. place, width and wanted are captured here, so
        // later changes to the static fields do not affect this paint.
        pending = CompletableFuture.supplyAsync(() -> {
            long started = System.currentTimeMillis();
            Painted painted = painted(place, width, width / 2);
            ModCommon.LOGGER.debug("Underweave sky of {} drawn in {} ms ({}x{})", wanted,
                    System.currentTimeMillis() - started, width, width / 2);
            return painted;
        });
    }

    /** The painted sky and the place's brightest tangles, which become real lights. */
    record Painted(int[] pixels, float[] glints, int[] tints) {}

    /**
     * Same as painted but keeps only the pixels, dropping the glint lists.
     */
    static int[] paint(@Nullable FarPlace place, int width, int height) {
        return painted(place, width, height).pixels();
    }

    /**
     * Colours every pixel of an equirectangular image from its direction. Along the way it tracks,
     * for each tangle cell, the brightest star it reached, then keeps up to GLINTS of the
     * brightest as light positions. Pixels are row-major, index py * width + px.
     */
    static Painted painted(@Nullable FarPlace place, int width, int height) {
        int[] pixels = new int[width * height];
        double tangleSize = 36.0;
        // The tangle grid has 72 columns around and 37 rows. peak, peakDirection and peakTint hold
        // one slot per cell: 2664 slots, and 7992 floats of direction.
        int cells = (int) (tangleSize * 2);
        int rings = (int) tangleSize + 1;
        float[] peak = new float[cells * rings];
        float[] peakDirection = new float[cells * rings * 3];
        int[] peakTint = new int[cells * rings];

        // The Sargasso and the Scar Field are matched by identity and get extra layers below.
        boolean sargasso = place == WeavePlaces.SARGASSO;
        boolean scarfield = place == WeavePlaces.SCARFIELD;
        Vec3 axis = new Vec3(0.0, -0.12, -1.0).normalize();
        for (int py = 0; py < height; py++) {
            // u and v sample pixel centres; with width 2048, px 0 gives u = 0.5 / 2048.
            double v = (py + 0.5) / height;
            for (int px = 0; px < width; px++) {
                double u = (px + 0.5) / width;
                Vec3 dir = StellarNebula.direction(u, v);
                double up = StellarNebula.smooth(0.8, 0.92, dir.y);

                // A warped grid of tangles; each cell's randomness comes from a hash of
                // its rounded grid position.
                double wpx = StellarNebula.fbm(dir.x * 1.7 + 11, dir.y * 1.7, dir.z * 1.7 + 4, 3) - 0.5;
                double wpy = StellarNebula.fbm(dir.x * 1.7 - 6, dir.y * 1.7 + 9, dir.z * 1.7, 3) - 0.5;
                // Grid coordinates: about 72 tangles around and 36 down, shifted by up to ±1.3
                // cells by the warp noise so that the seams wander.
                double longAxis = u * tangleSize * 2 + wpx * 2.6;
                double lat = v * tangleSize + wpy * 2.6;
                double fx = longAxis - Math.floor(longAxis);
                double fy = lat - Math.floor(lat);
                int tileX = (int) Math.floor(longAxis);
                int tileY = (int) Math.floor(lat);

                // Alternate tiles run their stitches the other way, but only where up is below
                // 0.5.
                int parity = ((tileX + tileY) & 1) == 0 && up < 0.5 ? 1 : 0;

                // Cells are found by rounding, not flooring, so each hashed cell is centred on a
                // grid crossing, where ddx and ddy both reach 1. Columns wrap, so a longAxis of
                // 71.6 rounds to 72 and lands in column 0. Rows clamp to 0 through 36.
                int cellX = Math.floorMod((int) Math.round(longAxis), cells);
                int cellY = Mth.clamp((int) Math.round(lat), 0, rings - 1);
                // The cell position is hashed once, and chance draws three independent values from
                // it with salts 1, 2 and 3.
                long h = ((long) cellX * 73856093L) ^ ((long) cellY * 19349663L);
                double tone = chance(h, 1);
                // Brightness falls in [0.2, 2.6). A chance of 0.5 gives 0.275, while 0.9 gives 0.2
                // + 2.4 × 0.59049 ≈ 1.617, so few cells are bright.
                double brightness = 0.2 + 2.4 * Math.pow(chance(h, 2), 5);
                double hot = chance(h, 3);

                double pitch = StellarNebula.fbm(dir.x * 3.3 + 2, dir.y * 3.3 - 8, dir.z * 3.3 + 5, 3);
                double shade = StellarNebula.smooth(0.5, 0.72, pitch) * 0.13
                        - StellarNebula.smooth(0.42, 0.3, pitch) * 0.12
                        + (tone - 0.5) * 0.1;
                double ddx = Math.abs(fx - 0.5) * 2.0;
                double ddy = Math.abs(fy - 0.5) * 2.0;
                // A per-column and per-row jitter in [-0.1, 0.1]: the 8 hashed bits map to [0, 1],
                // then to [-1, 1], then are scaled by 0.1. The jitter, less shade, moves the seam
                // edges so that no two columns line up.
                double nxn = 0.10 * (((((tileX * 7919 + 13) * 0x9E3779B1L) >>> 7) & 255L) / 255.0 - 0.5) * 2.0 - shade;
                double nyn = 0.10 * (((((tileY * 104729 + 7) * 0x9E3779B1L) >>> 9) & 255L) / 255.0 - 0.5) * 2.0 - shade;
                double seamX = 1.0 - StellarNebula.smooth(0.80 + nxn, 0.97 + nxn, ddx);
                double seamY = 1.0 - StellarNebula.smooth(0.80 + nyn, 0.97 + nyn, ddy);
                double strand = Math.max(seamX, up), band = Math.max(strand, seamY);
                double gap = (1.0 - strand) * (1.0 - seamY);
                // Parity swaps which axis the stitches run along and which one the seam rim falls
                // on.
                double run = parity != 0 ? ddx : ddy, seam = parity != 0 ? ddy : ddx;
                double grain = StellarNebula.fbm(dir.x * 9.0, dir.y * 9.0, dir.z * 9.0, 3);

                // The tangle: rounded, stitch-lit, faintly chequered, seam-rimmed.
                double tangle = Mth.clamp(0.30 + 0.45 * (1.0 - run * run)
                        + 0.08 * Math.sin((parity != 0 ? fx : fy) * Math.PI * 12 + 4.0 * grain)
                        + 0.15 * grain - 0.35 * StellarNebula.smooth(0.55, 1.0, seam * (1.0 - up)), 0.0, 1.0);

                double haze = StellarNebula.smooth(-0.2, 0.85, dir.y)
                        * (0.25 + 0.75 * StellarNebula.fbm(dir.x * 2.4 + 5, dir.y * 2.4, dir.z * 2.4 - 3, 4));
                int colour = StellarNebula.add(
                        Rgb.mix(0x040208, Rgb.mix(0x120820, 0x2E1A4A, (float) tangle),
                                (float) (band * (1.0 - 0.6 * StellarNebula.smooth(0.05, -0.7, dir.y)))),
                        // The light the tangles make together: a haze over the sky.
                        StellarNebula.scale(0x0E3026, (float) (haze * band * 0.55)));

                // Stars in the gaps between strands; a few cells are tinted away from the
                // common hue.
                int hue = hot < 0.28 ? Rgb.mix(0x5AF0C4, 0xB4FF8C, (float) (1.0 - hot / 0.28))
                        : hot > 0.78 ? Rgb.mix(0x5AF0C4, 0x48C8FF, (float) ((hot - 0.78) / 0.22)) : 0x5AF0C4;
                // A star is bright only where haze, gap and cell brightness are all high. This
                // value also ranks the cell's glint below.
                double star = haze * gap * brightness;
                colour = StellarNebula.add(colour, StellarNebula.scale(hue, (float) Math.min(1.0, star * 1.3)));
                colour = StellarNebula.add(colour, StellarNebula.scale(0x3AA88A, (float) (haze * up * (0.12 + 0.18 * (1 - seamY)))));

                // A cross-shaped sparkle at the cell centre for the brightest cells.
                double dx = longAxis - Math.round(longAxis), dy = lat - Math.round(lat);
                // Two crossed Gaussians, one stretched in each axis, centred on the rounded grid
                // point. Only cells with brightness above 0.6 add the sparkle, which means a
                // chance draw above about 0.699.
                double cross = Math.exp(-(dx * dx * 30 + dy * dy * 220)) + Math.exp(-(dx * dx * 220 + dy * dy * 30));
                int here = StellarNebula.add(colour, StellarNebula.scale(hue, (float) Math.min(1.0,
                        haze * Math.max(0.0, brightness - 0.6) * cross * 0.22 * (1 - up))));
                // In the Sargasso, banded bundles are added, along with a darkening that grows
                // toward the axis direction. Here latitude is the angle in degrees from the axis,
                // not from the horizon.
                if (sargasso) {
                    // The dot product is clamped before acos, so rounding just past ±1 cannot
                    // produce NaN.
                    double latitude = Math.toDegrees(Math.acos(Mth.clamp(dir.dot(axis), -1.0, 1.0)));
                    double bundle = StellarNebula.smooth(0.72, 0.97, 0.5 + 0.5 * Math.sin(latitude * 0.55
                            + 6 * StellarNebula.fbm(dir.x * 4, dir.y * 4, dir.z * 4, 3)))
                            * StellarNebula.smooth(80.0, 6.0, latitude) * (0.25 + 0.2 * tangle);
                    here = StellarNebula.add(here, StellarNebula.scale(0x7040A8, (float) bundle));
                    here = StellarNebula.add(here, StellarNebula.scale(0x2C1236,
                            (float) (StellarNebula.smooth(75.0, 0.0, latitude) * 0.5)));
                }
                if (scarfield) {
                    here = puckered(here, dir);
                }
                if (place != null) {
                    here = WeaveFarSky.paint(place, dir, here, tangle);
                }
                // The stored pixel is dithered by its position. The star tracking below uses the
                // undithered values.
                pixels[py * width + px] = StellarNebula.dither(here, px, py);

                // Each cell keeps only its brightest pixel's star value, direction and hue. That
                // single direction becomes the cell's glint.
                int slot = cellY * cells + cellX;
                if (star > peak[slot]) {
                    peak[slot] = (float) star;
                    peakDirection[slot * 3] = (float) dir.x;
                    peakDirection[slot * 3 + 1] = (float) dir.y;
                    peakDirection[slot * 3 + 2] = (float) dir.z;
                    peakTint[slot] = hue;
                }
            }
        }
        // Cell indices are boxed so they can be sorted by their peaks with a comparator, brightest
        // first.
        Integer[] order = new Integer[peak.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Brightest cells first.
        Arrays.sort(order, (first, second) -> Float.compare(peak[second], peak[first]));
        int m;
        // The sorted order lets the count stop at the first peak of 0.25 or less. The result is at
        // most 64 glints, and none when no star passed 0.25.
        for (m = 0; m < GLINTS && m < order.length && peak[order[m]] > 0.25f; m++) {
        }
        float[] directions = new float[m * 3];
        int[] tints = new int[m];
        for (int i = 0; i < m; i++) {
            System.arraycopy(peakDirection, order[i] * 3, directions, i * 3, 3);
            tints[i] = peakTint[order[i]];
        }
        return new Painted(pixels, directions, tints);
    }

    /** A per-tangle chance from its hash: no tangle is like another. */
    private static double chance(long h, int salt) {
        // Mixes the hash with the salt through multiplies and xor-shifts, so that nearby cells and
        // different salts give unrelated values.
        long x = h * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 31)) * 0xBF58476D1CE4E5B9L;
        // Keeps the top 53 bits, scaled by 2^-53, so the result is always in [0, 1).
        return ((x ^ (x >>> 29)) >>> 11) * 0x1p-53;
    }

    /** The axis of the Scar Field's belt. */
    static final Vec3 PRIMA = new Vec3(0.814, -0.342, -0.47).normalize();

    /** The Scar Field's older seams. */
    private static final Vec3[] OLD_SEAMS = {
            new Vec3(1.0, 0.35, -0.4).normalize(),
            new Vec3(-0.5, 0.20, 1.0).normalize()
    };

    /** The bearing, in degrees, where each old seam is strongest. */
    private static final double[] OLD_ARCS = {-60.0, 150.0};

    /**
     * Two axes lying in the plane of a seam's great circle, used to measure bearings along it. The
     * cross with +z needs a seam not parallel to z, which holds for PRIMA and both old seams.
     */
    static Vec3[] seamBasis(Vec3 seam) {
        Vec3 basis = seam.cross(new Vec3(0, 0, 1)).normalize();
        return new Vec3[] {basis, seam.cross(basis)};
    }

    private static final Vec3[] PRIMA_BASIS = seamBasis(PRIMA);

    /** Where the skyline swells into towers, by compass direction. */
    private static double swellings(Vec3 direction) {
        // The compass angle sets a point on a circle of radius 6 in noise space. The noise
        // therefore joins up seamlessly all the way round, and only the direction's heading
        // matters, not its height.
        double theta = Math.atan2(direction.x, -direction.z);
        return Math.pow(StellarNebula.smooth(0.55, 0.85,
                StellarNebula.fbm(Math.cos(theta) * 6.0 + 1, -2.2, Math.sin(theta) * 6.0 + 9, 2)), 2.0);
    }

    static double skyline(Vec3 direction) {
        return skyline(direction, swellings(direction));
    }

    /**
     * The hammock seen from inside: a skyline, in degrees of elevation, around the whole
     * horizon.
     */
    private static double skyline(Vec3 direction, double towers) {
        // The same circle trick at two scales: a broad range at radius 3.4 and sharp peaks at
        // radius 11. Towers add up to 3 degrees on top of these.
        double theta = Math.atan2(direction.x, -direction.z);
        double range = StellarNebula.fbm(Math.cos(theta) * 3.4 + 7, 1.3, Math.sin(theta) * 3.4 - 2, 3);
        double peaks = StellarNebula.fbm(Math.cos(theta) * 11 - 3, 4.1, Math.sin(theta) * 11 + 5, 2);
        return 0.4 + 4.2 * Math.pow(StellarNebula.smooth(0.3, 0.8, range), 1.4) + 3.0 * towers + 0.7 * (peaks - 0.5);
    }

    /**
     * Scar Field's sky: a bright belt around PRIMA with beacons along it, the old seams
     * beside it, and a dark skyline below.
     */
    private static int puckered(int colour, Vec3 direction) {
        // latitude is the angle above the horizon. altitude is how far that angle is above the
        // skyline, so it is negative below the skyline.
        double latitude = Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1.0, 1.0)));
        double towers = swellings(direction);
        double altitude = latitude - skyline(direction, towers);
        // How far above the skyline this direction looks.
        double above = StellarNebula.smooth(-1.6, 0.4, altitude);
        // elevation is the angle from the plane perpendicular to PRIMA, so the belt is the great
        // circle around PRIMA. Its absolute value is the distance from the belt's centre line.
        double elevation = Math.toDegrees(Math.asin(Mth.clamp(direction.dot(PRIMA), -1.0, 1.0)));
        double distance = Math.abs(elevation), zenith = StellarNebula.smooth(30, 0, distance) * above;

        if (zenith > 0) {
            // Bearing along the belt, measured in PRIMA's seam basis; beacons and stitch bands are
            // placed by this.
            double azimuth = Math.toDegrees(Math.atan2(direction.dot(PRIMA_BASIS[1]), direction.dot(PRIMA_BASIS[0])));

            // Stitch-bands along the belt, lit on one half and darkened on the other.
            double bands = Math.sin(azimuth * 0.49 + 4 * StellarNebula.fbm(
                    direction.x * 3.5, direction.y * 3.5, direction.z * 3.5, 2));
            double focus = zenith * zenith;
            double lit = Math.max(0, bands), shadow = Math.max(0, -bands);
            colour = StellarNebula.add(colour, StellarNebula.scale(0x4A2A4C,
                    (float) (lit * lit * lit * focus * 0.7)));
            colour = Rgb.mix(colour, 0x050208, (float) (shadow * shadow * focus * 0.38));
            double onPole = StellarNebula.smooth(9, 0, distance);
            colour = StellarNebula.add(colour, StellarNebula.scale(0x3E1A38, (float) (onPole * onPole * 0.75 * above)));
            // The braid: a narrow bright core along the belt, its width wobbling with noise.
            double pitch = 0.75 + 0.5 * StellarNebula.fbm(direction.x * 6 + 3, direction.y * 6, direction.z * 6 - 1, 2);
            double braid = StellarNebula.smooth(3.4 * pitch, 0, distance);
            colour = StellarNebula.add(colour, StellarNebula.scale(0x7C4068, (float) (braid * braid * 0.7 * above)));

            // One side of the braid brightened, the other darkened, and a faint glow over it.
            double side = Mth.clamp(elevation / (3.4 * pitch), -1.0, 1.0);
            colour = StellarNebula.add(colour, StellarNebula.scale(0x5E3058,
                    (float) (StellarNebula.smooth(0.0, -0.6, side) * braid * 0.6 * above)));
            colour = Rgb.mix(colour, 0x0A0410, (float) (StellarNebula.smooth(0.1, 0.7, side) * braid * 0.4 * above));
            colour = StellarNebula.add(colour, StellarNebula.scale(0xE8A8C4, (float) (StellarNebula.smooth(0.6, 0.0, distance + 0.25) * 0.13 * pitch * above)));

            // Beacons every six degrees along the belt: a dark post with a lit head.
            double beacons = Math.floor(azimuth / 6);
            // Each beacon sits at the middle of its 6° slot, leaning by 0.12 × elevation, and
            // alternate slots lean opposite ways. For example, azimuth 20 is slot 3, centred at
            // 21, and odd; with elevation 2 this gives |20 − 21 + 0.24| = 0.76.
            double bearing = Math.abs(azimuth - (beacons + 0.5) * 6 - elevation * (((long) beacons & 1) == 0 ? 0.12 : -0.12));
            // Beacon height varies per slot between 3.6 and 5.8 degrees. craft is the distance
            // from the beacon's head.
            double bed = 3.6 + 2.2 * chance((long) beacons * 31, 5), craft = Math.hypot(bearing, distance - bed);
            // The order matters: the post darkens first, and the head and the faint halo apply
            // only where the post does not.
            if (bearing < 0.25 && distance < bed) {
                colour = Rgb.mix(colour, 0x1A0A1E, (float) (0.82 * above));
            } else if (craft < 0.75) {
                colour = StellarNebula.add(colour, StellarNebula.scale(0xF6B4CC, (float) (0.50 * StellarNebula.smooth(0.75, 0.2, craft) * above)));
            } else if (bearing < 0.75 && distance < bed + 0.3) {
                colour = StellarNebula.add(colour, StellarNebula.scale(0xF0A0B8, (float) (0.12 * above)));
            }
        }

        // The old seams: fainter ridges with posts, fading where the belt is bright.
        for (int s = 0; s < OLD_SEAMS.length; s++) {
            Vec3 seam = OLD_SEAMS[s];
            // Angular distance from this old seam's circle; directions more than 10° away are
            // skipped.
            double off = Math.abs(Math.toDegrees(Math.asin(Mth.clamp(direction.dot(seam), -1.0, 1.0))));
            if (off > 10) {
                continue;
            }
            Vec3[] basis = seamBasis(seam);
            double bearing = Math.toDegrees(Math.atan2(direction.dot(basis[1]), direction.dot(basis[0])));
            // Tapered toward the seam's strongest bearing.
            double level = StellarNebula.smooth(-0.15, 0.55, Math.cos(Math.toRadians(bearing - OLD_ARCS[s]))) * above * (1 - 0.8 * zenith);
            // Skipped where the seam's taper, the skyline mask or the bright belt has brought the
            // level to nothing.
            if (level <= 0) {
                continue;
            }
            double across = StellarNebula.smooth(10.0, 0.0, off);
            colour = Rgb.mix(colour, 0x050208, (float) (Math.max(0,
                    -Math.sin(bearing * 0.7 + 3 * StellarNebula.fbm(
                            direction.x * 3.0, direction.y * 3.0, direction.z * 3.0, 2))) * across * across * 0.16 * level));
            colour = StellarNebula.add(colour, StellarNebula.scale(0x5E3456, (float) (StellarNebula.smooth(1.4, 0.0, off) * 0.60 * level)));
            // Posts every 4.5° along the seam. The s + 1 in the hash gives each seam its own run
            // of post heights, from 1.6 to 2.6 degrees.
            double lean = Math.floor(bearing / 4.5);
            double slack = Math.abs(bearing - (lean + 0.5) * 4.5);
            double gate = 1.6 + 1.0 * chance((long) lean * 31 + s + 1, 5);
            if (slack < 0.26 && off < gate) {
                colour = Rgb.mix(colour, 0x1C0C20, (float) (0.5 * level));
            }
        }

        // A glow just above the skyline that falls off with altitude: 0.55 at the skyline and
        // about 0.2 seven degrees up.
        double fold = altitude > 0 ? 0.55 * Math.exp(-altitude / 7.0) : 0;
        colour = StellarNebula.add(colour, StellarNebula.scale(0x3C1630, (float) fold));
        // A rim of light along the skyline, stronger over the towers.
        colour = StellarNebula.add(colour, StellarNebula.scale(0xC86E94,
                (float) ((0.14 + 0.20 * towers) * Math.exp(-altitude * altitude / 0.15))));
        // Below the skyline the colour is drawn toward a dark tone, which stands for the
        // silhouette.
        if (altitude < 0) {
            colour = Rgb.mix(colour, 0x0A0510,
                    (float) (0.60 * (StellarNebula.smooth(0.0, -0.8, altitude) * (1 - 0.45 * StellarNebula.smooth(-3, -12, altitude)))));
        }
        // Darkening toward the ground below.
        return Rgb.mix(colour, 0x06030A, (float) (0.22 * StellarNebula.smooth(-4, -40, latitude)));
    }

    /** The sphere mesh, built once. */
    private static void buildSphere() {
        // Sized exactly for 2592 quads of four vertices each; rows run over v and columns over u,
        // both from 0 to 1.
        try (var allocator = ByteBufferBuilder.exactlySized(AROUND * ACROSS * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int i = 0; i < ACROSS; i++) {
                for (int j = 0; j < AROUND; j++) {
                    float u0 = (float) j / AROUND, u1 = (float) (j + 1) / AROUND;
                    float v0 = (float) i / ACROSS, v1 = (float) (i + 1) / ACROSS;
                    SkyMesh.corner(builder, u0, v0);
                    SkyMesh.corner(builder, u0, v1);
                    SkyMesh.corner(builder, u1, v1);
                    SkyMesh.corner(builder, u1, v0);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                sphereIndices = mesh.drawState().indexCount();
                // The index count is kept for draw, which takes a matching index buffer of that
                // size.
                sphere = RenderSystem.getDevice().createBuffer(() -> "Weave sky sphere",
                        32, mesh.vertexBuffer());
            }
        }
    }

    private static void buildLive(ClientLevel level, @Nullable FarPlace place) {
        // Last frame's buffers are released first, so each frame holds only what it builds.
        closeLive();
        TextureAtlasSprite canvas = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.CELESTIALS).getSprite(ModCommon.id("canvas"));
        // Every live and cover quad samples the centre of the canvas sprite, so vertex colour
        // alone sets their look.
        float u = (canvas.getU0() + canvas.getU1()) / 2;
        float v = (canvas.getV0() + canvas.getV1()) / 2;
        try (var allocator = ByteBufferBuilder.exactlySized(7168
                * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            SkyMesh shapes = new SkyMesh(builder, u, v);
            Vec3 eye = SpaceEye.position();
            // Seconds within the hour; frozen when sky motion is off.
            double clock = Quality.skyMotion() ? (Util.getMillis() % 3_600_000L) / 1000.0 : 0;
            // The clock is seconds into the current hour, from 0 up to 3600, and it jumps back to
            // 0 each hour. With sky motion off it stays at 0, which also turns off the sweep
            // highlight in holes.
            Minecraft client = Minecraft.getInstance();
            WeavePlaceSky.look();

            // The ship's thread through the place, while riding one.
            if (place != null && client.player != null
                    && client.player.getVehicle() instanceof ShipEntity ship) {
                thread(shapes, eye, place, ship, clock);
            }

            holes(shapes, clock);

            if (place == WeavePlaces.SARGASSO) {
                yarn(shapes, eye, place, clock);
            }

            if (place != null) {
                WeavePlaceSky.build(shapes, level, eye, place, clock);
            }

            // Shapes are added in a fixed order: ship thread, glints, yarn, then the place's own
            // shapes. When none were made, no buffer is made and live stays null.
            liveQuads = shapes.quads;
            quads = shapes.quads;
            if (shapes.quads > 0) {
                try (MeshData mesh = builder.buildOrThrow()) {
                    live = RenderSystem.getDevice().createBuffer(() -> "Weave sky live",
                            32, mesh.vertexBuffer());
                }
            }
            if (place != null) {
                // The cover gets its own buffer, sized for 6912 quads in the Sargasso and 512
                // elsewhere. It is drawn with translucent blending, unlike the live layer.
                try (var coverAllocator = ByteBufferBuilder.exactlySized((place == WeavePlaces.SARGASSO ? 6912 : 512)
                        * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
                    BufferBuilder coverBuilder = new BufferBuilder(coverAllocator, PrimitiveTopology.QUADS,
                            DefaultVertexFormat.POSITION_TEX_COLOR);
                    SkyMesh coverShapes = new SkyMesh(coverBuilder, u, v);
                    WeavePlaceSky.cover(coverShapes, level, eye, place, clock);
                    coverQuads = coverShapes.quads;
                    quads += coverShapes.quads;
                    if (coverShapes.quads > 0) {
                        try (MeshData mesh = coverBuilder.buildOrThrow()) {
                            cover = RenderSystem.getDevice().createBuffer(() -> "Weave sky cover",
                                    32, mesh.vertexBuffer());
                        }
                    }
                }
            }
        }
    }

    /**
     * The ship's thread: a line from its arrival point back across the place, with bright
     * spools travelling along it.
     */
    private static void thread(SkyMesh shapes, Vec3 eye, FarPlace place,
            ShipEntity ship, double clock) {
        // The thread starts at the ship's arrival point and runs backwards along its heading for
        // 0.9 of the place's radius.
        Vec3 from = place.arrival(ship.getUUID());
        Vec3 to = from.add(place.heading(ship.getUUID()).scale(-1).scale(place.radius() * 0.9));
        int segments = Quality.low() ? 12 : 24;
        boolean glow = Quality.glow();
        Vec3 axis = to.subtract(from);
        double span = axis.length();
        // A thread shorter than one block draws nothing.
        if (span < 1) {
            return;
        }
        // Segments near the eye are subdivided further.
        double along = Mth.clamp(eye.subtract(from).dot(axis) / (span * span), 0, 1);
        // along is where the eye projects onto the thread, from 0 to 1. For each segment, its
        // point nearest the eye decides whether the segment gets subdivided.
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
            double nearest = Mth.clamp(along, t0, t1);
            double distance = from.lerp(to, nearest).distanceTo(eye);
            // Within 40 blocks, a segment is cut into roughly 6-block parts, from 1 to 16 of them.
            // For example, a span of 480 over 24 segments gives 20 blocks per segment, so
            // ceil(3.33) = 4 parts.
            int nearParts = distance < 40 ? Mth.clamp(Mth.ceil(span / segments / 6), 1, 16) : 1;
            for (int j = 0; j < nearParts; j++) {
                double ta = Mth.lerp((double) j / nearParts, t0, t1);
                double tb = Mth.lerp((double) (j + 1) / nearParts, t0, t1);
                Vec3 a = from.lerp(to, ta), b = from.lerp(to, tb);
                // Alpha fades from 1 at the arrival point to 0.3 at the far end, and is also faded
                // out close to the eye.
                float aa = (float) (1 - ta * 0.7) * nearby(eye, a);
                float ab = (float) (1 - tb * 0.7) * nearby(eye, b);
                // The side vector is perpendicular to both the thread and the line of sight, so
                // the ribbon faces the eye. Parts seen end-on, or faded out at both ends, are
                // skipped.
                Vec3 billboard = axis.cross(a.add(b).scale(0.5).subtract(eye));
                if (billboard.lengthSqr() < 1e-9 || aa <= 0 && ab <= 0) {
                    continue;
                }
                Vec3 side = billboard.normalize();
                double ka = width(eye, a), kb = width(eye, b);
                // A wide faint glow and a narrow bright core.
                if (glow) {
                    AnomalySky.soft(shapes, eye, a, b, side.scale(3.0 * ka), side.scale(3.0 * kb), 0xB27CFF, 0.25f * aa, 0.25f * ab);
                }
                AnomalySky.soft(shapes, eye, a, b, side.scale(0.6 * ka), side.scale(0.6 * kb), 0xF2E6FF, 0.85f * aa, 0.85f * ab);
            }
        }
        // Spools: bright beads travelling the axis.
        for (int i = 0; i < 3; i++) {
            // Three beads spaced a third apart, each crossing the whole thread in 12.5 seconds
            // before wrapping.
            double t = (clock * 0.08 + (double) i / 3) % 1.0;
            Vec3 a = from.lerp(to, t), b = from.lerp(to, Math.min(1, t + 0.01));
            Vec3 draw = a.subtract(eye);
            Vec3 billboard = b.subtract(a).cross(draw);
            float aa = Math.min(nearby(eye, a), nearby(eye, b));
            if (billboard.lengthSqr() > 1e-9 && aa > 0) {
                Vec3 side = billboard.normalize();
                // Bead width grows by 0.02 per block of distance, reaching its 2.2 cap at 110
                // blocks.
                double ka = Math.min(2.2, a.distanceTo(eye) * 0.02), kb = Math.min(2.2, b.distanceTo(eye) * 0.02);
                AnomalySky.soft(shapes, eye, a, b, side.scale(ka), side.scale(kb), 0xFFFFFF, 0.9f * aa, 0.9f * aa);
            }
        }
    }

    /** Fades out points closer than a few blocks to the eye. */
    private static float nearby(Vec3 eye, Vec3 point) {
        // Zero alpha inside 6 blocks, rising by 30 blocks.
        return (float) StellarNebula.smooth(6, 30, point.distanceTo(eye));
    }

    /** Nearby strokes thin toward the eye, capped at full width. */
    private static double width(Vec3 eye, Vec3 point) {
        // Width factor is distance × 0.08 / 3: 0.4 at 15 blocks and 1 from 37.5 blocks on.
        return Math.min(1.0, point.distanceTo(eye) * 0.08 / 3.0);
    }

    /**
     * The painted sky's brightest tangles as twinkling crosses, with a sweep of light passing
     * over them.
     */
    private static void holes(SkyMesh shapes, double clock) {
        // The arrays are copied into locals, so that a texture swap or close during this call
        // cannot split a pair. Until the first paint is taken, both are null and no glints draw.
        float[] directions = glints;
        int[] colours = glintTints;
        if (directions == null || colours == null) {
            return;
        }
        // How many glints are drawn: up to 64 on high, 12 on low and 32 otherwise, never more than
        // were found.
        int shown = Math.min(colours.length, Quality.high() ? GLINTS : Quality.low() ? 12 : 32);
        boolean glow = Quality.glow();
        double aperture = 5.0;
        // drift steps by 2.4 radians every 46 seconds, which turns the direction of the sweep.
        // Within each 46-second period, sweep moves from -1.3 to 1.3.
        double drift = (int) (clock / 46.0) * 2.4, cos = Math.cos(drift) * 0.9, sin = Math.sin(drift) * 0.9;
        double sweep = clock % 46.0 / 46.0 * 2.6 - 1.3;
        for (int i = 0; i < shown; i++) {
            // Glints are unit directions drawn around the origin, not world positions.
            double dx = directions[i * 3], dy = directions[i * 3 + 1], dz = directions[i * 3 + 2];
            if (!WeavePlaceSky.seen(dx, dy, dz, 0.12)) {
                continue;
            }
            // Each glint twinkles with its own period, 3.5 + ((i × 37) % 13) × 0.55 seconds, and
            // with its own phase. For example, i = 1 gives 3.5 + 11 × 0.55 = 9.55 s.
            double wake = 0.5 + 0.5 * Math.sin(clock * Math.PI * 2 / (3.5 + i * 37 % 13 * 0.55) + i * 2.39996);
            // gaze is zero where the direction's dot product with the sweep vector equals sweep,
            // and there the glint flares up to full brightness.
            double gaze = dx * cos + dy * 0.44 + dz * sin - sweep;
            float brightness = (float) Math.min(1.0, 0.18 + 0.42 * wake * wake
                    + 0.75 * (clock > 0 ? Math.exp(-gaze * gaze / 0.012) : 0));
            Vec3 point = new Vec3(dx, dy, dz);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Near-vertical directions have no usable east, so they are skipped.
            if (horizontal < 1e-3) {
                continue;
            }
            // east is horizontal and tangent to the sphere at the glint; north is perpendicular to
            // both the glint and east.
            Vec3 east = new Vec3(-dz / horizontal, 0, dx / horizontal);
            Vec3 north = point.cross(east).normalize();
            double round = Math.toRadians(aperture);
            // Arms reach 0.55 of 5°, about 0.048 on the unit sphere. Horizontal arms shrink with
            // the glint's horizontal extent, never below 0.35 of full length.
            Vec3 along = east.scale(round * 0.55 * Math.max(0.35, horizontal));
            Vec3 across = north.scale(round * 0.55);
            int bead = colours[i];
            // Four thin arms: a cross.
            arm(shapes, point, along, north.scale(round * 0.05), bead, brightness);
            arm(shapes, point, along.scale(-1), north.scale(round * 0.05), bead, brightness);
            arm(shapes, point, across, east.scale(round * 0.05), bead, brightness);
            arm(shapes, point, across.scale(-1), east.scale(round * 0.05), bead, brightness);
            if (glow) {
                // A fainter, wider glow along the horizontal arms.
                float dim = brightness * 0.35f;
                arm(shapes, point, along.scale(0.5), north.scale(round * 0.22), bead, dim);
                arm(shapes, point, along.scale(-0.5), north.scale(round * 0.22), bead, dim);
            }
        }
    }

    /** A glint's arm: a stroke from the centre outward, tapering to nothing. */
    private static void arm(SkyMesh shapes, Vec3 centre, Vec3 reach, Vec3 breadth, int bead, float brightness) {
        // The breadth narrows to 30% and the brightness falls to 0 at the tip. The eye passed is
        // the origin because glints are directions.
        AnomalySky.soft(shapes, Vec3.ZERO, centre, centre.add(reach), breadth, breadth.scale(0.3), bead, brightness, 0);
    }

    /**
     * The Sargasso's loops: broken rings of yarn around the place's centre, drifting in
     * alternate directions.
     */
    private static void yarn(SkyMesh shapes, Vec3 eye, FarPlace place, double clock) {
        Vec3 hub = place.center();
        int rings = Quality.low() ? 3 : 5;
        // Outer rings turn more slowly.
        for (int ring = 0; ring < rings; ring++) {
            // Ring radii are 260, 470, 680, 890 and 1100 blocks from the hub. Low quality draws
            // the first three.
            double radius = 260 + ring * 210.0;
            // Angular speed is 0.012 rad per second divided by 1 + 0.6 × ring. The sign
            // alternates, so neighbouring rings turn opposite ways.
            double speed = clock * (0.012 / (1.0 + ring * 0.6)) * (ring % 2 == 0 ? 1 : -1);
            // Ring 0 has 6 arcs and each further ring has 2 more. Each arc covers 55% of its share
            // of the circle: 33° for ring 0.
            int segments = 6 + ring * 2;
            for (int segment = 0; segment < segments; segment++) {
                double from = speed + 2 * Math.PI * segment / segments;
                double to = from + 2 * Math.PI / segments * 0.55; // each loop a gap
                int pieces = 4;
                for (int piece = 0; piece < pieces; piece++) {
                    double ta = from + (to - from) * piece / pieces;
                    double tb = from + (to - from) * (piece + 1) / pieces;
                    // A vertical wobble along the ring.
                    double wave = 14 * Math.sin(ta * 3 + ring);
                    // The rings sit 30 blocks below the hub, with each ring 8 blocks higher and a
                    // wobble of ±14 blocks; b repeats the same formula at tb.
                    Vec3 a = hub.add(Math.sin(ta) * radius, wave - 30 + ring * 8, Math.cos(ta) * radius);
                    Vec3 b = hub.add(Math.sin(tb) * radius,
                            14 * Math.sin(tb * 3 + ring) - 30 + ring * 8, Math.cos(tb) * radius);
                    // As with the thread, the ribbon turns to face the eye, and end-on pieces are
                    // skipped.
                    Vec3 draw = a.add(b).scale(0.5).subtract(eye);
                    Vec3 billboard = b.subtract(a).cross(draw);
                    if (billboard.lengthSqr() < 1e-9) {
                        continue;
                    }
                    Vec3 side = billboard.normalize();
                    // A wide soft ribbon with a thin bright core.
                    AnomalySky.soft(shapes, eye, a, b, side.scale(9.0), side.scale(9.0), 0x9A64D8, 0.3f, 0.3f);
                    AnomalySky.soft(shapes, eye, a, b, side.scale(2.0), side.scale(2.0), 0xE0C8FF, 0.2f, 0.2f);
                }
            }
        }
    }

    /** Draws the painted sphere, then the cover and the live layer. */
    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
        // Nothing is drawn before the sphere exists, or while the sky is off or the level is
        // inactive.
        if (!enabled || !active(level) || sphere == null) {
            return;
        }
        TextureAtlas celestials = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // Brightness of the sphere after a swap: 0 at the swap, 0.5 after 750 ms, and 1 from 1.5 s
        // on. With no texture it is 0.
        float faded = texture == null ? 0 : Mth.clamp((Util.getMillis() - shownAt) / 1500f, 0, 1);
        Matrix4f view = SpaceEye.orient(RenderSystem.getModelViewMatrixCopy());
        GpuBufferSlice colour = RenderSystem.getDynamicUniforms()
                .writeTransform(view, new Vector4f(1, 1, 1, 1));
        GpuBufferSlice gentle = RenderSystem.getDynamicUniforms()
                .writeTransform(view, new Vector4f(faded, faded, faded, 1));
        pass.pushDebugGroup(() -> "Weave sky");
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        // Each bit of skip turns off one layer: bit 1 the sphere, 2 the cover and 4 the live
        // layer. For example, skip = 5 draws only the cover.
        if (texture != null && sphereIndices > 0 && (skip & 1) == 0) {
            // The sphere fades in after a new texture is shown.
            pass.setUniform("DynamicTransforms", gentle);
            pass.setUniform("Sampler0", texture.getTextureView(),
                    RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
            pass.setVertexBuffer(0, sphere.slice());
            pass.setIndexBuffer(indices.getBuffer(sphereIndices), indices.type());
            pass.drawIndexed(sphereIndices, 1, 0, 0, 0);
        }
        // The cover and live layers use six indices per quad and sample the celestial atlas, at
        // the canvas sprite's centre, with full-white colour.
        if (cover != null && coverQuads > 0 && (skip & 2) == 0) {
            // The pipeline and default uniforms are set again for each layer, because the sphere
            // may have been skipped and the live layer swaps in GLOW.
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", colour);
            pass.setUniform("Sampler0", celestials.getTextureView(), celestials.getSampler());
            pass.setVertexBuffer(0, cover.slice());
            pass.setIndexBuffer(indices.getBuffer(coverQuads * 6), indices.type());
            pass.drawIndexed(coverQuads * 6, 1, 0, 0, 0);
        }
        // The live layer is drawn last, with the lightning blend, over the sphere and cover.
        if (live != null && liveQuads > 0 && (skip & 4) == 0) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", colour);
            pass.setUniform("Sampler0", celestials.getTextureView(), celestials.getSampler());
            pass.setVertexBuffer(0, live.slice());
            pass.setIndexBuffer(indices.getBuffer(liveQuads * 6), indices.type());
            pass.drawIndexed(liveQuads * 6, 1, 0, 0, 0);
        }
        pass.popDebugGroup();
    }

    /**
     * Releases the per-frame buffers and zeroes their counts, so draw skips them until the next
     * build.
     */
    private static void closeLive() {
        if (live != null) {
            live.close();
            live = null;
        }
        liveQuads = 0;
        if (cover != null) {
            cover.close();
            cover = null;
        }
        coverQuads = 0;
    }

    /**
     * Releases the sphere and texture and clears the state they depend on. A paint still running
     * is dropped, and built being null makes the next active prepare start over.
     */
    public static void close() {
        closeLive();
        if (sphere != null) {
            sphere.close();
            sphere = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
        textureFor = null;
        glints = null;
        glintTints = null;
        built = null;
        pending = null;
        pendingFor = null;
    }
}
