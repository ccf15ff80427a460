/*
 * Builds and draws the sky seen from a space dimension. prepare runs before draw each frame and
 * rebuilds parts only when their own staleness tests fire: a fixed backdrop buffer of nebula
 * patches, stars and bright-star halos, plus four quad meshes indexed by BODIES, BAND, LIVE and
 * SHINE. Each drawable range is recorded as a Draw, and a body's ranges are grouped in a Slot.
 * Globes keep a per-body chart texture that is re-baked as the body turns, and a grid of surface
 * points shared by the sphere and detail passes. draw walks the ranges in order, switches lazily
 * between a translucent and an additive pipeline, and translates shifting bodies by the eye's
 * travel since their mesh was built; close releases every buffer and texture.
 */
package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.platform.NativeImage;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.edge.EdgeBeacon;
import me.welbevik.unbound.client.observe.SkyBackdrop;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The sky of space: a starfield backdrop with halos round the bright stars, the bodies as textured globes with rims and rings, the belts, and the live and glow effect layers. */
public final class SpaceSky {

    /**
     * A body's chart turned into a lit texture, plus the surface grid used to mesh it. Globes are
     * cached per body id in GLOBES and reused across rebuilds, so the grid and visible-cell arrays
     * carry state from one sphere call to the detail calls that follow it.
     */
    private static final class Globe {
        final SpaceMap.Body body;
        final int width;
        final int height;
        /**
         * ARGB pixels of the day chart, row-major, width by height; bake only reads it, through a
         * column offset.
         */
        final int[] chart;
        /**
         * Loaded only for the body id earth; in bake, a night pixel with zero alpha falls back to
         * the dimmed day chart.
         */
        final int @Nullable [] night;
        /**
         * Per-pixel light level 0..4 indexing BRIGHTNESS, fixed at construction from the unturned
         * pixel position, so the terminator stays put while the chart scrolls under it.
         */
        final byte[] light;
        /**
         * Set for pluto and charon; it raises their unlit side from 0.13 to 0.27 of the chart
         * colour.
         */
        final boolean shine;
        final DynamicTexture texture;
        /**
         * baked starts at -1, which floorMod never returns, and boiled at Long.MIN_VALUE, below
         * any boil value bake computes from non-negative seconds, so the first bake always
         * repaints and uploads.
         */
        int baked = -1;
        long boiled = Long.MIN_VALUE;

        Globe(SpaceMap.Body body) {
            this.body = body;
            int[] size = new int[2];
            // chart writes the image size into size, or 16 by 16 when the image is missing, so
            // width times height always matches the chart's length.
            chart = SpaceSky.chart(body.id(), size);
            width = size[0];
            height = size[1];
            night = body.id().equals("earth") ? SpaceSky.chart(body.id() + "_night", new int[2]) : null;
            light = new byte[width * height];
            shine = body.id().equals("pluto") || body.id().equals("charon");
            texture = new DynamicTexture(() -> "space globe " + body.id(), width, height, true);
            Vec3 toward = SpaceMap.sunward(body.center());
            // Each pixel's level comes from the dot of its cell-centre surface direction with the
            // sun direction; stars get 3 everywhere, although bake tints star pixels by the
            // granule field and ignores these levels.
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    Vec3 point = surface(body, (px + 0.5) / width, (py + 0.5) / height);
                    light[py * width + px] = (byte) (body.star() ? 3 : level((float) point.dot(toward)));
                }
            }
        }

        /** Turns the chart by the body's day and, for stars, boils the surface. True if the turn moved. */
        boolean bake(double seconds) {
            // Columns to rotate the chart by: width 256, day 100 and seconds 25 give floor(0.25 *
            // 256) = 64. floorMod keeps the result in 0..width-1 for either sign, and a day of
            // zero never turns.
            int offset = body.day() == 0f ? 0 : Math.floorMod((int) Math.floor(seconds / body.day() * width), width);
            // For a star with sky motion on, boil steps 4 times a second on high quality and twice
            // otherwise; in every other case it stays 0, so a still globe repaints only when it
            // turns.
            long boil = body.star() && Quality.skyMotion() ? (long) Math.floor(seconds * (Quality.high() ? 4d : 2d)) : 0L;
            // Nothing changed since the last upload, so the full repaint is skipped.
            if (offset == baked && boil == boiled) return false;
            // The caller learns only whether the turn moved; a boil step alone repaints pixels but
            // leaves the detail mapping unchanged.
            boolean shellMoved = offset != baked;
            baked = offset;
            boiled = boil;
            NativeImage pixels = texture.getPixels();
            // With no CPU-side pixels the new offset and boil are still recorded, so the next call
            // compares against this one.
            if (pixels == null) return shellMoved;
            // The boil counter is scaled into the granule field's time, so the grain jumps in
            // discrete steps rather than flowing.
            double boilTime = boil * 0.37;
            // The tables are filled first because granuleAt reads them for every pixel of this
            // pass.
            if (body.star()) boilTables(offset, boilTime);
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    // The pixel reads its chart column shifted by offset and wrapped: with offset
                    // 64 and width 256, pixel column 200 reads column 8.
                    int source = py * width + Math.floorMod(px + offset, width);
                    int level = light[py * width + px];
                    int base = chart[source];
                    int lit;
                    if (body.star()) {
                        // the granules tint the surface toward a pale or a deep orange
                        double boiling = granuleAt(px, py) - 0.5;
                        // A granule above 0.5 pulls toward pale and one below toward deep orange;
                        // since the granule is clamped to 0..1, the mix is at most 0.5 * 0.55 =
                        // 0.275.
                        lit = blend(base, boiling > 0 ? 0xFFFFE89A : 0xFFE0782A, (float) Math.abs(boiling) * 0.55f);
                    } else if (level != 0 || night == null || night[source] >>> 24 == 0) {
                        // the day side, or a night side without a night map
                        lit = scale(base, level == 0 && shine ? 0.27f : BRIGHTNESS[level]);
                    } else {
                        // the night map shows on the dark side
                        lit = scale(night[source], 0.62f);
                    }
                    // Alpha is forced opaque whatever the chart holds.
                    pixels.setPixel(px, py, lit | 0xFF000000);
                }
            }
            // Sends the repainted image to the GPU texture that the globe's Draw samples.
            texture.upload();
            return shellMoved;
        }

        // per-column and per-row terms of the granule field
        private double[] boilA = new double[0];
        private double[] boilB = new double[0];
        private double[] boilSinP = new double[0];
        private double[] boilCosP = new double[0];
        private double[] boilSinQ = new double[0];
        private double[] boilCosQ = new double[0];
        private double[] boilSinR = new double[0];
        private double[] boilCosR = new double[0];
        private double[] boilSinT = new double[0];
        private double[] boilCosT = new double[0];

        /**
         * Fills the column tables from the turned column s = px + offset and the row tables from
         * py, so granuleAt's field scrolls with the surface. The arrays are reallocated only when
         * their lengths stop matching the chart, which for one globe happens on the first call
         * alone, since width and height are final.
         */
        private void boilTables(int offset, double boilTime) {
            if (boilA.length != width || boilB.length != height) {
                boilA = new double[width];
                boilSinP = new double[width];
                boilCosP = new double[width];
                boilSinQ = new double[width];
                boilCosQ = new double[width];
                boilB = new double[height];
                boilSinR = new double[height];
                boilCosR = new double[height];
                boilSinT = new double[height];
                boilCosT = new double[height];
            }
            for (int px = 0; px < width; px++) {
                int s = px + offset;
                boilA[px] = Math.sin(s * 0.61 + boilTime * 1.3);
                boilSinP[px] = Math.sin(s * 0.29 + boilTime * 0.7);
                boilCosP[px] = Math.cos(s * 0.29 + boilTime * 0.7);
                boilSinQ[px] = Math.sin(s * 0.13 - boilTime * 1.1);
                boilCosQ[px] = Math.cos(s * 0.13 - boilTime * 1.1);
            }
            for (int py = 0; py < height; py++) {
                boilB[py] = Math.sin(py * 0.83 - boilTime * 0.9);
                // The row phase is negated so that the angle-sum in granuleAt reproduces the minus
                // py term of granule.
                boilSinR[py] = Math.sin(-py * 0.47);
                boilCosR[py] = Math.cos(-py * 0.47);
                boilSinT[py] = Math.sin(py * 0.31);
                boilCosT[py] = Math.cos(py * 0.31);
            }
        }

        /** {@link #granule} from the tables - fewer transcendental calls, the same field. */
        private double granuleAt(int px, int py) {
            // Rebuilds granule's two products from the tables with the angle-sum identities sin(P
            // + R) = sinP cosR + cosP sinR and cos(Q + T) = cosQ cosT - sinQ sinT; the column
            // terms use the turned column rather than px.
            return Mth.clamp(0.5
                            + 0.35 * (boilA[px] * boilB[py])
                            + 0.30 * ((boilSinP[px] * boilCosR[py] + boilCosP[px] * boilSinR[py])
                                    * (boilCosQ[px] * boilCosT[py] - boilSinQ[px] * boilSinT[py])),
                    0, 1);
        }

        /** Convection grain on the star's skin. */
        private double granule(int px, int py, double boilTime) {
            // Three waves summed round 0.5; the amplitudes 0.35 and 0.30 can push the sum to -0.15
            // or 1.15, so it is clamped.
            double cells = 0.5
                    + 0.35 * (Math.sin(px * 0.61 + boilTime * 1.3) * Math.sin(py * 0.83 - boilTime * 0.9))
                    + 0.30 * (Math.sin(px * 0.29 - py * 0.47 + boilTime * 0.7)
                            * Math.cos(px * 0.13 + py * 0.31 - boilTime * 1.1));
            return Mth.clamp(cells, 0, 1);
        }

        /**
         * Written by sphere for the current build and read by detail: the depth-sorted keys of the
         * cells facing the eye, their count, and the grid width they were computed for.
         */
        long[] visible = new long[0];
        int visibleCount;
        int visibleAround;
        /**
         * Set by buildBodies when detail layers were meshed; prepare then clears builtEye whenever
         * bake turns this globe, because the detail UVs carry the turn.
         */
        boolean detailed;
        /**
         * Flattened xyz triples of unit surface directions filled by grid; gridAround starts at -1
         * so the first grid call fills them.
         */
        double[] corners = new double[0];
        double[] centers = new double[0];
        int gridAround = -1;

        /** Surface points at the grid's corners and cell centres, remade when the grid size changes. */
        void grid(int around, int across) {
            // Only around is compared because sphere derives across from it as max(8, around / 2).
            if (around == gridAround) return;
            gridAround = around;
            // Corners include the wrap column c = around and both poles: around 16 and across 8
            // give 17 * 9 points, while centres hold one point per cell, 16 * 8.
            corners = new double[(across + 1) * (around + 1) * 3];
            centers = new double[across * around * 3];
            for (int r = 0; r <= across; r++) {
                for (int c = 0; c <= around; c++) {
                    put(corners, r * (around + 1) + c, surface(body, (double) c / around, (double) r / across));
                    if (c < around && r < across) put(centers, r * around + c, surface(body, (c + 0.5) / around, (r + 0.5) / across));
                }
            }
        }

        /**
         * Stores a vector as three consecutive doubles starting at index * 3.
         */
        private static void put(double[] grid, int index, Vec3 at) {
            grid[index * 3] = at.x;
            grid[index * 3 + 1] = at.y;
            grid[index * 3 + 2] = at.z;
        }

        void close() {
            texture.close();
        }
    }

    /** A ring's chart as its own texture. */
    private static final class Strip {
        final DynamicTexture texture;

        /**
         * Copies the ring chart's pixels unchanged, alpha included, whereas globes force every
         * pixel opaque; strips are cached by chart name, so bodies sharing a chart share one
         * texture.
         */
        Strip(String chart) {
            int[] size = new int[2];
            int[] image = SpaceSky.chart(chart, size);
            texture = new DynamicTexture(() -> "space rings " + chart, size[0], size[1], true);
            NativeImage pixels = texture.getPixels();
            if (pixels != null) {
                for (int py = 0; py < size[1]; py++)
                    for (int px = 0; px < size[0]; px++)
                        pixels.setPixel(px, py, image[py * size[0] + px]);
                texture.upload();
            }
        }

        void close() {
            texture.close();
        }
    }

    /** A run of quads in one of the meshes, drawn with one pipeline and texture. */
    private record Draw(int mesh, boolean glow, @Nullable DynamicTexture texture, int from, int quads) {}

    /** One body's draws - its parts, and the glow drawn under and over them. */
    private static final class Slot {
        final SpaceMap.Body body;
        final List<Draw> parts = new ArrayList<>();
        /** Drawn before the body's parts. */
        @Nullable Draw under;
        /** Drawn after the body's parts. */
        @Nullable Draw over;
        /**
         * Sky-sphere units the body's drawing moves per unit of eye travel, RADIUS / distance at
         * build time; draw multiplies the eye's step by it.
         */
        double scale;
        /**
         * True only for ringless bodies; their parts are translated in draw between rebuilds,
         * while ringed bodies stay put and are rebuilt by ringMove at smaller eye moves.
         */
        boolean shifts;

        Slot(SpaceMap.Body body) { this.body = body; }
    }

    /**
     * Radius of the sky sphere on which the backdrop, patches, globes and glows are placed.
     */
    private static final float RADIUS = 100;
    /**
     * The faint and mid counts scale with Quality.distance in buildBackdrop; the bright count
     * never scales.
     */
    private static final int FAINT_STARS = 4200;
    private static final int MID_STARS = 900;
    private static final int BRIGHT_STARS = 70;
    /**
     * Picked uniformly, so white, listed twice, comes up twice as often as each other tint.
     */
    private static final int[] TINTS = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFDDE8FF, 0xFFBCD2FF, 0xFFFFF0D2, 0xFFFFD8B0, 0xFFFFB89C, 0xFFE4D4FF};
    /**
     * Indexed by a pixel's light level from level(); only level 4 brightens past the chart, and
     * scale clamps each channel at 255.
     */
    private static final float[] BRIGHTNESS = {0.13f, 0.5f, 0.82f, 1.0f, 1.1f};
    /** Smallest half-angle a disc is drawn at. */
    private static final float DOT = 0.002443461f;
    /** Half-angle below which a body gets a glint instead of only its disc. */
    private static final float GLINT = 0.010471975f;

    /**
     * Translucent-blend pipeline with culling off, used for the backdrop and for every Draw whose
     * glow flag is false.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/space_sky"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    // the additive pipeline for glows
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/space_sky_glow"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * Indices into MESHES and BYTES, and the values of each Draw's mesh field.
     */
    private static final int BODIES = 0, BAND = 1, LIVE = 2, SHINE = 3;
    /**
     * Keyed by body id, built lazily and kept until close; STRIPS is keyed by ring chart name in
     * the same way.
     */
    private static final Map<String, Globe> GLOBES = new HashMap<>();
    private static final Map<String, Strip> STRIPS = new HashMap<>();
    /**
     * One entry per drawn body, farthest first, refilled by buildBodies; the under and over draws
     * stored in slots point into the SHINE mesh.
     */
    private static final List<Slot> SLOTS = new ArrayList<>();
    /**
     * Eye position of the last bodies build; when null, bodyMove becomes Double.MAX_VALUE and the
     * next prepare rebuilds.
     */
    private static @Nullable Vec3 builtEye;
    private static @Nullable ClientLevel builtLevel;

    /** Forgets the built world unless it is the given one, so the body meshes rebuild. */
    public static void forgetWorld(Object level) {
        // Reference comparison: any other level clears builtLevel, so the next prepare sees level
        // != builtLevel and rebuilds the bodies.
        if (level != builtLevel) builtLevel = null;
    }

    private static int builtQuality = -1;
    private static int backdropQuality = -1;
    /**
     * Frames since the last bodies build, compared with Quality.skyEvery for the slow ring
     * rebuild.
     */
    private static int sinceBuild;
    private static @Nullable Vec3 bandEye;
    private static long bandAt;
    /**
     * Nearest belt or swarm distance reported by the last band build; prepare sizes the band's
     * rebuild radius from it.
     */
    private static double bandNearest = 1000.0;
    private static int sinceLive;
    private static int sinceGlow;
    /**
     * Starts true so the first prepare builds the glow mesh; closeFrame sets it again, and so does
     * a live build that moves the plumes out of the live mesh.
     */
    private static boolean glowDirty = true;
    private static @Nullable Vec3 glowEye;
    /**
     * Camera forward and left in space coordinates at the last glow build; glowStale compares the
     * current view against them.
     */
    private static final Vector3f GLOW_FORWARD = new Vector3f();
    private static final Vector3f GLOW_LEFT = new Vector3f();
    private static long glowAt;
    /**
     * Eye travel allowed before the held glow mesh goes stale, set by glowSettled.
     */
    private static double glowSlack = 1;
    private static int glowQuality = -1;
    /** Longest a held glow mesh is kept while the sky moves, in nanoseconds. */
    private static final long GLOW_EVERY = 16_000_000L;
    /**
     * Vertex buffer of nebula patches and stars, drawn with backdropIndices quad indices; halos
     * and halosIndices hold the bright-star halos in the same way.
     */
    private static @Nullable GpuBuffer backdrop;
    private static int backdropIndices;
    private static @Nullable GpuBuffer halos;
    private static int halosIndices;
    /**
     * The canvas sprite the backdrop was built against; a different sprite instance triggers a
     * backdrop rebuild in prepare.
     */
    private static @Nullable TextureAtlasSprite builtFor;
    /**
     * GPU buffers for the four meshes; each is null until built, after close, or when its build
     * wrote no vertices.
     */
    private static final @Nullable GpuBuffer[] MESHES = new GpuBuffer[4];
    /**
     * One growing byte builder per mesh, reused by every build of that mesh.
     */
    private static final ByteBufferBuilder[] BYTES = new ByteBufferBuilder[4];
    private static @Nullable Draw band;
    /**
     * x, y, z, brightness and tint of each bright star, filled by buildBackdrop and read by the
     * halo build and by the star glints in buildLive.
     */
    private static final List<float[]> BRIGHT = new ArrayList<>();
    /** The bright stars' cross glints. */
    private static @Nullable Draw starGlints;
    private static @Nullable Draw faunaSparks;
    /** Io's volcanic plumes, and where the eye was when they went into the glow mesh. */
    private static @Nullable Draw plumes;
    /**
     * Non-null only while the plumes sit in the glow mesh; draw translates them by the eye's
     * travel since this point.
     */
    private static @Nullable Vec3 plumesAt;
    private static @Nullable Draw swarm;
    private static @Nullable Draw swarmHaze;
    private static @Nullable Draw iceMoons;
    private static @Nullable Draw plutoHaze;

    private SpaceSky() {
    }

    /** Debug switches; each bit of {@code skip} hides one layer. */
    public static boolean enabled = true;
    /**
     * When false, draw never translates bodies, and ringMove takes bodyMove's value, so only the
     * body thresholds trigger rebuilds.
     */
    public static boolean shift = true;
    /**
     * When false, the glow mesh is rebuilt on every prepare while the sky moves, and the plumes
     * always go into the live mesh.
     */
    public static boolean slowGlow = true;
    /**
     * Bit 1 hides the backdrop, 2 the halos, 4 the belts and swarm, 8 the body parts, 16 the body
     * glows, 32 the star glints, 64 the live effects and 128 the far anomaly draw, as tested in
     * draw.
     */
    public static int skip;

    /**
     * Runs before draw each frame: it decides what to rebuild and bakes the globes, while draw
     * only reads what prepare left behind.
     */
    public static void prepare(@Nullable ClientLevel level) {
        WandererSky.prepare(level);
        ResourceKey<Level> dimension = SpaceEye.space(level);
        // WandererSky is prepared first in every case; outside plain space, and in realm, star and
        // far places, all four meshes are dropped so draw finds nothing stale.
        if (!enabled || level == null || dimension == null || RealmSpaces.isRealm(dimension) || StarPlaces.is(dimension) || FarPlaces.isFar(dimension)) {
            closeFrame();
            return;
        }
        try {
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            TextureAtlasSprite canvas = atlas.getSprite(ModCommon.id("canvas"));
            int quality = Quality.version();
            // The backdrop and halos are rebuilt only when missing, when the atlas returns a
            // different canvas sprite instance, or when the quality version changes.
            if (backdrop == null || builtFor != canvas || backdropQuality != quality) {
                closeBackdrop();
                buildBackdrop(atlas, canvas);
                builtFor = canvas;
                backdropQuality = quality;
            }

            Vec3 eye = SpaceEye.position();
            // Milliseconds wrap every 100,000,000, so seconds stays below 100,000 and the sine
            // phases built from it keep their precision; the animation jumps once at each wrap.
            double seconds = Util.getMillis() % 100_000_000 / 1000.0;
            // Eye travel since the last build as a fraction of the gap to the nearest surface or
            // ring edge: a 30-unit move with a nearest gap of 1000 gives 0.03.
            double bodyMove = builtEye == null ? Double.MAX_VALUE : eye.distanceTo(builtEye) / nearestGap(dimension, eye);
            // eye movement relative to the nearest ring's outer edge
            double ringMove = builtEye == null ? Double.MAX_VALUE : eye.distanceTo(builtEye) / ringGap(dimension, eye);
            sinceBuild++;
            // without shifting, rings follow the bodies' threshold
            if (!shift) ringMove = bodyMove;
            // Rebuild on first use, on a new level or quality, on a body move over 3 percent of
            // its gap, on a ring move over 0.5 percent, or, once skyEvery frames have passed, on a
            // ring move over 0.09 percent.
            boolean rebuild = MESHES[BODIES] == null && SLOTS.isEmpty()
                    || level != builtLevel || builtQuality != quality
                    || bodyMove > 0.03 || ringMove > 0.005
                    || ringMove > 0.0009 && sinceBuild >= Quality.skyEvery();
            if (rebuild) {
                // the glow draws carry over to the rebuilt slots
                Map<SpaceMap.Body, Draw[]> kept = new IdentityHashMap<>();
                // Keyed by the Body object itself, so only a body returned again as the same
                // instance gets its old glow draws back; those draws still point into the SHINE
                // mesh, which this rebuild leaves untouched.
                for (Slot slot : SLOTS) kept.put(slot.body, new Draw[]{slot.under, slot.over});
                // close(BODIES) frees the mesh and clears SLOTS, so the kept map is the only
                // remaining hold on the old glow draws.
                close(BODIES);
                buildBodies(dimension, eye, canvas);
                for (Slot slot : SLOTS) {
                    Draw[] marks = kept.get(slot.body);
                    if (marks != null) {
                        slot.under = marks[0];
                        slot.over = marks[1];
                    }
                }
                builtEye = eye;
                builtLevel = level;
                builtQuality = quality;
                sinceBuild = 0;
                // Half of Integer.MAX_VALUE, so the increment below cannot overflow while the
                // skyEvery test still passes, which forces the live mesh to rebuild this frame.
                sinceLive = Integer.MAX_VALUE / 2;
            }
            if (SpaceMap.SOLAR_SYSTEM.equals(dimension)) {
                long now = Util.getMillis();
                // Band rebuild radius: 3 percent of the nearest belt distance, kept within
                // 30..1500, so with a nearest distance of 5000 the eye may drift 150 before the
                // band rebuilds.
                double reach = Mth.clamp(bandNearest * 0.03, 30, 1500);
                // The band also rebuilds after a bodies rebuild whose body move exceeded 0.005,
                // and at least every 1500 ms times skyEvery.
                if (band == null || rebuild && bodyMove > 0.005 || bandEye == null || eye.distanceToSqr(bandEye) > reach * reach || now - bandAt > 1500L * Quality.skyEvery()) {
                    close(BAND);
                    buildBand(eye, seconds, canvas);
                    bandEye = eye;
                    bandAt = now;
                }
            } else {
                // Belts exist only in the solar system dimension.
                if (band != null) close(BAND);
            }
            sinceLive++;
            // While the sky moves, the live mesh is rebuilt every frame with real time; otherwise
            // it is rebuilt every skyEvery frames, frozen at time 0.
            if (MESHES[LIVE] == null || Quality.skyMotion() || sinceLive >= Quality.skyEvery()) {
                close(LIVE);
                buildLive(eye, Quality.skyMotion() ? seconds : 0, canvas, false);
                sinceLive = 0;
            }
            sinceGlow++;
            if (glowStale(eye)) {
                close(SHINE);
                buildLive(eye, Quality.skyMotion() ? seconds : 0, canvas, true);
                glowSettled(eye);
            }
            // a turned detailed globe needs its detail rebuilt
            for (Slot slot : SLOTS) for (Draw part : slot.parts) if (part.texture() != null) {
                Globe globe = GLOBES.get(slot.body.id());
                // bake runs for each globe drawn with its own chart texture; a turn on a detailed
                // globe clears builtEye, so the next prepare rebuilds the bodies with the new
                // detail shift.
                if (globe != null && globe.texture == part.texture() && globe.bake(seconds) && globe.detailed) builtEye = null;
            }
        } catch (RuntimeException failure) {
            // Any runtime failure drops the frame meshes, and the next prepare rebuilds them from
            // scratch.
            ModCommon.LOGGER.warn("Space sky could not be built", failure);
            closeFrame();
        }
    }

    /** Whether the glow mesh must be rebuilt: when it is dirty or old, or, while the sky moves, when the eye or the view turned past the held one. */
    private static boolean glowStale(Vec3 eye) {
        // Stale when dirty, never built, after a quality change, or, while the sky is still, after
        // skyEvery frames.
        if (glowDirty || glowEye == null || glowQuality != Quality.version() || sinceGlow >= Quality.skyEvery() && !Quality.skyMotion()) return true;
        // With the sky still, eye travel and view turns never make the mesh stale on their own.
        if (!Quality.skyMotion()) return false;
        // While the sky moves, the mesh is always stale without slowGlow, after GLOW_EVERY
        // nanoseconds, or once the eye strays farther than glowSlack from where it was built.
        if (!slowGlow || Util.getNanos() - glowAt >= GLOW_EVERY || eye.distanceToSqr(glowEye) > glowSlack * glowSlack) return true;
        Camera head = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3f fwd = SpaceEye.toSpace(new Vector3f(head.forwardVector()));
        Vector3f lft = SpaceEye.toSpace(new Vector3f(head.leftVector()));
        // the held left vector, with the current forward component removed
        Vector3f lftFlat = new Vector3f(GLOW_LEFT).sub(new Vector3f(fwd).mul(GLOW_LEFT.dot(fwd)));
        float flatLen = lftFlat.length();
        // Stale when forward has turned enough that its dot with the held forward drops below
        // 0.9986, or when the view has rolled, so that the held left, flattened against the
        // current forward and normalised, no longer lines up with the current left; a near-zero
        // flattened length means the held left lies along the new forward.
        return fwd.dot(GLOW_FORWARD) < 0.9986f || flatLen < 1e-4f
                || lftFlat.dot(lft) / flatLen < 0.999994f;
    }

    /**
     * Records the view, eye, time and quality of the glow build that just ran; it must follow
     * buildLive(..., true) so that the slack sees the glow draws that build set.
     */
    private static void glowSettled(Vec3 eye) {
        Camera head = Minecraft.getInstance().gameRenderer.mainCamera();
        GLOW_FORWARD.set(SpaceEye.toSpace(new Vector3f(head.forwardVector())));
        GLOW_LEFT.set(SpaceEye.toSpace(new Vector3f(head.leftVector())));
        glowEye = eye;
        glowAt = Util.getNanos();
        glowDirty = false;
        glowQuality = Quality.version();
        sinceGlow = 0;
        // Nearest surface distance among bodies holding a glow draw: 1000 gives a slack of 2, 100
        // bottoms out at 0.25, and no such body gives 50.
        double nearest = Double.MAX_VALUE;
        for (Slot slot : SLOTS)
            if (slot.under != null || slot.over != null)
                nearest = Math.min(nearest, eye.distanceTo(slot.body.center()) - slot.body.radius());
        // the slack grows with the distance to the nearest body with a glow
        glowSlack = Math.max(0.25, nearest == Double.MAX_VALUE ? 50.0 : nearest * 0.002);
    }

    /** Distance from the eye to the nearest ring's outer edge, at least 1. */
    private static double ringGap(ResourceKey<Level> dimension, Vec3 eye) {
        double nearest = Double.MAX_VALUE;
        for (SpaceMap.Body body : SpaceMap.bodies(dimension))
            if (body.ring() != null) nearest = Math.min(nearest, eye.distanceTo(body.center()) - body.radius() * body.ring().outer());
        // With no ringed body, nearest stays at Double.MAX_VALUE and ringMove is effectively zero;
        // inside a ring's outer radius, the gap is held at 1.
        return Math.max(1, nearest);
    }

    private static double nearestGap(ResourceKey<Level> dimension, Vec3 eye) {
        double nearest = Double.MAX_VALUE;
        // ringed bodies count to their ring's outer edge
        for (SpaceMap.Body body : SpaceMap.bodies(dimension)) nearest = Math.min(nearest, eye.distanceTo(body.center()) - body.radius() * (body.ring() != null ? body.ring().outer() : 1));
        // The floor of 1 keeps bodyMove finite when the eye is at or inside a surface.
        return Math.max(1, nearest);
    }

    /**
     * Draws what the last prepare built, using the caller's pass and shared quad index buffer; it
     * builds nothing and skips null meshes and empty ranges.
     */
    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer quadIndices) {
        ResourceKey<Level> dimension = SpaceEye.space(level);
        if (!enabled || level == null || dimension == null || RealmSpaces.isRealm(dimension) || StarPlaces.is(dimension) || FarPlaces.isFar(dimension)) return;
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // The plain transform is the model-view turned into space orientation; parts that shift
        // get their own translated transform instead.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()), MoonSky.veil());
        pass.pushDebugGroup(() -> "Space sky");
        // which pipeline is set: false the canvas one, true the glow one, null unknown
        Boolean[] active = {null};
        // Each runnable switches the pipeline only when the other pipeline or an unknown one is
        // active, and it rebinds the default uniforms and the plain transform, which also undoes
        // any translated transform.
        Runnable canvasState = () -> {
            if (Boolean.FALSE.equals(active[0])) return;
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            active[0] = false;
        };
        Runnable lightState = () -> {
            if (Boolean.TRUE.equals(active[0])) return;
            pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            active[0] = true;
        };
        // After the wanderer draws, the bound pipeline is unknown, so the next state call must set
        // one.
        if (WandererSky.draw(pass, quadIndices, GLOW)) active[0] = null;
        canvasState.run();
        // The moon's haze and skip bits 1 and 2 hide the backdrop and the halos.
        if (backdrop != null && backdropIndices > 0 && !MoonSky.hazy() && (skip & 1) == 0) {
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, backdrop.slice());
            pass.setIndexBuffer(quadIndices.getBuffer(backdropIndices), quadIndices.type());
            pass.drawIndexed(backdropIndices, 1, 0, 0, 0);
        }
        if (halos != null && halosIndices > 0 && !MoonSky.hazy() && (skip & 2) == 0) {
            lightState.run();
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, halos.slice());
            pass.setIndexBuffer(quadIndices.getBuffer(halosIndices), quadIndices.type());
            pass.drawIndexed(halosIndices, 1, 0, 0, 0);
        }
        // The far anomaly draw may also leave an unknown pipeline behind.
        if ((skip & 128) == 0 && AnomalySky.drawFar(pass, level, quadIndices)) active[0] = null;
        // the draws in order, and the slot whose transform shifts with the eye
        List<Draw> pale = new ArrayList<>();
        // owners runs parallel to pale only through the slots; the effects appended afterwards
        // have no entry and are read as null.
        List<Slot> owners = new ArrayList<>();
        if (starGlints != null && !MoonSky.hazy() && (skip & 32) == 0) {
            pale.add(starGlints);
            owners.add(null);
        }
        boolean quenched = MoonSky.hazy();
        if (band != null && !quenched && (skip & 4) == 0) {
            pale.add(band);
            owners.add(null);
        }
        for (Slot slot : SLOTS) {
            // under haze only the sun and the parent world stay
            if (quenched && slot.body != SpaceMap.SUN && !MoonSky.parent(slot.body)) continue;
            if (slot.under != null && (skip & 16) == 0) {
                pale.add(slot.under);
                owners.add(null);
            }
            // Skip bit 8 hides every body part but keeps the glows drawn under and over them.
            for (Draw part : (skip & 8) == 0 ? slot.parts : List.<Draw>of()) {
                pale.add(part);
                owners.add(slot.shifts ? slot : null);
            }
            if (slot.over != null && (skip & 16) == 0) {
                pale.add(slot.over);
                owners.add(null);
            }
        }
        // Belts, swarm, fauna, plumes, ice moons and Pluto's haze are queued after every body, so
        // they draw over the globes.
        if (swarmHaze != null && !quenched && (skip & 4) == 0) { pale.add(swarmHaze); }
        if (swarm != null && !quenched && (skip & 4) == 0) { pale.add(swarm); }
        boolean glowing = (skip & 64) == 0;
        if (faunaSparks != null && glowing) pale.add(faunaSparks);
        if (plumes != null && glowing) pale.add(plumes);
        if (iceMoons != null && glowing) pale.add(iceMoons);
        if (plutoHaze != null && glowing) pale.add(plutoHaze);
        // Index of the mesh whose buffer is bound, so consecutive ranges from one mesh bind it
        // only once.
        int stepOwner = -1;
        // how far the eye moved since the bodies were built
        Vec3 step = builtEye == null ? Vec3.ZERO : SpaceEye.position().subtract(builtEye);
        // Translation applies only with shift on and a step longer than 0.001 units, whose square
        // is 1e-6.
        int tremblingOwner = shift && step.lengthSqr() > 1e-6 ? 1 : 0;
        Matrix4f tremblingOrient = tremblingOwner != 0 ? SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()) : null;
        boolean tilted = false;
        for (int i = 0; i < pale.size(); i++) {
            Draw part = pale.get(i);
            GpuBuffer mesh = MESHES[part.mesh()];
            if (mesh == null || part.quads() <= 0) continue;
            Boolean before = active[0];
            if (part.glow()) lightState.run();
            else canvasState.run();
            Slot owner = i < owners.size() ? owners.get(i) : null;
            if (tremblingOwner != 0 && owner != null) {
                double span = owner.scale;
                // Moves the part back against the eye's step, scaled by the slot's RADIUS /
                // distance: with a scale of 0.01, a 50-unit step slides the globe 0.5 units on the
                // sphere.
                Matrix4f moved = new Matrix4f(tremblingOrient).translate((float) (-step.x * span), (float) (-step.y * span), (float) (-step.z * span));
                pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(moved, MoonSky.veil()));
                tilted = true;
            } else if (part == plumes && plumesAt != null) {
                // Plumes held in the glow mesh move by the eye's whole travel since plumesAt, with
                // no scaling.
                Vec3 move = SpaceEye.position().subtract(plumesAt);
                Matrix4f against = tremblingOrient != null ? tremblingOrient : SpaceEye.orient(RenderSystem.getModelViewMatrixCopy());
                pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(against).translate((float) -move.x, (float) -move.y, (float) -move.z), MoonSky.veil()));
                tilted = true;
            } else if (tilted) {
                if (before == active[0]) { // a pipeline switch already wrote the plain transform
                    pass.setUniform("DynamicTransforms", transform);
                }
                tilted = false;
            }
            if (stepOwner != part.mesh()) {
                pass.setVertexBuffer(0, mesh.slice());
                stepOwner = part.mesh();
            }
            // Globe, strip and detail textures sample with repeat wrapping and nearest filtering,
            // so detail UVs beyond 1 repeat; every other part uses the celestial atlas.
            if (part.texture() != null) pass.setUniform("Sampler0", part.texture().getTextureView(), RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
            else pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            // Six indices per quad from the shared quad index buffer; the base vertex from * 4
            // selects the range inside the mesh.
            pass.setIndexBuffer(quadIndices.getBuffer(part.quads() * 6), quadIndices.type());
            pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
        }
        pass.popDebugGroup();
    }

    /**
     * Fills the backdrop buffer and, with glow quality on, the halo buffer, and records every
     * bright star in BRIGHT for the halos and for the glints in buildLive.
     */
    private static void buildBackdrop(TextureAtlas atlas, TextureAtlasSprite canvas) {
        SkyBackdrop.Glow[] nebulas = SkyBackdrop.get(TelescopeTier.Sky.STARS).glows();
        float f = Quality.distance();
        // A Quality.distance of 0.5 gives 2100 faint and 450 mid stars, while all 70 bright stars
        // stay.
        int nFaint = Math.round(FAINT_STARS * f);
        int nMid = Math.round(MID_STARS * f);
        // Exact byte size for one quad per nebula and one per star.
        int size = (nFaint + nMid + BRIGHT_STARS + nebulas.length) * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize();
        // Untextured quads sample the centre of the canvas sprite.
        float canvasU = (canvas.getU0() + canvas.getU1()) / 2f;
        float canvasV = (canvas.getV0() + canvas.getV1()) / 2f;
        BRIGHT.clear();
        // A fixed seed means every rebuild places the same stars in the same order.
        RandomSource rng = RandomSource.create(20261007L);
        try (ByteBufferBuilder alloc = ByteBufferBuilder.exactlySized(size)) {
            BufferBuilder uploads = new BufferBuilder(alloc, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // the nebulas, each a textured patch of sky
            for (SkyBackdrop.Glow nebula : nebulas) {
                TextureAtlasSprite shape = atlas.getSprite(ModCommon.id("nebula_" + nebula.sprite()));
                patch(uploads, nebula.direction(), nebula.degrees(), shape, SkyMesh.argb(nebula.color(), Math.min(1f, nebula.strength() * 1.25f)));
            }
            SkyMesh corners = new SkyMesh(uploads, canvasU, canvasV);
            // Stars are made faint, then mid, then bright, so the class of star i depends on which
            // count range i falls in.
            for (int i = 0; i < nFaint + nMid + BRIGHT_STARS; i++) {
                Vector3f at = new Vector3f((float) rng.nextGaussian(), (float) rng.nextGaussian(), (float) rng.nextGaussian()).normalize();
                // every third star is pulled toward a nebula
                if (i % 3 == 0 && nebulas.length > 0) at.lerp(nebulas[rng.nextInt(nebulas.length)].direction(), 0.75f).normalize();
                int tint = TINTS[rng.nextInt(TINTS.length)];
                float bright = rng.nextFloat();
                double radius;
                float luma;
                if (i < nFaint) {
                    radius = 0.05 + bright * 0.035;
                    luma = 0.3f + 0.35f * bright;
                } else if (i < nFaint + nMid) {
                    radius = 0.09 + bright * 0.07;
                    luma = 0.6f + 0.35f * bright;
                } else {
                    radius = 0.17 + bright * 0.09;
                    luma = 1.0f;
                    // The tint is stored as a float beside the position and brightness and is read
                    // back with an int cast.
                    BRIGHT.add(new float[]{at.x, at.y, at.z, bright, tint});
                }
                Vec3 world = new Vec3(at.x, at.y, at.z);
                Vec3[] bases = SkyMesh.basis(world);
                // Angular size is the radius in sky units divided by the sphere radius.
                double size2 = radius / RADIUS;
                corners.dot(world, bases[0], bases[1], size2, SkyMesh.argb(tint, luma));
            }

            try (MeshData mesh = uploads.buildOrThrow()) {
                backdropIndices = mesh.drawState().indexCount();
                backdrop = RenderSystem.getDevice().createBuffer(() -> "Space backdrop", 32, mesh.vertexBuffer());
            }
        }

        // halos round the bright stars
        if (Quality.glow() && !BRIGHT.isEmpty()) {
            // Room for two 16-segment annuli per bright star, four vertices per segment quad.
            try (ByteBufferBuilder alloc = ByteBufferBuilder.exactlySized(BRIGHT.size() * 16 * 8 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
                BufferBuilder uploads = new BufferBuilder(alloc, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                SkyMesh corners = new SkyMesh(uploads, canvasU, canvasV);
                for (float[] sun : BRIGHT) {
                    Vec3 world = new Vec3(sun[0], sun[1], sun[2]);
                    Vec3[] bases = SkyMesh.basis(world);
                    int tint = (int) sun[4];
                    // Halo reach runs from 0.5 to 1 degree with brightness: an inner disc out to
                    // 35 percent fading from 0.30 to 0.12, then a ring fading to nothing.
                    double reach = (0.5 + sun[3] * 0.5) * Mth.DEG_TO_RAD;
                    corners.annulus(world, bases[0], bases[1], 0, reach * 0.35, SkyMesh.argb(tint, 0.30f), SkyMesh.argb(tint, 0.12f), 16);
                    corners.annulus(world, bases[0], bases[1], reach * 0.35, reach, SkyMesh.argb(tint, 0.12f), SkyMesh.argb(tint, 0f), 16);
                }
                try (MeshData mesh = uploads.buildOrThrow()) {
                    halosIndices = mesh.drawState().indexCount();
                    halos = RenderSystem.getDevice().createBuffer(() -> "Space star halos", 32, mesh.vertexBuffer());
                }
            }
        }
    }

    /** One square textured patch of sky. */
    private static void patch(BufferBuilder uploads, Vector3f direction, float degrees, TextureAtlasSprite sprite, int color) {
        // The frame is aimed at the nebula's direction; each corner is offset by half the patch's
        // degrees on both axes and then scaled out by RADIUS.
        SkyFrame frame = new SkyFrame(SkyFrame.yaw(direction), -SkyFrame.pitch(direction), 1);
        float half = degrees / 2;
        vertex(uploads, new Vector3f(frame.at(-half, half)).mul(RADIUS), sprite.getU0(), sprite.getV1(), color);
        vertex(uploads, new Vector3f(frame.at(half, half)).mul(RADIUS), sprite.getU1(), sprite.getV1(), color);
        vertex(uploads, new Vector3f(frame.at(half, -half)).mul(RADIUS), sprite.getU1(), sprite.getV0(), color);
        vertex(uploads, new Vector3f(frame.at(-half, -half)).mul(RADIUS), sprite.getU0(), sprite.getV0(), color);
    }

    /**
     * Rebuilds SLOTS and the bodies mesh from scratch; for each body it appends, in drawing order,
     * the far rings, the globe, its detail layers, the atmosphere rim and the near rings, each as
     * its own Draw range.
     */
    private static void buildBodies(ResourceKey<Level> dimension, Vec3 eye, TextureAtlasSprite canvas) {
        SLOTS.clear();
        BufferBuilder uploads = builder(BODIES);
        SkyMesh corners = new SkyMesh(uploads, (canvas.getU0() + canvas.getU1()) / 2f, (canvas.getV0() + canvas.getV1()) / 2f);
        // farthest first, so nearer bodies draw over farther ones
        List<SpaceMap.Body> order = new ArrayList<>(SpaceMap.bodies(dimension));
        order.sort(Comparator.comparingDouble(body -> -body.center().distanceToSqr(eye)));
        for (SpaceMap.Body body : order) {
            Vec3 toBody = body.center().subtract(eye);
            double distance = toBody.length();
            // Bodies whose surface the eye is inside or within 0.05 percent of, and those the moon
            // sky hides, get no slot and so no glow.
            if (distance <= body.radius() * 1.0005 || MoonSky.hides(body)) continue;
            Slot slot = new Slot(body);
            SLOTS.add(slot);
            // how far the body shifts on the sky sphere per unit of eye movement
            slot.scale = RADIUS / distance;
            slot.shifts = body.ring() == null;
            Vec3 out = toBody.scale(1 / distance);
            // Half the angle the body covers; the 0.999 cap keeps asin finite and the angle short
            // of a right angle.
            float half = (float) Math.asin(Math.min(0.999, body.radius() / distance));
            Globe globe = GLOBES.computeIfAbsent(body.id(), key -> new Globe(body));
            Strip strip = body.ring() == null ? null : STRIPS.computeIfAbsent(body.ring().chart(), Strip::new);
            // Rings are skipped while the body's half-angle is 0.0008726646 or below.
            if (strip != null && half > 0.0008726646f) { // the far half of the rings, behind the globe
                int from = corners.quads;
                rings(corners, body, eye, distance, false);
                slot.parts.add(new Draw(BODIES, false, strip.texture, from, corners.quads - from));
            }
            int from = corners.quads;
            // The disc is never drawn smaller than DOT; sphere writes directly to uploads, so the
            // quad counter is advanced by the count it returns.
            corners.quads += sphere(uploads, globe, out, Math.max(half, DOT), body.star());
            slot.parts.add(new Draw(BODIES, false, globe.texture, from, corners.quads - from));
            // surface detail fades in from 10 to 25 degrees of half-angle; stars get none
            float detail = body.star() ? 0f : Mth.clamp((half * Mth.RAD_TO_DEG - 10f) / 15f, 0f, 1f);
            // At a half-angle of 17.5 degrees detail is 0.5, giving the two layers alphas of 0.21
            // and 0.15.
            globe.detailed = detail > 0f;
            if (globe.detailed) {
                int layered = corners.quads;
                int layers = GlobeDetail.repeats(body);
                // Two passes over the same visible cells, a coarse repeat and one four times
                // finer, both textured from the body's detail texture; they rely on globe.visible
                // from the sphere call just above.
                corners.quads += detail(uploads, globe, out, half, detail * 0.42f, layers);
                corners.quads += detail(uploads, globe, out, half, detail * 0.30f, layers * 4);
                slot.parts.add(new Draw(BODIES, false, GlobeDetail.texture(body), layered, corners.quads - layered));
            }
            // Rims are drawn only for hazy non-stars whose half-angle exceeds 0.0052359877.
            if (body.haze() != 0 && !body.star() && half > 0.0052359877f) {
                int from2 = corners.quads;
                rim(corners, body, out, half);
                slot.parts.add(new Draw(BODIES, true, null, from2, corners.quads - from2));
            }
            if (strip != null && half > 0.0008726646f) { // the near half of the rings, over the globe
                int from2 = corners.quads;
                rings(corners, body, eye, distance, true);
                slot.parts.add(new Draw(BODIES, false, strip.texture, from2, corners.quads - from2));
            }
        }
        // upload returns null when nothing was written, and draw treats a null mesh as absent.
        MESHES[BODIES] = upload(uploads, "Space bodies");
    }

    /** The globe's cells that face the eye, sorted back to front. Returns the quad count. */
    private static int sphere(BufferBuilder uploads, Globe globe, Vec3 out, float half, boolean star) {
        double sine = Math.sin(half);
        // The globe is drawn as a sphere of radius RADIUS * sin(half) centred RADIUS along out,
        // which subtends the same half-angle as the real body.
        double radius = RADIUS * sine;
        double cx = out.x * RADIUS;
        double cy = out.y * RADIUS;
        double cz = out.z * RADIUS;
        // Grid width grows with apparent size, three cells per degree of half-angle scaled by
        // quality and kept within 16..96: a half-angle of 5.73 degrees at quality 1 gives 17
        // around and 8 across.
        int around = Mth.clamp(Math.round(half * Mth.RAD_TO_DEG * 3f * Quality.distance()), 16, 96);
        int across = Math.max(8, around / 2);
        globe.grid(around, across);
        // One cell's angular height, used as a margin so that cells straddling the limb are kept.
        double perpendicular = Math.PI / across;
        double[] centers = globe.centers;
        long[] visible = new long[around * across];
        int onCap = 0;
        for (int i = 0; i < around * across; i++) {
            // A cell faces the eye when its centre direction dotted with out falls below
            // -sin(half), the horizon seen from this distance.
            double dot = centers[i * 3] * out.x + centers[i * 3 + 1] * out.y + centers[i * 3 + 2] * out.z;
            // depth key in the high bits, cell index in the low 20
            if (dot < -sine + perpendicular) visible[onCap++] = ((long) ((2 - dot) * 1e6) << 20) | i;
        }
        // Ascending keys put the limb cells, with a dot near -sin(half) and smaller keys, first,
        // and the centre cell, with a dot near -1 and a key near 3e6, last: back to front.
        Arrays.sort(visible, 0, onCap);
        globe.visible = visible;
        globe.visibleCount = onCap;
        globe.visibleAround = around;
        double[] corners = globe.corners;
        for (int i = 0; i < onCap; i++) {
            // The low 20 bits recover the cell index; at most 96 * 48 cells exist, far below that
            // limit.
            int sample = (int) (visible[i] & 0xFFFFF);
            int px = sample % around;
            int py = sample / around;
            float u0 = (float) px / around;
            float u1 = (float) (px + 1) / around;
            float v0 = (float) py / across;
            float v1 = (float) (py + 1) / across;
            // Corners go top-left, bottom-left, bottom-right, top-right of cell (px, py) in the
            // shared grid, with chart UVs spanning the texture once round the globe.
            corner(uploads, cx, cy, cz, radius, corners, py * (around + 1) + px, u0, v0, out, star);
            corner(uploads, cx, cy, cz, radius, corners, (py + 1) * (around + 1) + px, u0, v1, out, star);
            corner(uploads, cx, cy, cz, radius, corners, (py + 1) * (around + 1) + px + 1, u1, v1, out, star);
            corner(uploads, cx, cy, cz, radius, corners, py * (around + 1) + px + 1, u1, v0, out, star);
        }
        return onCap;
    }

    /** A repeated detail texture over the globe's visible cells, faded toward the night side. Returns the quad count. */
    private static int detail(BufferBuilder uploads, Globe globe, Vec3 out, float half, float gate, int layers) {
        double radius = RADIUS * Math.sin(half);
        double cx = out.x * RADIUS;
        double cy = out.y * RADIUS;
        double cz = out.z * RADIUS;
        int around = globe.visibleAround;
        int across = Math.max(8, around / 2);
        // the detail turns with the baked surface
        float shift = globe.baked < 0 ? 0f : (float) globe.baked / globe.width;
        Vec3 lit = SpaceMap.sunward(globe.body.center());
        double[] corners = globe.corners;
        for (int i = 0; i < globe.visibleCount; i++) {
            int sample = (int) (globe.visible[i] & 0xFFFFF);
            int px = sample % around;
            int py = sample / around;
            // U wraps round the globe layers times, plus the turn; v repeats half as often because
            // the grid has half as many rows. For example, baked 64 on a 256-wide chart adds 0.25
            // before scaling.
            float u0 = ((float) px / around + shift) * layers;
            float u1 = ((float) (px + 1) / around + shift) * layers;
            float v0 = (float) py / across * layers * 0.5f;
            float v1 = (float) (py + 1) / across * layers * 0.5f;
            detailCorner(uploads, cx, cy, cz, radius, corners, py * (around + 1) + px, u0, v0, lit, gate);
            detailCorner(uploads, cx, cy, cz, radius, corners, (py + 1) * (around + 1) + px, u0, v1, lit, gate);
            detailCorner(uploads, cx, cy, cz, radius, corners, (py + 1) * (around + 1) + px + 1, u1, v1, lit, gate);
            detailCorner(uploads, cx, cy, cz, radius, corners, py * (around + 1) + px + 1, u1, v0, lit, gate);
        }
        return globe.visibleCount;
    }

    private static void detailCorner(BufferBuilder uploads, double cx, double cy, double cz, double radius, double[] corners, int i, float u, float v, Vec3 lit, float alpha) {
        // Fades from 0 where the corner's dot with the sun is -0.12 to full at 0.28, so detail
        // dies a little past the terminator; this fade times the layer gate becomes the alpha over
        // white.
        float shade = Mth.clamp((float) (corners[i * 3] * lit.x + corners[i * 3 + 1] * lit.y + corners[i * 3 + 2] * lit.z + 0.12) * 2.5f, 0f, 1f);
        uploads.addVertex((float) (cx + corners[i * 3] * radius), (float) (cy + corners[i * 3 + 1] * radius), (float) (cz + corners[i * 3 + 2] * radius)).setUv(u, v).setColor((Math.round(shade * alpha * 255f) << 24) | 0xFFFFFF);
    }

    private static void corner(BufferBuilder uploads, double cx, double cy, double cz, double radius, double[] corners, int i, float u, float v, Vec3 out, boolean star) {
        // -1 is opaque white, so non-star globes show their baked texture unchanged.
        int rgba = -1;
        if (star) { // a star's disc darkens and reddens toward the limb
            // limb is the square root of how squarely the corner faces the eye, 1 at the disc
            // centre and 0 at the edge, where shade 0.58 gives channels of about 148, 121 and 92.
            float limb = (float) Math.sqrt(Mth.clamp(-(corners[i * 3] * out.x + corners[i * 3 + 1] * out.y + corners[i * 3 + 2] * out.z), 0, 1));
            float shade = 0.58f + 0.42f * limb;
            rgba = 0xFF000000
                    | (Math.round(shade * 255f) << 16)
                    | (Math.round(shade * 255f * (0.82f + 0.18f * limb)) << 8)
                    | Math.round(shade * 255f * (0.62f + 0.38f * limb));
        }
        uploads.addVertex((float) (cx + corners[i * 3] * radius), (float) (cy + corners[i * 3 + 1] * radius), (float) (cz + corners[i * 3 + 2] * radius)).setUv(u, v).setColor(rgba);
    }

    /** The unit surface direction at chart coordinates (u, v), tilted by the body's axial tilt. */
    private static Vec3 surface(SpaceMap.Body body, double u, double v) {
        // u 0.5 and v 0.5 map to (0, 0, 1); u spans a full turn of longitude, v runs from the
        // north pole at 0 to the south at 1, and the point is then rotated about z by the tilt.
        double longitude = ((u - 0.5) * Math.PI) * 2;
        double latitude = (0.5 - v) * Math.PI;
        double x = Math.cos(latitude) * Math.sin(longitude);
        double y = Math.sin(latitude);
        double z = Math.cos(latitude) * Math.cos(longitude);
        double angle = Math.toRadians(body.tilt());
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(x * cos - y * sin, x * sin + y * cos, z);
    }

    /** The atmosphere's glow round the limb, brighter on the sunward side. */
    private static void rim(SkyMesh u, SpaceMap.Body body, Vec3 out, float half) {
        // reach is changed for the rim's vertices and restored to RADIUS at the end, because the
        // same SkyMesh goes on to write the body's later parts.
        u.reach = RADIUS * (float) Math.cos(half);
        Vec3 toward = SpaceMap.sunward(body.center());
        Vec3[] bases = SkyMesh.basis(out);
        int bands = Quality.layers(3);
        int grain_ = 96;
        // per band: inner and outer radius in half-angles, inner and outer alpha
        float[][] bands_ = {{0.995f, 1.030f, 0.60f, 0.22f}, {1.030f, 1.170f, 0.22f, 0.00f}, {0.920f, 0.995f, 0.00f, 0.30f}};
        // The band count comes from quality; the third band sits just inside the limb.
        for (int i = 0; i < bands; i++) {
            float[] band = bands_[i];
            double rI = half * band[0], rO = half * band[1];
            for (int s = 0; s < grain_; s++) {
                double a0 = 2 * Math.PI * s / grain_, a1 = 2 * Math.PI * (s + 1) / grain_;
                // Lighting follows the segment's midpoint direction against the sun, 0.30 at right
                // angles and up to 1 facing it; segments whose dot is at or below about -0.33 are
                // dropped.
                float lit = Mth.clamp((float) bases[0].scale(Math.cos((a0 + a1) / 2)).add(bases[1].scale(Math.sin((a0 + a1) / 2))).dot(toward) * 0.85f + 0.30f, 0, 1);
                if (lit <= 0.02f) continue;
                int colorI = SkyMesh.argb(body.haze(), band[2] * lit), colorO = SkyMesh.argb(body.haze(), band[3] * lit);
                Vec3 p0 = SkyMesh.aside(out, bases[0], bases[1], rI, a0), p1 = SkyMesh.aside(out, bases[0], bases[1], rO, a0), p2 = SkyMesh.aside(out, bases[0], bases[1], rO, a1), p3 = SkyMesh.aside(out, bases[0], bases[1], rI, a1);
                u.vertex(p0.x, p0.y, p0.z, colorI); u.vertex(p1.x, p1.y, p1.z, colorO); u.vertex(p2.x, p2.y, p2.z, colorO); u.vertex(p3.x, p3.y, p3.z, colorI);
                u.quads++;
            }
        }
        u.reach = RADIUS;
    }

    /** The ring segments nearer ({@code far} true) or farther than the body's centre. */
    private static void rings(SkyMesh u, SpaceMap.Body body, Vec3 eye, double distance, boolean far) {
        SpaceMap.Ring ring = body.ring();
        Vec3 axis = body.axis();
        // The ring plane is spanned by side and along, both perpendicular to the axis; an axis
        // along z has no cross product with z, so x is used instead.
        Vec3 side = axis.cross(new Vec3(0, 0, 1));
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 along = axis.cross(side).normalize();
        Vec3 center = body.center();
        Vec3 toward = SpaceMap.sunward(center);
        // Shadowed when the eye and the sun lie on opposite sides of the ring plane, so the eye
        // sees the unlit face.
        boolean shadowed = Math.signum(eye.subtract(center).dot(axis)) != Math.signum(toward.dot(axis));
        // the unlit face of the rings is dimmer
        float shade = shadowed ? 0.66f : 1f;
        // High quality gets more spans; each span is split into 4 radial bands.
        int spans = Quality.high() ? 160 : Quality.low() ? 72 : 112;
        int bands = 4;
        double rI = body.radius() * ring.inner(), rO = body.radius() * ring.outer();
        for (int i = 0; i < spans; i++) {
            double a0 = 2 * Math.PI * i / spans, a1 = 2 * Math.PI * (i + 1) / spans;
            Vec3 mid = center.add(side.scale(Math.cos((a0 + a1) / 2) * (rI + rO) / 2)).add(along.scale(Math.sin((a0 + a1) / 2) * (rI + rO) / 2));
            // With far true, a span is kept when its midpoint is nearer the eye than the body's
            // centre, otherwise when it is at or beyond it; the two calls split the ring around
            // the globe.
            if (mid.distanceTo(eye) < distance != far) continue;
            for (int band = 0; band < bands; band++) {
                double rAt0 = rI + (rO - rI) * band / bands, rAt1 = rI + (rO - rI) * (band + 1) / bands;
                // Band fractions become the ring chart's u coordinate, so the chart maps across
                // the ring's width while v stays at its middle.
                float f0 = (float) band / bands, f1 = (float) (band + 1) / bands;
                ringVertex(u, center, side, along, a0, rAt0, f0, eye, toward, body.radius(), shade, ring.opacity());
                ringVertex(u, center, side, along, a0, rAt1, f1, eye, toward, body.radius(), shade, ring.opacity());
                ringVertex(u, center, side, along, a1, rAt1, f1, eye, toward, body.radius(), shade, ring.opacity());
                ringVertex(u, center, side, along, a1, rAt0, f0, eye, toward, body.radius(), shade, ring.opacity());
                u.quads++;
            }
        }
    }

    private static void ringVertex(SkyMesh u, Vec3 center, Vec3 side, Vec3 along, double angle, double radius, float across, Vec3 eye, Vec3 toward, double bodyRadius, float shade, float opacity) {
        Vec3 point = center.add(side.scale(Math.cos(angle) * radius)).add(along.scale(Math.sin(angle) * radius));
        Vec3 toPoint = point.subtract(center);
        double along2 = toPoint.dot(toward);
        // Distance of the point from the line through the centre along the sun direction; on the
        // far side and within the body's radius, the point lies in a cylindrical shadow.
        double across2 = toPoint.subtract(toward.scale(along2)).length();
        // the part of the rings in the body's shadow
        boolean shadow = along2 < 0 && across2 < bodyRadius;
        float v = shadow ? 0.16f : shade;
        // Alpha comes from the ring's opacity and grey from the shade: opacity 0.8 and shade 0.66
        // give alpha 204 and channels of 168.
        int rgba = Math.round(opacity * 255) << 24 | (Math.round(v * 255) << 16) | (Math.round(v * 255) << 8) | Math.round(v * 255);
        // The vertex is passed as the unit direction from the eye, so the rings are placed by look
        // direction rather than by world position.
        Vec3 look = point.subtract(eye).normalize();
        u.vertex(look.x, look.y, look.z, across, 0.5f, rgba);
    }

    /**
     * Fills the BAND mesh with three consecutive ranges: the belts from quad 0, then the swarm
     * haze, then the swarm. The haze and swarm draws are null when they wrote nothing.
     */
    private static void buildBand(Vec3 eye, double seconds, TextureAtlasSprite canvas) {
        BufferBuilder uploads = builder(BAND);
        SkyMesh quads = new SkyMesh(uploads, (canvas.getU0() + canvas.getU1()) / 2f, (canvas.getV0() + canvas.getV1()) / 2f);
        // paint reports the nearest belt distance, which the swarm's may lower; prepare sizes the
        // band's rebuild radius from the result.
        bandNearest = BeltBand.paint(quads, eye, seconds);
        band = new Draw(BAND, true, null, 0, quads.quads);
        int beforeSwarm = quads.quads;
        FieldSwarm.haze(quads, eye);
        swarmHaze = quads.quads > beforeSwarm ? new Draw(BAND, true, null, beforeSwarm, quads.quads - beforeSwarm) : null;
        int beforeComets = quads.quads;
        bandNearest = Math.min(bandNearest, FieldSwarm.paint(quads, eye));
        swarm = quads.quads > beforeComets ? new Draw(BAND, false, null, beforeComets, quads.quads - beforeComets) : null;
        MESHES[BAND] = upload(uploads, "Space belts");
    }

    /** Builds the live mesh, or with {@code settled} the glow mesh that faces the camera. */
    private static void buildLive(Vec3 eye, double seconds, TextureAtlasSprite canvas, boolean settled) {
        int slot = settled ? SHINE : LIVE;
        BufferBuilder uploads = builder(slot);
        SkyMesh quads = new SkyMesh(uploads, (canvas.getU0() + canvas.getU1()) / 2f, (canvas.getV0() + canvas.getV1()) / 2f);
        Camera head = Minecraft.getInstance().gameRenderer.mainCamera();
        // Camera up and left in space coordinates, so glints and crosses face the viewer as of
        // this build.
        Vector3f up = SpaceEye.toSpace(new Vector3f(head.upVector()));
        Vector3f left = SpaceEye.toSpace(new Vector3f(head.leftVector()));
        Vec3 faceUp = new Vec3(up.x(), up.y(), up.z());
        Vec3 faceLeft = new Vec3(left.x(), left.y(), left.z());
        // Cleared before rebuilding, so turning glow quality off leaves no glints behind.
        if (settled) starGlints = null;
        // cross glints on the bright stars
        if (settled && Quality.glow()) {
            int from2 = quads.quads;
            for (float[] bright : BRIGHT) {
                Vec3 at = new Vec3(bright[0], bright[1], bright[2]);
                // Glint arms reach 0.7 to 2 degrees with brightness.
                double reach = (0.7 + bright[3] * 1.3) * Mth.DEG_TO_RAD;
                quads.cross(at, faceUp, faceLeft, reach, 0.0006108652334660292, SkyMesh.argb((int) bright[4], 0.42f), SkyMesh.argb((int) bright[4], 0f));
            }
            starGlints = new Draw(SHINE, true, null, from2, quads.quads - from2);
        }
        int fauna = quads.quads;
        // faunaSparks is cleared before painting, so an empty paint leaves it null.
        if (!settled) { faunaSparks = null; FaunaSwarm.paint(quads, eye, faceUp, faceLeft); }
        if (quads.quads > fauna) faunaSparks = new Draw(LIVE, true, null, fauna, quads.quads - fauna);
        // Io's plumes go into the glow mesh while the sky moves and the glow is held, else into the live mesh
        int volcanic = quads.quads;
        boolean moving = slowGlow && Quality.skyMotion() && SpaceMap.isSpace(Minecraft.getInstance().level);
        // settled == moving picks the mesh: the live one when the sky is not moving, the glow one
        // when it is; plumesAt marks the glow case for draw and close.
        if (settled == moving) {
            plumes = null;
            plumesAt = moving ? eye : null;
            IoSky.paint(quads, eye, seconds);
        } else if (!settled && plumesAt == null && plumes != null) {
            plumes = null;
            glowDirty = true; // the plumes move to the glow mesh
        }
        if (quads.quads > volcanic) plumes = new Draw(slot, true, null, volcanic, quads.quads - volcanic);
        // the bodies' glows: corona, shadow, eclipse ring, beacon or glint
        for (Slot entry : settled ? SLOTS : List.<Slot>of()) {
            entry.under = null;
            entry.over = null;
            SpaceMap.Body body = entry.body;
            Vec3 toBody = body.center().subtract(eye);
            double distance = toBody.length();
            // An eye inside the body gives it no glow.
            if (distance <= body.radius()) continue;
            Vec3 out = toBody.scale(1 / distance);
            float half = (float) Math.asin(Math.min(0.999, body.radius() / distance));
            Vec3[] bases = SkyMesh.basis(out);
            if (body.star()) {
                int over = quads.quads;
                SunCorona.under(quads, out, bases, half, seconds);
                entry.under = new Draw(slot, true, null, over, quads.quads - over);
                int from = quads.quads;
                SunCorona.over(quads, out, bases, half, seconds, faceUp, faceLeft);
                // halo rings round the sun while the breath lasts
                float shine = SmallWorldFx.breath();
                if (shine > 0.02f && Quality.glow()) {
                    // The halo rings sit at fixed angular radii round the sun, whatever its
                    // half-angle.
                    double surface = 0.3839724324643612;
                    quads.annulus(out, bases[0], bases[1], surface * 0.94, surface, SkyMesh.argb(0xFF6040, 0f), SkyMesh.argb(0xFFB070, 0.42f * shine), 72);
                    quads.annulus(out, bases[0], bases[1], surface, surface * 1.05, SkyMesh.argb(0xFFF0C0, 0.42f * shine), SkyMesh.argb(0x9CE0FF, 0.30f * shine), 72);
                    quads.annulus(out, bases[0], bases[1], surface * 1.05, surface * 1.16, SkyMesh.argb(0x9CE0FF, 0.30f * shine), SkyMesh.argb(0x7080FF, 0f), 72);
                    if (Quality.layers(3) > 2) {
                        double ring = 0.8028514496982098;
                        quads.annulus(out, bases[0], bases[1], ring * 0.97, ring, SkyMesh.argb(0xFFC090, 0f), SkyMesh.argb(0xE0F0FF, 0.12f * shine), 72);
                        quads.annulus(out, bases[0], bases[1], ring, ring * 1.05, SkyMesh.argb(0xE0F0FF, 0.12f * shine), SkyMesh.argb(0x90B0FF, 0f), 72);
                        // bright spots left and right on the inner ring
                        for (int side = -1; side <= 1; side += 2) {
                            // The spots sit to the left and right in the view, on the inner halo
                            // ring.
                            Vec3 at = SkyMesh.aside(out, faceLeft, faceUp, surface, side > 0 ? 0 : Math.PI);
                            Vec3[] floor = SkyMesh.basis(at);
                            quads.annulus(at, floor[0], floor[1], 0, 0.027925267815589905, SkyMesh.argb(0xFFF4D8, 0.7f * shine), SkyMesh.argb(0xFFB070, 0f), 16);
                        }
                    }
                }
                entry.over = new Draw(slot, true, null, from, quads.quads - from);
            } else if (MoonSky.parent(body) && MoonShadow.falls(eye, out, half)) {
                int from = quads.quads;
                MoonShadow.paint(quads, eye, half);
                // The shadow is the one body glow drawn with the translucent pipeline rather than
                // the additive one.
                entry.over = new Draw(slot, false, null, from, quads.quads - from);
            } else if (MoonSky.parent(body) && MoonSky.eclipse() > 0.01f) {
                int from = quads.quads;
                eclipse(quads, body, out, bases, half, MoonSky.eclipse(), seconds);
                // the diamond ring on the sunward limb
                float diamond = MoonSky.diamond();
                Vec3 toward = SpaceMap.sunward(eye);
                // The sun direction with its component along the view removed points to the limb
                // point nearest the sun; when the sun lies dead behind the body, it has no length
                // and the diamond is skipped.
                Vec3 ring = toward.subtract(out.scale(toward.dot(out)));
                if (diamond > 0.02f && ring.lengthSqr() > 1e-8) {
                    ring = ring.normalize();
                    // Turning out by the half-angle toward the sun lands on the limb point nearest
                    // the sun.
                    Vec3 center = out.scale(Math.cos(half)).add(ring.scale(Math.sin(half))).normalize();
                    Vec3[] angles = SkyMesh.basis(center);
                    double bite = half * 0.03;
                    quads.annulus(center, angles[0], angles[1], 0, bite, SkyMesh.argb(0xFFFFFF, diamond), SkyMesh.argb(0xFFF0C0, 0.6f * diamond), 16);
                    quads.annulus(center, angles[0], angles[1], bite, half * 0.16, SkyMesh.argb(0xFFE8B0, 0.6f * diamond), SkyMesh.argb(0xFFB060, 0f), 24);
                    quads.cross(center, faceUp, faceLeft, half * 1.5 * diamond, 0.001745329238474369, SkyMesh.argb(0xFFFFFF, 0.95f * diamond), SkyMesh.argb(0xFFD890, 0f));
                }
                entry.over = new Draw(slot, true, null, from, quads.quads - from);
            } else if (half >= GLINT && body.id().equals("pluto") && EdgeBeacon.awake()) {
                // the beacon's light on Pluto's surface, with a ray out from it
                int from = quads.quads;
                // A fixed chart point on Pluto, turned into a surface direction with the body's
                // tilt; its world position relative to the eye decides whether the light shows.
                Vec3 outward = surface(body, 0.9861111111111112, 0.4166666666666667);
                Vec3 rim = body.center().add(outward.scale(body.radius())).subtract(eye);
                if (outward.dot(rim) < 0) { // only on the side facing the eye
                    Vec3 c = rim.normalize();
                    Vec3[] d16 = SkyMesh.basis(c);
                    double a = Math.max(0.005235987715423107, half * 0.045);
                    float lift = 0.80f + 0.20f * (float) Math.sin(seconds * 1.7);
                    quads.annulus(c, d16[0], d16[1], 0, a * 0.40, SkyMesh.argb(0xFFFFFF, 0.95f), SkyMesh.argb(0xE6F8FF, 0.70f * lift), 12);
                    quads.annulus(c, d16[0], d16[1], a * 0.40, a * 1.60, SkyMesh.argb(0x9FE0FF, 0.50f * lift), SkyMesh.argb(0x9FE0FF, 0f), 16);
                    quads.cross(c, faceUp, faceLeft, a * 5, a * 0.10, SkyMesh.argb(0xE6F8FF, 0.80f * lift), SkyMesh.argb(0x9FE0FF, 0f));
                    // The ray runs from the light toward a point one radius above it, with its
                    // bearing measured in the light's own basis.
                    Vec3 port = body.center().add(outward.scale(body.radius() * 2)).subtract(eye).normalize();
                    double bearing = Math.atan2(port.dot(d16[1]), port.dot(d16[0]));
                    double sep = Math.acos(Mth.clamp(c.dot(port), -1, 1));
                    quads.ray(c, d16[0], d16[1], bearing, 0, sep, a * 0.22, a * 0.02, SkyMesh.argb(0xE6F8FF, 0.75f * lift), SkyMesh.argb(0x9FE0FF, 0f));
                }
                entry.over = new Draw(slot, true, null, from, quads.quads - from);
            } else if (half < GLINT && Quality.glow()) { // a small body gets a glint
                int from = quads.quads;
                // A glint brightness of 0.32 gives a reach of about 0.43 degrees and no cross,
                // which needs a brightness above 0.45.
                float brightness = glint(body, distance);
                double reach = (0.25 + 0.55 * brightness) * Mth.DEG_TO_RAD;
                int tint = body.glint();
                quads.annulus(out, bases[0], bases[1], 0, reach * 0.30, SkyMesh.argb(tint, 0.55f * brightness), SkyMesh.argb(tint, 0.20f * brightness), 12);
                quads.annulus(out, bases[0], bases[1], reach * 0.30, reach, SkyMesh.argb(tint, 0.20f * brightness), SkyMesh.argb(tint, 0f), 12);
                if (brightness > 0.45f) {
                    quads.cross(out, faceUp, faceLeft, reach * 2.6, 0.0005235987715423107, SkyMesh.argb(tint, 0.45f * brightness), SkyMesh.argb(tint, 0f));
                }
                entry.under = new Draw(slot, true, null, from, quads.quads - from);
            }
        }
        // Ice moons and Pluto's haze go only into the live mesh; a null draw means the paint wrote
        // nothing.
        int iced = quads.quads;
        if (!settled) {
            IceMoonSky.paint(quads, eye, seconds);
            iceMoons = quads.quads > iced ? new Draw(LIVE, true, null, iced, quads.quads - iced) : null;
        }
        iced = quads.quads;
        if (!settled) { PlutoSky.paint(quads, eye, seconds); plutoHaze = quads.quads > iced ? new Draw(LIVE, true, null, iced, quads.quads - iced) : null; }
        MESHES[slot] = upload(uploads, settled ? "Space glow" : "Space live");
    }

    /** The bright ring round an eclipsing body; planets add a wider glow and two spots near the poles. */
    private static void eclipse(SkyMesh quads, SpaceMap.Body body, Vec3 out, Vec3[] bases, float half, float veil, double seconds) {
        // Bodies that are neither planets nor hazy get nothing; hazy moons use their haze colour,
        // while planets use fixed warm tones.
        boolean planet = body.kind() == SpaceMap.Kind.PLANET;
        if (!planet && body.haze() == 0) return;
        int blood = body.haze() & 0x00FFFFFF;
        // A slow pulse between 0.7 and 1.0.
        float glow = 0.85f + 0.15f * (float) Math.sin(seconds * 0.7);
        quads.annulus(out, bases[0], bases[1], half * 0.985, half * 1.012, SkyMesh.argb(planet ? 0xFFE2B0 : 0xEAF4FF, 0.95f * veil), SkyMesh.argb(planet ? 0xFFB060 : blood, 0.70f * veil), 96);
        // The wider layers come only with higher layer counts from quality, and the pole spots
        // only on planets at the top count.
        if (Quality.layers(3) > 1) {
            quads.annulus(out, bases[0], bases[1], half * 1.012, half * 1.09, SkyMesh.argb(planet ? 0xFF8A3A : blood, 0.5f * veil * glow), SkyMesh.argb(planet ? 0xFF5A20 : blood, 0f), 96);
        }
        if (Quality.layers(3) > 2) {
            quads.annulus(out, bases[0], bases[1], half * 1.012, half * 1.32, SkyMesh.argb(planet ? 0xFF7030 : blood, 0.16f * veil * glow), SkyMesh.argb(planet ? 0xFF4010 : blood, 0f), 64);
            if (!planet) return;
            Vec3 axis = body.axis().normalize();
            // The axis with its line-of-sight part removed points toward a visible pole; if the
            // axis points at the eye, nothing remains and no spots are drawn.
            Vec3 across = axis.subtract(out.scale(axis.dot(out)));
            if (across.lengthSqr() > 1e-6) {
                Vec3 pole = across.normalize();
                for (int side = -1; side <= 1; side += 2) {
                    // Each spot sits 0.8 of the half-angle from the centre, toward one pole.
                    Vec3 at = out.scale(Math.cos(half * 0.8)).add(pole.scale(side * Math.sin(half * 0.8))).normalize();
                    Vec3[] around = SkyMesh.basis(at);
                    float flicker = 0.7f + 0.3f * (float) Math.sin(seconds * 1.3 + side);
                    quads.annulus(at, around[0], around[1], half * 0.07, half * 0.1, SkyMesh.argb(0x9A7CFF, 0f), SkyMesh.argb(0x8CF0FF, 0.6f * veil * flicker), 32);
                    quads.annulus(at, around[0], around[1], half * 0.1, half * 0.15, SkyMesh.argb(0x8CF0FF, 0.6f * veil * flicker), SkyMesh.argb(0x9A7CFF, 0f), 32);
                }
            }
        }
    }

    private static float glint(SpaceMap.Body body, double distance) {
        // apparent is radius over distance times 400: radius 10 at distance 40000 gives 0.1, whose
        // square root, 0.32, is the brightness for a planet, while other kinds get 0.19; the
        // result is kept within 0.18..1.
        double apparent = body.radius() / Math.max(1, distance) * 400;
        float weight = body.kind() == SpaceMap.Kind.PLANET ? 1f : 0.6f;
        return Mth.clamp((float) Math.sqrt(apparent) * weight, 0.18f, 1f);
    }

    private static BufferBuilder builder(int slot) {
        // Each mesh keeps one byte builder for its whole life; the band's starts at 1 MiB and the
        // others at half that.
        if (BYTES[slot] == null) BYTES[slot] = new ByteBufferBuilder(slot == BAND ? 1 << 20 : 1 << 19);
        return new BufferBuilder(BYTES[slot], PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static @Nullable GpuBuffer upload(BufferBuilder uploads, String label) {
        // build returns null when no vertex was added, which gives a null mesh.
        try (MeshData mesh = uploads.build()) {
            if (mesh == null) return null;
            return RenderSystem.getDevice().createBuffer(() -> label, 32, mesh.vertexBuffer());
        }
    }

    private static void vertex(BufferBuilder uploads, Vector3f at, float u, float v, int color) {
        uploads.addVertex(at.x, at.y, at.z).setUv(u, v).setColor(color);
    }

    /**
     * Buckets a light dot into levels 0..4: below 0.02 is night, and 0.5, for example, falls in
     * level 2.
     */
    private static int level(float lighting) {
        if (lighting < 0.02f) return 0;
        if (lighting < 0.3f) return 1;
        if (lighting < 0.62f) return 2;
        if (lighting < 0.9f) return 3;
        return 4;
    }

    /**
     * 0xFF808080 at factor 0.5 gives red 58, green 64 and blue 70; factors of 1 or more scale each
     * channel equally, capped at 255.
     */
    private static int scale(int color, float factor) {
        // when dimming, red drops a little faster and blue a little slower
        return 0xFF000000
                | (Math.min(255, Math.round(((color >> 16) & 0xFF) * (factor < 1 ? factor * 0.9f : factor))) << 16)
                | (Math.min(255, Math.round(((color >> 8) & 0xFF) * factor)) << 8)
                | Math.min(255, Math.round((color & 0xFF) * (factor < 1 ? Math.min(1f, factor * 1.1f) : factor)));
    }

    /** Opaque mix of two colours. */
    private static int blend(int a, int b, float across) {
        // across 0 gives a and 1 gives b; 0xFF000000 and 0xFFFFE89A at 0.5 give channels of 128,
        // 116 and 77.
        return 0xFF000000
                | (Math.round(Mth.lerp(across, (a >> 16) & 0xFF, (b >> 16) & 0xFF)) << 16)
                | (Math.round(Mth.lerp(across, (a >> 8) & 0xFF, (b >> 8) & 0xFF)) << 8)
                | Math.round(Mth.lerp(across, a & 0xFF, b & 0xFF));
    }

    /** Reads a chart's pixels, writing its size into {@code size}; a flat grey 16x16 if it is missing. */
    private static int[] chart(String id, int[] size) {
        // Only an IOException takes the fallback, which still fills size so callers index the
        // array correctly.
        Identifier texture = ModCommon.id("textures/space/" + id + ".png");
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(texture);
             NativeImage image = NativeImage.read(stream)) {
            size[0] = image.getWidth();
            size[1] = image.getHeight();
            int[] pixels = new int[size[0] * size[1]];
            for (int py = 0; py < size[1]; py++)
                for (int px = 0; px < size[0]; px++) pixels[py * size[0] + px] = image.getPixel(px, py);
            return pixels;
        } catch (IOException failure) {
            ModCommon.LOGGER.warn("No space chart {}", texture);
            size[0] = size[1] = 16;
            int[] flat = new int[256];
            Arrays.fill(flat, 0xFF808890);
            return flat;
        }
    }

    /**
     * Besides freeing the buffer, clears the draws that point into it: BODIES empties SLOTS, BAND
     * drops the belts and swarm, SHINE drops the glints, the body glows and any plumes held in the
     * glow mesh, and LIVE drops the fauna sparks.
     */
    private static void close(int slot) {
        if (MESHES[slot] != null) {
            MESHES[slot].close();
            MESHES[slot] = null;
        }
        if (slot == BODIES) SLOTS.clear();
        else if (slot == BAND) {
            band = null;
            bandEye = null;
            swarm = null;
            swarmHaze = null;
        } else if (slot == SHINE) {
            starGlints = null;
            // Plumes are dropped here only when they sit in the glow mesh.
            if (plumesAt != null) { plumes = null; plumesAt = null; }
            for (Slot entry : SLOTS) { entry.under = null; entry.over = null; }
        } else faunaSparks = null;
    }

    /**
     * Drops all four meshes and forces both the glow and the bodies to rebuild on the next
     * prepare; the backdrop and the cached textures survive.
     */
    private static void closeFrame() {
        close(BODIES);
        close(BAND);
        close(LIVE);
        close(SHINE);
        glowDirty = true;
        builtEye = null;
    }

    private static void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
        if (halos != null) {
            halos.close();
            halos = null;
        }
        backdropIndices = 0;
        halosIndices = 0;
    }

    /**
     * Full teardown, including the cached globe, ring and detail textures; builtFor is cleared
     * along with the backdrop, so the next prepare rebuilds it.
     */
    public static void close() {
        closeFrame();
        closeBackdrop();
        GLOBES.values().forEach(Globe::close);
        GLOBES.clear();
        STRIPS.values().forEach(Strip::close);
        STRIPS.clear();
        GlobeDetail.close();
        builtFor = null;
    }
}
