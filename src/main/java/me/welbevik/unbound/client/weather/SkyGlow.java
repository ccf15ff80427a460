/*
 * Builds and draws an additive light mesh for the sky shows of the weather effects acting in the
 * level: horizon glow, auroral curtains, sodium tail, earth halo, green ring, veils, jets,
 * lightning flashes and star falls. `prepare` runs once per frame before drawing. It gathers the
 * strength and colour of each acting show, decides whether the cached mesh can be reused, and
 * otherwise appends every visible wash through a shared static `builder` into one quad buffer
 * uploaded as `mesh`. `draw` renders that mesh with the vanilla sky pipeline, while `drawOver`
 * renders it into a shader pack's frame with a depth test and a projection scaled outward. `bolt`
 * queues lightning flashes that later builds consume. The vertex helpers are only valid during a
 * build, since `builder` is set for that span alone, and several washes depend on the
 * `origin`/`turn` heading frame that the preceding code set.
 */
package me.welbevik.unbound.client.weather;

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
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.client.sky.Skies;
import me.welbevik.unbound.client.sky.Sky;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.util.Since;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Additive washes of light on the sky dome painted by weather sky shows: the horizon glow with
 * its streamers and glints, auroral curtains, the sodium tail, the earth halo, the green ring,
 * veils, jets, lightning flashes and star falls.
 *
 * <p>All washes share one mesh, rebuilt on the quality cadence rather than every frame unless
 * lightning or a star fall is active.
 */
public final class SkyGlow {
    /** Additive wash drawn with the vanilla sky. */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/weather_sky_glow"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** The same wash drawn over a shader pack frame, only where nothing nearer has written depth. */
    private static final RenderPipeline BEHIND = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/weather_sky_glow_behind"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** Share of the render distance the dome is pushed out to over a shader pack, and how far the land is probed. */
    private static final float BEHIND_REACH = 0.9F;

    /** Radius of the dome the mesh is built on. */
    private static final float RADIUS = 100.0F;

    /**
     * Multiplier that converts degrees to radians; headings and elevations are kept in degrees
     * until they are placed on the dome.
     */
    private static final float DEG = (float) (Math.PI / 180.0);
    /** Half arc, in degrees, on each side of the heading the horizon washes cover. */
    private static final float SPAN = 70.0F;
    /**
     * Column width in degrees for the haze grid.
     */
    private static final float STEP = 5.0F;
    /**
     * 2 × 70 / 5 = 28 columns, so the grid has 29 vertex edges spaced 5 degrees apart from -70 to
     * +70.
     */
    private static final int COLUMNS = Math.round(2.0F * SPAN / STEP);

    /** Horizontal panels of the grain sprite cycled across columns. */
    private static final int TILE_COLUMNS = 4;

    /** Degrees of elevation one sprite height covers in the haze grid. */
    private static final float TILE_HEIGHT = 16.0F;

    /** Haze grid rows, in degrees above the land edge. */
    private static final float[] ROWS = {-14, -7, -3.5F, -1.6F, -0.6F, 0.0F, 0.6F, 1.6F, 3.5F, 7, 11, 16, 22, 30};

    /**
     * RGB multipliers that `tone` reaches at key 1; the warm end of the horizon palette.
     */
    private static final float[] WARM = {1.00F, 0.95F, 0.86F};

    /**
     * Midpoint of the `tone` palette, reached at key 0.5.
     */
    private static final float[] SILVER = {0.86F, 0.90F, 1.00F};

    /**
     * RGB multipliers that `tone` uses at key 0, the cool end of the horizon palette.
     */
    private static final float[] COOL = {0.56F, 0.67F, 1.00F};

    /** Slant of each horizon streamer, in degrees from vertical. */
    private static final float[] RAY_ANGLES = {
        4, -23, 27, -45, 48, -64, 66
    };

    /** Segments each streamer is split into. */
    private static final int RAY_PARTS = 7;

    /**
     * Number of sparkle slots; each one is checked on every build and may or may not be visible at
     * that moment.
     */
    private static final int GLINTS = 12;

    /** Curtain colours from the lower edge upward. */
    private static final int[] EARTH_AURORA = {0xFF70C8, 0xD8FFE4, 0x5CF09A, 0x2EC274, 0x1A8A5A, 0xE0507A};

    /**
     * Palette for the `aurora_oval` show, indexed through `CURTAIN_TONES` the same way as
     * `EARTH_AURORA`; both must hold six colours.
     */
    private static final int[] OVAL_AURORA = {0xFF90F0, 0xF0E4FF, 0xB48CFF, 0x8060F0, 0x5040C0, 0x4A78FF};

    /** Curtain rows as fractions of the curtain height, their fades and which palette colour each takes. */
    private static final float[] CURTAIN_ROWS = {-0.05F, 0.0F, 0.08F, 0.32F, 0.62F, 1.0F, 1.22F};
    /**
     * Alpha weight per curtain row; the first and last are zero so the curtain fades out below its
     * lower edge and above its top. This array must match `CURTAIN_ROWS` in length.
     */
    private static final float[] CURTAIN_FADES = {0.0F, 1.0F, 0.92F, 0.60F, 0.32F, 0.15F, 0.0F};
    /**
     * Palette index per curtain row; the last two rows share the top colour, so the fade above the
     * curtain keeps that hue.
     */
    private static final int[] CURTAIN_TONES = {0, 1, 2, 3, 4, 5, 5};
    /**
     * Sodium tail colours from centre to edge: `sodiumTail` puts index 0 on the middle rib and
     * index 2 on the outer ribs.
     */
    private static final int[] SODIUM = {0xFFE6A8, 0xFFB050, 0xE06A20};

    /**
     * Number of land edge samples across the 140 degree arc, so adjacent samples are 10 degrees
     * apart.
     */
    private static final int PROFILE = 15;

    /** Land edge elevation, in radians, sampled across the horizon arc. */
    private static final float[] wanted = new float[PROFILE];

    /** The land edge eased toward {@link #wanted}. */
    private static final float[] profile = new float[PROFILE];
    /**
     * Game tick of the last land sampling. Sampling is also forced whenever the level or the sun's
     * side changes.
     */
    private static long profiledAt = Long.MIN_VALUE;
    /**
     * Side and level the profile was sampled for; when either differs, `follow` resamples at once
     * and snaps the profile instead of easing it.
     */
    private static int profiledSide;
    private static @Nullable Object profiledLevel;
    /**
     * Wall clock milliseconds of the last easing step, used to make the easing rate independent of
     * frame rate.
     */
    private static long followedAt;

    /**
     * Uploaded vertex buffer of the latest build, or null when there is nothing to draw or the
     * build failed.
     */
    private static @Nullable GpuBuffer mesh;
    /**
     * Reusable CPU-side byte storage for building; it is created once and freed only by `close`.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * Quads appended during the current build. Each quad draws as 6 indices. `closeMesh` resets
     * this count.
     */
    private static int quads;
    /**
     * Frames the cached mesh has been reused since the last build.
     */
    private static int skipped;
    /**
     * `Quality.version()` at the last build; a different value forces a rebuild.
     */
    private static int built;

    /**
     * Published result of `prepare`: the stronger of the near band and 0.6 × the far band, and the
     * sun's side it was computed for.
     */
    private static float horizon;
    private static int horizonSide = 1;

    /**
     * When false, `prepare` frees the mesh and reports no horizon glow.
     */
    public static boolean enabled = true;

    /** Set only for the span of a build. */
    private static @Nullable BufferBuilder builder;

    /**
     * Sun side from the latest `prepare`; it mirrors the horizon frame and the land probe
     * directions.
     */
    private static int side = 1;
    /**
     * Heading frame used by `put`: heading θ in degrees maps to the angle origin + θ·turn in
     * radians. Each wash that uses `put` sets these values first.
     */
    private static float origin;
    private static float turn = 1.0F;

    /** A lightning flash: where it lit the sky, how wide, and its brightness per tick in {@code shape}. */
    private record Bolt(long start, float azimuth, float elevation, float width, int color, float power, float[] shape, boolean forked, boolean inCloud, int seed) { }

    /**
     * Active lightning flashes, oldest first; `prepare` prunes the finished ones and `bolt` evicts
     * from the front when the deque is full.
     */
    private static final ArrayDeque<Bolt> BOLTS = new ArrayDeque<>();

    /**
     * When this many flashes are queued, `bolt` drops the oldest before adding a new one.
     */
    private static final int MAX_BOLTS = 6;

    /** Where star falls appear to come from, in degrees. */
    private static final float RADIANT_AZIMUTH = 35.0F;

    /**
     * Elevation in degrees of the radiant that the falls streak away from.
     */
    private static final float RADIANT_HEIGHT = 56.0F;

    /** Star falls per minute at full strength. */
    private static final int FALLS_PER_MINUTE = 720;

    /** Ticks back a fall may have started and still be drawn. */
    private static final int FALL_LIFE = 40;

    /** Star fall colours: head, then tail. */
    private static final int[][] FALL_TONES = {
        {0xFFF8EC, 0xFFD898},
        {0xF0FFF6, 0x78F0C0},
        {0xFFF2DC, 0xFF9A50},
        {0xF8F0FF, 0xB894FF},
    };

    /**
     * Cumulative shares used to pick a `FALL_TONES` row: pick ≤ 0.55 selects row 0, ≤ 0.75 row 1,
     * ≤ 0.88 row 2, and anything above that row 3, giving shares of 55, 20, 13 and 12 percent.
     */
    private static final float[] FALL_SHARES = {0.55F, 0.75F, 0.88F, 1.00F};

    /**
     * Holds only static state; it is never instantiated.
     */
    private SkyGlow() {
    }

    /** Horizon glow strength from the last build. */
    public static float horizon() {
        return horizon;
    }

    /** The side of the sky the horizon glow is on, 1 or -1. */
    public static int horizonSide() {
        return horizonSide;
    }

    /** The quads the current mesh carries. */
    public static int quads() {
        // Reports zero when no mesh is uploaded, so callers see no quads after a failed or skipped
        // build.
        return mesh == null ? 0 : quads;
    }

    /**
     * Rebuilds the wash mesh when due.
     *
     * @param celestialAngle the sky angle in radians
     * @param dark           how far night has come
     */
    public static void prepare(@Nullable ClientLevel level, float celestialAngle, float dark) {
        // With no level or the glow turned off, the mesh is freed and `horizon` is zeroed so
        // `horizon()` reads 0 afterwards; `horizonSide` keeps its last value.
        if (!enabled || level == null) {
            closeMesh();
            horizon = 0.0F;
            return;
        }

        // Per-show accumulators. Each strength is the largest among the acting effects of that
        // painter, and zero means the wash is absent.
        float glow = 0.0F;
        int horizonColor = 0xFFFFFF;
        // Night washes are gated by twice the darkness: dark 0.25 gives 0.5, and dark 0.5 or more
        // gives full strength.
        float nightGate = Mth.clamp(dark * 2.0F, 0.0F, 1.0F);
        float oval = 0.0F;
        float cold = 1.0F;
        int[] ovalPalette = EARTH_AURORA;
        float sodium = 0.0F;
        float veil = 0.0F;
        int veilColor = 0xFFFFFF;
        float jet = 0.0F;
        int jetColor = 0xFFFFFF;
        float planet = 0.0F;
        int planetColor = 0xFFFFFF;
        float green = 0.0F;
        int greenColor = 0xFFFFFF;
        float fall = 0.0F;
        // Each acting sky show is routed by its painter name; unknown names are ignored.
        for (Weathers.Acting acting : Weathers.acting(level, WorldEvent.SkyShow.class)) {
            WorldEvent.SkyShow show = (WorldEvent.SkyShow) acting.effect();
            switch (show.painter()) {
                case "star_fall" -> fall = Math.max(fall, acting.strength());
                case "earth_halo" -> {
                    planet = Math.max(planet, acting.strength());
                    planetColor = show.color();
                }
                case "green_aurora" -> {
                    green = Math.max(green, acting.strength() * nightGate);
                    greenColor = show.color();
                }
                case "virga_veils" -> {
                    veil = Math.max(veil, acting.strength());
                    veilColor = show.color();
                }
                case "jet_streams" -> {
                    jet = Math.max(jet, acting.strength());
                    jetColor = show.color();
                }
                case "horizon_glow" -> {
                    if (acting.strength() > glow) {
                        glow = acting.strength();
                        horizonColor = show.color();
                    }
                }
                case "aurora" -> {
                    // The earth aurora needs a cold land and a sky free of rain.
                    float coldness = WeatherSky.coldness(level);
                    // Example: strength 1, full night, coldness 0.5 and rain 0.2 give 1 × 1 × 0.5
                    // × 0.8 = 0.4. The coldness is kept in `cold` to set the curtain height.
                    float drawn = acting.strength() * nightGate * coldness * (1.0F - level.getRainLevel(1.0F));
                    if (drawn > oval) {
                        oval = drawn;
                        cold = coldness;
                        ovalPalette = EARTH_AURORA;
                    }
                }
                case "aurora_oval" -> {
                    // The oval shares `oval` with the earth aurora, so whichever drawn strength is
                    // larger decides the palette; the oval always uses full coldness.
                    if (acting.strength() * nightGate > oval) {
                        oval = acting.strength() * nightGate;
                        cold = 1;
                        ovalPalette = OVAL_AURORA;
                    }
                }
                case "sodium_tail" -> sodium = Math.max(sodium, acting.strength() * nightGate);
                default -> { }
            }
        }

        // Sun elevation in degrees: celestialAngle 0 gives cos 1 and 90 degrees overhead, while
        // π/2 gives 0 at the horizon. The clamp keeps float rounding out of `asin`'s domain.
        float theta = (float) Math.toDegrees(Math.asin(Mth.clamp(Mth.cos(celestialAngle), -1.0F, 1.0F)));
        // Which side of the sky the sun is on.
        side = (-Mth.sin(celestialAngle)) >= 0 ? 1 : -1;

        // Both bands stay zero unless the glow is meaningful and the sun is between 40 degrees
        // below and 30 degrees above the horizon, so `follow` only probes land while the glow can
        // show.
        var minecraft = Minecraft.getInstance();
        float nearBand = 0.0F;
        float farBand = 0.0F;
        if (glow > 0.004F && theta > -40 && theta < 30) {
            Vec3 eye = minecraft.gameRenderer.mainCamera().position();
            // The reach passed on is the render distance in blocks, 16 per chunk.
            follow(level, eye, minecraft.options.getEffectiveRenderDistance() * 16.0F);

            // Both bands are keyed to the sun's height above the land edge.
            float above = theta - edge(0.0F);
            // Near band example: a sun 8 degrees below the edge gives smooth(14/14) = 1 and 1 −
            // smooth(−13/11) = 1, so the band has full glow. The band falls away between 5 and 16
            // degrees above the edge and is gone below −22.
            nearBand = glow * smooth((above + 22.0F) / 14.0F) * (1.0F - smooth((above - 5.0F) / 11.0F));
            // The far band fades in between 24 and 9 degrees below the edge and out between 1
            // below and 5 above, so it peaks earlier than the near band, while the sun is still
            // under the land.
            farBand = glow * smooth((above + 24.0F) / 15.0F) * (1.0F - smooth((above + 1.0F) / 6.0F));

            // Over a shader pack both bands are dimmed, the near band more.
            if (RenderCompat.shaderPack()) {
                nearBand *= 0.40F;
                farBand *= 0.60F;
            }
        }

        // The published strength counts the far band at 60 percent.
        horizon = Math.max(nearBand, 0.6F * farBand);
        horizonSide = side;

        long instant = level.getGameTime();
        // A flash is dropped once its shape has played out, or when game time is earlier than its
        // start, which happens after time is set back.
        BOLTS.removeIf(bolt -> instant < bolt.start() || instant - bolt.start() >= bolt.shape().length);

        boolean hasHorizon = horizon > 0.004F;
        boolean hasOval = oval > 0.01F;
        boolean hasSodium = sodium > 0.01F;
        // Veils and jets dim as night falls.
        float veilLight = 1.0F - 0.85F * nightGate;
        float veilStrength = veil * veilLight;
        float jetStrength = jet * veilLight;
        boolean hasPlanet = planet > 0.01F;
        boolean hasGreen = green > 0.01F;
        boolean hasFall = fall > 0.01F;
        // With nothing to show, the mesh is freed so `draw` and `drawOver` return at once.
        if (!hasHorizon && !hasOval && !hasSodium && veilStrength <= 0.01F && jetStrength <= 0.01F && !hasPlanet && !hasGreen && BOLTS.isEmpty() && !hasFall) {
            closeMesh();
            return;
        }

        // Lightning and star falls change every frame, so they skip the rebuild cadence.
        if (BOLTS.isEmpty() && !hasFall && mesh != null && ++skipped < Quality.skyEvery() && built == Quality.version()) {
            return;
        }
        // A rebuild is happening, so the reuse counter restarts and the quality version in use is
        // recorded.
        skipped = 0;
        built = Quality.version();

        // The old mesh is freed before building, so a failed build leaves no mesh rather than a
        // stale one.
        closeMesh();
        try {
            TextureAtlas atlas = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);

            // Byte storage is created on the first build and reused; 65536 is its starting size.
            if (bytes == null) {
                bytes = new ByteBufferBuilder(65536);
            }
            // The builder is static so `put`, `path`, `around` and `jet` can append without it
            // being passed around; the `finally` block clears it.
            builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            quads = 0;

            float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Game time wraps at 240000 ticks to keep the float precise enough for the slow sine
            // waves. The partial tick is added only when sky motion is enabled, so frozen motion
            // stays on whole ticks.
            float time = (instant % 240000L) + (Quality.skyMotion() ? partialTick : 0.0F);
            // Flat-colour washes sample the centre texel of this sprite.
            var bloom = atlas.getSprite(ModCommon.id("canvas"));

            if (hasHorizon) {
                // Horizon frame: heading 0 points toward the sun's side, +x for side 1 and −x for
                // side −1. `turn` mirrors headings on the −x side so positive headings keep the
                // same world direction as the land probes in `follow`.
                origin = side > 0 ? 0.0F : (float) Math.PI;
                turn = side;
                float tintR = ((horizonColor >> 16) & 0xFF) / 255.0F;
                float tintG = ((horizonColor >> 8) & 0xFF) / 255.0F;
                float tintB = (horizonColor & 0xFF) / 255.0F;
                // The sun's height above the land edge at heading 0, the same value the bands were
                // keyed to.
                float theta0 = theta - edge(0.0F);
                hazeGrid(atlas.getSprite(ModCommon.id("weather/glow_grain")), nearBand, theta0, tintR, tintG, tintB);
                if (farBand > 0.01F) {
                    streamers(atlas.getSprite(ModCommon.id("weather/glow_ray")), farBand, theta0, time, tintR, tintG, tintB);
                }
                // Glints need the glow quality setting and a near band above 0.05.
                if (Quality.glow() && nearBand > 0.05F) {
                    glints(bloom, nearBand, time, tintR, tintG, tintB);
                }
            }
            if (hasOval) {
                curtains(atlas.getSprite(ModCommon.id("weather/glow_grain")), oval, cold, ovalPalette, time);
            }
            if (hasSodium) {
                // The tail is placed from the raw celestial angle, independent of the horizon
                // frame.
                sodiumTail(atlas.getSprite(ModCommon.id("weather/glow_ray")), bloom, sodium, celestialAngle, time);
            }
            if (planet > 0.01F) {
                earthHalo(level, bloom, planet, planetColor, time);
            }
            if (green > 0.01F) {
                greenRing(atlas.getSprite(ModCommon.id("weather/glow_grain")), green, greenColor, time);
            }
            if (veilStrength > 0.01F) {
                veils(atlas.getSprite(ModCommon.id("weather/glow_ray")), veilStrength, time, veilColor);
            }
            if (jetStrength > 0.01F) {
                jets(atlas.getSprite(ModCommon.id("weather/glow_ray")), jetStrength, time, jetColor);
            }

            // Each live flash sets its own heading frame, so the flashes may come after any other
            // wash.
            if (!BOLTS.isEmpty()) {
                for (Bolt bolt : BOLTS) {
                    lightning(bolt, bloom, instant);
                }
            }
            if (hasFall) {
                // Star falls always get the partial tick, even with sky motion off, so meteors
                // move smoothly.
                starFall(atlas.getSprite(ModCommon.id("weather/glow_meteor")), atlas.getSprite(ModCommon.id("weather/glow_spark")), fall, (instant % 240000L) + partialTick);
            }

            // The mesh data is closed by try-with-resources after upload; when it is null or no
            // quads were counted, `mesh` stays null.
            try (@Nullable MeshData data = builder.build()) {
                if (data != null && quads > 0) {
                    mesh = RenderSystem.getDevice().createBuffer(() -> "Weather sky glow", 32, data.vertexBuffer());
                }
            }
        } catch (RuntimeException e) {
            // Any failure while building is logged and the mesh is dropped, so drawing skips this
            // frame.
            ModCommon.LOGGER.warn("Weather sky glow could not be built", e);
            closeMesh();
        } finally {
            // Clearing the builder means a vertex helper called outside a build fails instead of
            // writing into a finished buffer.
            builder = null;
        }
    }

    /** Adds a lightning flash to the sky, placed by its direction and height seen from the camera. */
    public static void bolt(ClientLevel level, Vec3 where, int color, float power, float[] shape, boolean forked, boolean inCloud) {
        // Only the horizontal distance from the camera places the flash; under one block the
        // direction is undefined, so the flash is ignored.
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double dx = where.x - eye.x;
        double dz = where.z - eye.z;
        double range = Math.sqrt(dx * dx + dz * dz);
        if (range < 1.0) {
            return;
        }
        // Elevation in degrees of the strike point seen from the eye, kept between 5 and 62
        // degrees.
        float theta = Mth.clamp((float) Math.toDegrees(Math.atan2(where.y - eye.y, range)), 5.0F, 62.0F);
        // Nearer strikes light a wider patch.
        float width = Mth.clamp(2600.0F / (float) range, 11.0F, 30.0F);
        // Evicts oldest first so the newest strikes always show.
        while (BOLTS.size() >= MAX_BOLTS) {
            BOLTS.removeFirst();
        }
        // The azimuth atan2(dz, dx) matches `put`'s x = cos, z = sin layout when `origin` is the
        // azimuth. The seed, under 2^20, varies the ragged outline of each blob.
        BOLTS.addLast(new Bolt(level.getGameTime(), (float) Math.atan2(dz, dx), theta, width, color, power, shape, forked, inCloud, level.getRandom().nextInt(1 << 20)));
    }

    /** Draws the mesh with the sky. Does nothing over a shader pack or when there is no mesh. */
    public static void draw(RenderPass pass, RenderSystem.AutoStorageIndexBuffer indices) {
        // Over a shader pack this path draws nothing and `drawOver` draws instead.
        if (mesh == null || quads <= 0 || RenderCompat.shaderPack()) {
            return;
        }

        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // The mesh is in camera-relative dome space, so the current model-view matrix is used with
        // a white colour multiplier.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
            .writeTransform(RenderSystem.getModelViewMatrixCopy(), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));

        pass.pushDebugGroup(() -> "Weather sky glow");
        pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transforms);
        pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
        pass.setVertexBuffer(0, mesh.slice());
        // The index buffer must cover 6 indices per quad, two triangles each.
        pass.setIndexBuffer(indices.getBuffer(quads * 6), indices.type());
        pass.drawIndexed(quads * 6, 1, 0, 0, 0);
        pass.popDebugGroup();
    }

    /** Draws the mesh into a shader pack's frame, behind anything that wrote depth. */
    public static void drawOver(@Nullable GpuTextureView color, @Nullable GpuTextureView depth, Matrix4f projection, float reach) {
        // Without a colour target, a depth target or a mesh there is nothing to draw into or with.
        if (mesh == null || quads <= 0 || color == null || depth == null) {
            return;
        }
        if (!RenderCompat.shaderPack()) {
            return;
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass(() -> "Weather sky glow behind the world", color, Optional.empty(), depth, OptionalDouble.empty())) {
            var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // Push the dome out toward the render distance.
            Matrix4f out = new Matrix4f(projection).scale(Math.max(1.0F, reach * BEHIND_REACH / RADIUS));
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(out, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
            // Sequential quad indices are requested here because no index buffer is passed in on
            // this path.
            var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

            pass.pushDebugGroup(() -> "Weather sky glow behind the world");
            pass.setPipeline(RenderSystem.getCompiledPipeline(BEHIND));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, mesh.slice());
            pass.setIndexBuffer(indices.getBuffer(quads * 6), indices.type());
            pass.drawIndexed(quads * 6, 1, 0, 0, 0);
            pass.popDebugGroup();
        } catch (RuntimeException e) {
            // Failures are logged and the pass is still closed by try-with-resources.
            ModCommon.LOGGER.warn("Weather sky glow could not be drawn over the shader pack frame", e);
        }
    }

    /**
     * Frees the mesh and the reusable byte storage and closes `BoltFx`; a later `prepare`
     * recreates the storage.
     */
    public static void close() {
        closeMesh();
        if (bytes != null) {
            bytes.close();
            bytes = null;
        }
        BoltFx.close();
    }

    /**
     * Also zeroes the quad count so `draw` and `quads()` see an empty mesh.
     */
    private static void closeMesh() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        quads = 0;
    }

    /**
     * Samples the land edge across the horizon arc every ten ticks, smooths it, and eases the
     * profile toward it.
     */
    private static void follow(ClientLevel level, Vec3 eye, float reach) {
        long instant = level.getGameTime();
        // A new level or a sun that switched sides invalidates the old samples entirely.
        boolean fresh = profiledLevel != level || profiledSide != side;
        if (fresh || Since.passed(instant, profiledAt, 10)) {
            profiledAt = instant;
            profiledLevel = level;
            profiledSide = side;

            // Probe cap: at least 32 blocks, otherwise 90 percent of the reach; a reach of 192
            // probes out to 172.8 blocks.
            float cap = Math.max(32.0F, reach * BEHIND_REACH);
            for (int i = 0; i < PROFILE; i++) {
                // Sample i covers heading −70 + 10·i degrees. The x step is multiplied by `side`,
                // matching the mirrored frame `put` uses for the horizon.
                float spread = (-SPAN + 2.0F * SPAN * i / (PROFILE - 1)) * DEG;
                double dx = Mth.cos(spread) * side;
                double dz = Mth.sin(spread);

                float best = Float.NEGATIVE_INFINITY;
                // Probe distances step by 8 blocks from 16 to 64, then by 16 blocks; positions in
                // unloaded chunks are skipped.
                for (float range = 16.0F; range <= cap; range += range < 64.0F ? 8.0F : 16.0F) {
                    int x = Mth.floor(eye.x + dx * range);
                    int z = Mth.floor(eye.z + dz * range);
                    if (!Loaded.chunkAt(level, x, z)) {
                        continue;
                    }
                    // Elevation angle of the top motion-blocking height relative to the eye; the
                    // highest angle along the ray is the visible land edge.
                    best = Math.max(best, (float) Math.atan2(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - eye.y, range));
                }
                // Nothing loaded: a flat edge. Otherwise between -28 and 12 degrees.
                wanted[i] = best == Float.NEGATIVE_INFINITY ? 0.0F : Mth.clamp(best, -0.4886922F, 0.20943952F);
            }

            // Two passes of a 1-2-1 blur. `left` holds the unblurred previous value because
            // `wanted[i-1]` has already been overwritten, and both ends reuse their own value for
            // the missing neighbour.
            for (int pass = 0; pass < 2; pass++) {
                float left = wanted[0];
                for (int i = 0; i < PROFILE; i++) {
                    float mid = wanted[i];
                    wanted[i] = (left + 2.0F * mid + wanted[Math.min(PROFILE - 1, i + 1)]) / 4.0F;
                    left = mid;
                }
            }
        }

        long now = Util.getMillis();
        // The easing fraction is the share of 600 ms elapsed since the last call; at about 16 ms
        // per frame each frame moves the profile about 2.7 percent of the way. A fresh profile
        // snaps at once.
        float blend = fresh ? 1.0F : Mth.clamp((float) (now - followedAt) / 600.0F, 0.0F, 1.0F);
        followedAt = now;
        for (int i = 0; i < PROFILE; i++) {
            profile[i] = Mth.lerp(blend, profile[i], wanted[i]);
        }
    }

    /** The land edge elevation, in degrees, at a heading in degrees. */
    private static float edge(float theta) {
        // Heading −70 to +70 maps to 0..14 in profile steps; headings outside the arc use the end
        // samples. Example: heading 15 gives 85/140 × 14 = 8.5, half way between samples 8 and 9.
        float u = Mth.clamp((theta + SPAN) / (2.0F * SPAN), 0.0F, 1.0F) * (PROFILE - 1);
        // Capping at 13 keeps `at + 1` in range; heading 70 then reads fully from sample 14.
        int at = Math.min(PROFILE - 2, Mth.floor(u));
        return Mth.lerp(u - at, profile[at], profile[at + 1]) * (180.0F / (float) Math.PI);
    }

    /** A bell over the heading that also fades out toward the ends of the arc. */
    private static float along(float theta, float sigma) {
        // The wing is 1 up to 56 degrees from the heading and falls smoothly to 0 at 70. The bell
        // is exp(−(θ/σ)²), so θ = σ gives about 0.37.
        float wing = 1.0F - smooth((Math.abs(theta) - (SPAN - 14.0F)) / 14.0F);
        return (float) Math.exp(-(theta / sigma) * (theta / sigma)) * wing;
    }

    /**
     * Lays a 28-column grid of quads over the arc, each column's rows offset from that column's
     * land edge so the haze follows the terrain. Colours are computed per vertex first so
     * neighbouring quads share them.
     */
    private static void hazeGrid(TextureAtlasSprite haze, float strength, float theta, float tintR, float tintG, float tintB) {
        // Upward falloff scale: 0.5 with the sun 16 or more degrees below the edge, 1 from 2
        // degrees below upward.
        float span = Mth.lerp(smooth((theta + 16.0F) / 14.0F), 0.5F, 1.0F);
        // The grain sprite holds four side-by-side panels cycled by column; each quad uses the
        // full sprite height.
        float du = (haze.getU1() - haze.getU0()) / TILE_COLUMNS;
        float dv = haze.getV1() - haze.getV0();

        int[][] colours = new int[COLUMNS + 1][ROWS.length];
        float[] flat = new float[COLUMNS + 1];
        for (int column = 0; column <= COLUMNS; column++) {
            float spread = -SPAN + STEP * column;
            flat[column] = edge(spread);
            float width = along(spread, 44.0F);
            float core = along(spread, 28.0F);
            for (int row = 0; row < ROWS.length; row++) {
                float arc = ROWS[row];
                // Narrow falloff just above the edge (1.6 degrees, so 1.6 up gives 0.37) and a
                // wider one below it (3.2 degrees).
                float wide = arc >= 0.0F ? (float) Math.exp(-(arc / 1.6F) * (arc / 1.6F))
                    : (float) Math.exp(-(arc / 3.2F) * (arc / 3.2F));
                // The lift decays slowly above the edge (8 degrees at full span, giving 0.37
                // there) and as a 5 degree bell below.
                float lift = arc >= 0.0F ? (float) Math.exp(-arc / (8.0F * span))
                    : (float) Math.exp(-(arc / 5.0F) * (arc / 5.0F));
                // The first and last rows stay transparent so the grid fades out at its edges.
                boolean live = row != 0 && row != ROWS.length - 1;
                float slope = 0.72F * wide * width + 0.52F * lift * core;
                float work = live ? slope : 0.0F;
                // Key for `tone`: the bright core near the edge turns warm, and the dimmer haze
                // higher up goes silver then cool.
                float brighten = Mth.clamp(wide * width * 1.1F + 0.3F * lift * core, 0.0F, 1.0F);
                colours[column][row] = tone(brighten, work * strength, tintR, tintG, tintB);
            }
        }

        for (int column = 0; column < COLUMNS; column++) {
            float theta0 = -SPAN + STEP * column;
            float theta1 = theta0 + STEP;
            int panel = column % TILE_COLUMNS;
            float u0 = haze.getU0() + du * panel;
            float u1 = u0 + du;

            for (int row = 0; row + 1 < ROWS.length; row++) {
                int left0 = colours[column][row];
                int left1 = colours[column][row + 1];
                int right0 = colours[column + 1][row];
                int right1 = colours[column + 1][row + 1];
                // Skips quads whose four corner alphas are all zero; alpha lives in the top byte.
                if (((left0 | left1 | right0 | right1) >>> 24) == 0) {
                    continue;
                }

                // V is the row's elevation measured in sprite heights from the whole tile below
                // the quad's lower row. Example: rows −14 and −7 give −0.875 and −0.4375 with base
                // −1, so 0.125 and 0.5625 of the sprite. No row pair crosses a tile boundary, so V
                // stays inside the sprite.
                float vhi = ROWS[row] / TILE_HEIGHT;
                float vlo = ROWS[row + 1] / TILE_HEIGHT;
                // The small bias keeps a row that sits on a tile boundary, such as 16, in the tile
                // it starts.
                float base = (float) Math.floor(vhi + 0.0001F);
                float sv0 = haze.getV1() - dv * (vhi - base);
                float sv1 = haze.getV1() - dv * (vlo - base);
                // Corners go bottom-left, top-left, top-right, bottom-right, all raised by their
                // own column's land edge.
                put(theta0, flat[column] + ROWS[row], u0, sv0, left0);
                put(theta0, flat[column] + ROWS[row + 1], u0, sv1, left1);
                put(theta1, flat[column + 1] + ROWS[row + 1], u1, sv1, right1);
                put(theta1, flat[column + 1] + ROWS[row], u1, sv0, right0);
                quads++;
            }
        }
    }

    /** Slanted rays of the horizon glow rising from the land edge. */
    private static void streamers(TextureAtlasSprite sheet, float strength, float theta, float time, float tintR, float tintG, float tintB) {
        // Three rays at low quality; otherwise as many of the seven as `Quality.layers` allows.
        int visible = Quality.low() ? 3 : Math.min(RAY_ANGLES.length, Quality.layers(RAY_ANGLES.length));
        boolean motion = Quality.skyMotion();
        // Rays shrink to 55 percent of length with the sun well under the edge and reach full
        // length once it is within about 6 degrees below.
        float crown = Mth.lerp(smooth((theta + 22.0F) / 16.0F), 0.55F, 1.0F);

        for (int i = 0; i < visible; i++) {
            // With sky motion each ray sways up to 1.8 degrees around its slant, on its own phase.
            float angle = (RAY_ANGLES[i] + (motion ? 1.8F * Mth.sin(time / (310.0F) + i * 1.9F) : 0.0F)) * DEG;
            // Brightness pulses between 0.2 and 1 with motion and stays at 0.85 without it.
            float breath = motion ? 0.6F + 0.4F * Mth.sin(time / (38.0F + 11.0F * i) + i * 2.4F) : 0.85F;
            // Length 21 to 38 degrees and root half-width 1.3 to 2.4 degrees come from per-ray
            // hashes, so they stay the same across builds.
            float length = (21.0F + 17.0F * unit(i, 1)) * crown;
            float root = 1.3F + 1.1F * unit(i, 2);

            // Where the ray meets the land edge: the slant carried down to the sun.
            float helio = Math.max(0.5F, -theta) * (float) Math.tan(angle);
            // Example: sun 10 degrees below and slant 27 degrees gives 10 × tan 27° ≈ 5.1 degrees
            // of heading. Above the edge the depth is floored at 0.5, and the result is kept 12
            // degrees inside the arc.
            float offset = Mth.clamp(helio, -(SPAN - 12.0F), SPAN - 12.0F);
            float along0 = edge(offset);
            float sin = Mth.sin(angle);
            float cos = Mth.cos(angle);

            // The bell around the foot dims rays near the arc ends; rays under 0.01 are skipped.
            float scale = 0.5F * strength * breath * along(offset, 40.0F);
            if (scale < 0.01F) {
                continue;
            }
            float dv = (sheet.getV1() - sheet.getV0()) / RAY_PARTS;
            float prevAzimuth = 0.0F;
            float prevElevation = 0.0F;
            float prevWidth = 0.0F;
            int prevColor = 0;
            // Step −1 only seeds a hidden point 10 percent of the length below the root with zero
            // alpha, so the first visible segment fades in; it emits no quad.
            for (int step = -1; step <= RAY_PARTS; step++) {
                float t = step < 0 ? -0.10F : (float) step / RAY_PARTS;
                float arc = length * t;
                float elevation = along0 + arc * cos;
                // Heading offsets are divided by cos(elevation) so the ray keeps its slant as
                // meridians converge upward; the 0.3 floor caps the stretch at about 3.3.
                float azimuth = offset + arc * sin / Math.max(0.3F, Mth.cos(elevation * DEG));
                float width = root * (1.0F + 1.7F * Math.max(0.0F, t));
                // Alpha rises over the first fifth of the ray and decays as (1 − t)^1.4 to zero at
                // the tip.
                float fade = step < 0 ? 0.0F : smooth(t / 0.20F + 0.12F) * (float) Math.pow(1.0F - t, 1.4F);
                // Key 0.55 at the root gives a faintly warm silver that cools toward the tip.
                int color = tone(0.55F * (1.0F - Math.max(0.0F, t)), scale * fade, tintR, tintG, tintB);
                if (step >= 0) {
                    // The segment from the hidden point has both V values at V1, so the sheet
                    // starts at the first real step.
                    float sv0 = sheet.getV1() - dv * Math.max(0, step - 1);
                    float sv1 = sheet.getV1() - dv * step;
                    ribbon(prevAzimuth, prevElevation, prevWidth, prevColor, azimuth, elevation, width, color, sin, cos,
                        sheet.getU0(), sheet.getU1(), sv0, sv1);
                }
                prevAzimuth = azimuth;
                prevElevation = elevation;
                prevWidth = width;
                prevColor = color;
            }
        }
    }

    /** One ribbon segment between two centre points, widened across the given direction. */
    private static void ribbon(
        float prevAzimuth, float prevElevation, float prevWidth, int prevColor,
        float azimuth, float elevation, float width, int color,
        float sin, float cos, float su0, float su1, float sv0, float sv1
    ) {
        // Both ends are widened across the travel direction (sin, cos). Heading offsets are
        // stretched by 1/cos(elevation), floored at 0.3, so the width holds as meridians converge.
        float prevStretch = 1.0F / Math.max(0.3F, Mth.cos(prevElevation * DEG));
        float stretch = 1.0F / Math.max(0.3F, Mth.cos(elevation * DEG));
        put(prevAzimuth - prevWidth * cos * prevStretch, prevElevation + prevWidth * sin, su0, sv0, prevColor);
        put(azimuth - width * cos * stretch, elevation + width * sin, su0, sv1, color);
        put(azimuth + width * cos * stretch, elevation - width * sin, su1, sv1, color);
        put(prevAzimuth + prevWidth * cos * prevStretch, prevElevation - prevWidth * sin, su1, sv0, prevColor);
        quads++;
    }

    /** Brief four-armed sparkles along the glowing horizon. */
    private static void glints(TextureAtlasSprite sprite, float strength, float time, float tintR, float tintG, float tintB) {
        // A glint uses a single texel, so its look comes from vertex colours.
        float u = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float v = (sprite.getV0() + sprite.getV1()) / 2.0F;

        // Each glint has its own period of 46 to 116 ticks and phase offset, and is lit only
        // during the first half of each period.
        for (int g = 0; g < GLINTS; g++) {
            float period = 46.0F + 70.0F * unit(g, 3);
            float clock = (time + 400.0F * unit(g, 4)) / period;
            int lap = Mth.floor(clock);
            float phase = clock - lap;
            if (phase > 0.5F) {
                continue;
            }

            // sin² over the lit half: 0 at the start, 1 at a quarter period, 0 again at half.
            float flash = Mth.sin((float) Math.PI * phase / 0.5F);
            flash *= flash;
            // Keying on the lap moves each appearance to a new heading within ±46 degrees and a
            // height 0.3 to 4.9 degrees above the edge; squaring the hash favours low heights.
            float theta = (unit(g * 31 + lap, 5) * 2.0F - 1.0F) * 46.0F;
            float height = unit(g * 31 + lap, 6);
            float rise = edge(theta) + 0.3F + 4.6F * height * height;

            // Faint glints are skipped; the gain folds in the flash, the horizon bell and a
            // per-glint level from 0.5 to 1.
            float gain = strength * flash * along(theta, 38.0F) * (0.5F + 0.5F * unit(g, 7));
            if (gain < 0.03F) {
                continue;
            }

            // The long arm is 0.5 to 1.1 degrees, growing with the flash; the short half-width
            // fixes how thick each arm is at the centre.
            float armA = (0.5F + 0.6F * unit(g, 8)) * (0.6F + 0.4F * flash);
            float armB = 0.085F;
            float stretch = 1.0F / Math.max(0.3F, Mth.cos(rise * DEG));
            int k0 = tone(0.9F, Math.min(1.0F, gain * 1.3F), tintR, tintG, tintB);

            // Arm tips are fully transparent.
            int tip = k0 & 0xFFFFFF;
            // Four kite-shaped quads, one per arm: corners 0 and 1 point along the heading, and
            // corners 2 and 3 point up and down.
            for (int corner = 0; corner < 4; corner++) {
                float sx = corner == 0 ? 1.0F : corner == 1 ? -1.0F : 0.0F;
                float sy = corner == 2 ? 1.0F : corner == 3 ? -1.0F : 0.0F;
                put(theta - sy * armB * stretch, rise + sx * armB, u, v, k0);
                put(theta + sx * armA * stretch - sy * armB * 0.20F * stretch, rise + sy * armA + sx * armB * 0.20F, u, v, tip);
                put(theta + sx * armA * stretch + sy * armB * 0.20F * stretch, rise + sy * armA - sx * armB * 0.20F, u, v, tip);
                put(theta + sy * armB * stretch, rise - sx * armB, u, v, k0);
                quads++;
            }
        }
    }

    /** Auroral curtains: one or two wavy bands arching over the sky. */
    private static void curtains(TextureAtlasSprite sprite, float strength, float cold, int[] palette, float time) {
        // Curtain frame: heading 0 lands at −π/2, toward negative z, and headings turn unmirrored.
        origin = -(float) (Math.PI / 2.0);
        turn = 1.0F;
        float motion = Quality.skyMotion() ? time : 0.0F;
        // One band at low quality, two otherwise; segment width is 1.25, 2 or 3 degrees by
        // quality.
        int bands = Quality.low() ? 1 : 2;
        float step = Quality.high() ? 1.25F : Quality.low() ? 3.0F : 2.0F;
        float du = (sprite.getU1() - sprite.getU0()) / TILE_COLUMNS;
        float dv = sprite.getV1() - sprite.getV0();
        // V spans the whole row range −0.05 to 1.22 over one sprite height.
        float vLow = CURTAIN_ROWS[0];
        float vSpan = CURTAIN_ROWS[CURTAIN_ROWS.length - 1] - vLow;

        for (int band = 0; band < bands; band++) {
            // The first band covers ±80 degrees, the second ±60.
            float span = band == 0 ? 80.0F : 60.0F;
            // A colder land raises the lower edge from 12 to 26 degrees and the curtain height
            // from 14 to 26; the second band sits 10 degrees higher and is 80 percent as tall.
            float base = Mth.lerp(cold, 12.0F, 26.0F) + band * 10.0F;
            float swell = Mth.lerp(cold, 14.0F, 26.0F) * (band == 0 ? 1.0F : 0.8F);
            // The second band is 55 percent as bright, and both breathe by ±14 percent.
            float flow = strength * (band == 0 ? 1.0F : 0.55F) * (0.86F + 0.14F * Mth.sin(motion / 113.0F + band * 1.7F));
            float seed = band * 37.0F;
            int segments = Math.round(2.0F * span / step);
            float[] crown = new float[segments + 1];
            float[] depth = new float[segments + 1];
            float[] over = new float[segments + 1];
            for (int seg = 0; seg <= segments; seg++) {
                float theta = -span + seg * step;
                float across = theta / span;
                // Full brightness over the inner 72 percent of the span, fading to zero at the
                // ends.
                float fade = smooth((1.0F - Math.abs(across)) / 0.28F);
                // The lower edge sags 32 percent toward the ends and rolls with two slow waves.
                crown[seg] = base * (1.0F - 0.32F * across * across)
                    + 2.6F * Mth.sin(theta * 0.085F + motion / 95.0F + seed)
                    + 1.2F * Mth.sin(theta * 0.210F - motion / 61.0F + seed * 2.0F);
                // Three waves form a fold pattern clamped to 0.08..1 that sets both brightness and
                // height, so bright folds also stand taller.
                float road = Mth.clamp(0.52F
                    + 0.22F * Mth.sin(theta * 0.110F + motion / 140.0F + seed)
                    + 0.20F * Mth.sin(theta * 0.470F - motion / 37.0F + seed)
                    + 0.20F * Mth.sin(theta * 1.300F + motion / 19.0F + seed * 3.0F), 0.08F, 1.0F);
                depth[seg] = swell * (0.75F + 0.35F * Mth.sin(theta * 0.160F + motion / 170.0F + seed * 1.3F))
                    * (0.7F + 0.3F * road);
                over[seg] = flow * road * fade;
            }

            for (int seg = 0; seg < segments; seg++) {
                // Segments dark at both ends are skipped entirely.
                if (over[seg] < 0.004F && over[seg + 1] < 0.004F) {
                    continue;
                }
                float base0 = -span + seg * step;
                float base1 = base0 + step;
                float u0 = sprite.getU0() + du * (seg % TILE_COLUMNS);
                float u1 = u0 + du;
                for (int row = 0; row + 1 < CURTAIN_ROWS.length; row++) {
                    float sv0 = sprite.getV1() - dv * (CURTAIN_ROWS[row] - vLow) / vSpan;
                    float sv1 = sprite.getV1() - dv * (CURTAIN_ROWS[row + 1] - vLow) / vSpan;
                    int k0 = palette[CURTAIN_TONES[row]];
                    int k1 = palette[CURTAIN_TONES[row + 1]];

                    // Rows scale the local height from the lower edge; −0.05 dips just below it
                    // and 1.22 overshoots the top, both with zero alpha.
                    put(base0, crown[seg] + depth[seg] * CURTAIN_ROWS[row], u0, sv0, shade(k0, over[seg] * CURTAIN_FADES[row]));
                    put(base0, crown[seg] + depth[seg] * CURTAIN_ROWS[row + 1], u0, sv1, shade(k1, over[seg] * CURTAIN_FADES[row + 1]));
                    put(base1, crown[seg + 1] + depth[seg + 1] * CURTAIN_ROWS[row + 1], u1, sv1, shade(k1, over[seg + 1] * CURTAIN_FADES[row + 1]));
                    put(base1, crown[seg + 1] + depth[seg + 1] * CURTAIN_ROWS[row], u1, sv0, shade(k0, over[seg + 1] * CURTAIN_FADES[row]));
                    quads++;
                }
            }
        }
    }

    /** A glowing band opposite the sun, with optional fibres along it. */
    private static void sodiumTail(TextureAtlasSprite sheet, TextureAtlasSprite core, float strength, float celestialAngle, float time) {
        float motion = Quality.skyMotion() ? time : 0.0F;
        // A point at heading a has height cos(a), as the sun does at celestialAngle in `prepare`,
        // so adding π centres the tail opposite the sun.
        float heading = celestialAngle + (float) Math.PI;
        float cu = (core.getU0() + core.getU1()) / 2.0F;
        float cv = (core.getV0() + core.getV1()) / 2.0F;
        // 10 or 18 segments over ±56 degrees.
        int segments = Quality.low() ? 10 : 18;
        float span = 56.0F;
        // Rib offsets are fractions of the tail's half-width; alpha weights and colours run from
        // the bright centre to the transparent edges.
        float[] ribs = {-1.0F, -0.5F, 0.0F, 0.5F, 1.0F};
        float[] tint = {0.0F, 0.5F, 1.0F, 0.5F, 0.0F};
        int[] tone = {SODIUM[2], SODIUM[1], SODIUM[0], SODIUM[1], SODIUM[2]};

        float prevAngle = 0.0F;
        float prevDome = 0.0F;
        float prevFade = 0.0F;
        for (int seg = 0; seg <= segments; seg++) {
            float t = -1.0F + 2.0F * seg / segments;
            float angle = heading + t * span * DEG;
            // Half-width in degrees: 11.3 at the centre and 10.5 × 0.28 + 0.8 = 3.74 at both ends.
            float dome = 10.5F * (1.0F - 0.72F * t * t) + 0.8F;
            // Alpha falls to zero at the ends as (1 − t²)^1.3 and ripples by ±14 percent.
            float fade = 0.50F * strength * (float) Math.pow(1.0F - t * t, 1.3F)
                * (0.86F + 0.14F * Mth.sin(motion / 170.0F + t * 4.0F));
            // The first pass only records the starting edge; a strip of quads joins each later
            // pass to the previous one.
            if (seg > 0) {
                for (int k = 0; k + 1 < ribs.length; k++) {
                    path(prevAngle, ribs[k] * prevDome, cu, cv, shade(tone[k], prevFade * tint[k]));
                    path(prevAngle, ribs[k + 1] * prevDome, cu, cv, shade(tone[k + 1], prevFade * tint[k + 1]));
                    path(angle, ribs[k + 1] * dome, cu, cv, shade(tone[k + 1], fade * tint[k + 1]));
                    path(angle, ribs[k] * dome, cu, cv, shade(tone[k], fade * tint[k]));
                    quads++;
                }
            }
            prevAngle = angle;
            prevDome = dome;
            prevFade = fade;
        }

        // No fibres at low quality; otherwise up to three, as `Quality.layers` allows.
        int bundles = Quality.low() ? 0 : Math.min(3, Quality.layers(3));
        float vStep = (sheet.getV1() - sheet.getV0()) / segments;
        for (int band = 0; band < bundles; band++) {
            // Fibre centrelines sit at fixed fractions of the local half-width.
            float height = band == 0 ? 0.08F : band == 1 ? -0.40F : 0.44F;
            // Half-width 1.5 to 2.1 degrees, fixed per fibre by hash.
            float halfWidth = 1.5F + 0.6F * unit(band, 31);

            for (int seg = 0; seg < segments; seg++) {
                float t0 = -1.0F + 2.0F * seg / segments;
                float t1 = -1.0F + 2.0F * (seg + 1) / segments;
                float dome0 = 10.5F * (1.0F - 0.72F * t0 * t0) + 0.8F;
                float dome1 = 10.5F * (1.0F - 0.72F * t1 * t1) + 0.8F;
                int k0 = shade(SODIUM[0], fibreValue(strength, t0, motion, band));
                int k1 = shade(SODIUM[0], fibreValue(strength, t1, motion, band));
                float sv0 = sheet.getV1() - vStep * seg;
                float sv1 = sheet.getV1() - vStep * (seg + 1);

                path(heading + t0 * span * DEG, height * dome0 - halfWidth, sheet.getU0(), sv0, k0);
                path(heading + t1 * span * DEG, height * dome1 - halfWidth, sheet.getU0(), sv1, k1);
                path(heading + t1 * span * DEG, height * dome1 + halfWidth, sheet.getU1(), sv1, k1);
                path(heading + t0 * span * DEG, height * dome0 + halfWidth, sheet.getU1(), sv0, k0);
                quads++;
            }
        }
    }

    /** Fibre alpha at a point along the tail, rippling with time. */
    private static float fibreValue(float strength, float t, float motion, int band) {
        // The ripple runs from 0.1 to 1 and travels outward from the centre over time; each fibre
        // has its own phase.
        float ripple = 0.55F + 0.45F * Mth.sin(Math.abs(t) * 9.0F - motion / 34.0F + band * 2.1F);
        // Peak 0.42 × strength at the centre, fading as (1 − t²)^1.1; the max guards against t
        // just beyond ±1.
        return 0.42F * strength * (float) Math.pow(Math.max(0.0F, 1.0F - t * t), 1.10F) * ripple;
    }

    /** Puts a vertex on the dome at a heading in radians and an offset in degrees across it. */
    private static void path(float angle, float offset, float u, float v, int color) {
        // Headings turn in the x-y plane, with 0 overhead, and the offset tilts toward ±z, so the
        // point stays on the 100-unit dome.
        float scale = Mth.cos(offset * DEG) * RADIUS;
        builder.addVertex(-Mth.sin(angle) * scale, Mth.cos(angle) * scale, Mth.sin(offset * DEG) * RADIUS)
            .setUv(u, v)
            .setColor(lit(color));
    }

    /** A colour with the given alpha. */
    private static int shade(int tone, float alpha) {
        // Alpha is clamped to 0..1 and scaled into the top byte; the tone's alpha byte is
        // discarded.
        return Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | tone & 0xFFFFFF;
    }

    /** A glowing ring around each earth body in the level's sky. */
    private static void earthHalo(ClientLevel level, TextureAtlasSprite sprite, float strength, int color, float time) {
        // Dimensions without a sky definition get no halo.
        Sky sky = Skies.of(level.dimension());
        if (sky == null) {
            return;
        }
        float u = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float v = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // Pulses between 0.72 and 1 with motion and holds 0.93 without it.
        float pulse = Quality.skyMotion() ? 0.86F + 0.14F * Mth.sin(time / 90.0F) : 0.93F;
        // The show colour's red is cut to 72 percent and green to 83 percent; blue is kept.
        int tint = Math.round(0.72F * (color >> 16 & 0xFF)) << 16 | Math.round(0.83F * (color >> 8 & 0xFF)) << 8 | color & 0xFF;
        for (CelestialBody body : sky.bodies()) {
            // Only bodies whose sprite path is `earth` get a halo.
            if (!body.sprite().getPath().equals("earth")) {
                continue;
            }
            // Direction to the body: straight up turned by its heading, tilt and angle.
            Vector3f axis = new Matrix4f().rotateY((-90.0F + body.heading()) * DEG)
                .rotateZ(body.tilt() * DEG).rotateX(body.angle(0.0) * DEG)
                .transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
            // `across` is perpendicular to the axis; the x axis replaces the y axis when the body
            // is within about 18 degrees of vertical, where the cross product would collapse. `up`
            // completes the orthonormal frame.
            Vector3f across = new Vector3f(axis)
                .cross(Math.abs(axis.y) > 0.95F ? 1.0F : 0.0F, Math.abs(axis.y) > 0.95F ? 0.0F : 1.0F, 0.0F)
                .normalize();
            Vector3f up = new Vector3f(axis).cross(across).normalize();
            // Angular radius in degrees of the disc; example: size 20 gives atan(0.184), about
            // 10.4 degrees.
            float radius = (float) Math.toDegrees(Math.atan(body.size() * 0.92F / 100.0F));
            // Rings run from 0.9 to 2.45 disc radii. The glow peaks just inside the rim and is
            // zero at the innermost and outermost rings.
            float[] rings = {radius * 0.9F, radius * 0.985F, radius * 1.1F, radius * 1.3F, radius * 1.6F, radius * 2.0F, radius * 2.45F};
            float[] fades = {0.0F, 0.44F, 0.36F, 0.21F, 0.1F, 0.035F, 0.0F};
            // 24 or 40 segments around the ring, by quality.
            int segments = Quality.low() ? 24 : 40;
            for (int seg = 0; seg < segments; seg++) {
                float a0 = Mth.TWO_PI * seg / segments;
                float a1 = Mth.TWO_PI * (seg + 1) / segments;
                for (int k = 0; k + 1 < rings.length; k++) {
                    int k0 = shade(tint, 0.9F * strength * pulse * fades[k]);
                    int k1 = shade(tint, 0.9F * strength * pulse * fades[k + 1]);
                    around(axis, across, up, rings[k], a0, u, v, k0);
                    around(axis, across, up, rings[k + 1], a0, u, v, k1);
                    around(axis, across, up, rings[k + 1], a1, u, v, k1);
                    around(axis, across, up, rings[k], a1, u, v, k0);
                    quads++;
                }
            }
        }
    }

    /** Puts a vertex at an angular distance in degrees from an axis, turned by an angle in radians around it. */
    private static void around(Vector3f axis, Vector3f across, Vector3f up, float distance, float angle, float u, float v, int color) {
        // Since `axis`, `across` and `up` are orthonormal, cos(d)·axis + sin(d)·(a direction in
        // the across-up plane) is a unit vector d degrees from the axis, scaled to the dome
        // radius.
        float along = Mth.cos(distance * DEG) * RADIUS;
        float out = Mth.sin(distance * DEG) * RADIUS;
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        builder.addVertex(axis.x * along + (across.x * cos + up.x * sin) * out,
                axis.y * along + (across.y * cos + up.y * sin) * out,
                axis.z * along + (across.z * cos + up.z * sin) * out)
            .setUv(u, v)
            .setColor(lit(color));
    }

    /** A green glowing ring all around the horizon. */
    private static void greenRing(TextureAtlasSprite sprite, float strength, int color, float time) {
        // Frame with heading 0 at +x, unmirrored, so the ring's headings cover the full circle.
        origin = 0.0F;
        turn = 1.0F;
        float motion = Quality.skyMotion() ? time : 0.0F;
        // 30 or 60 segments around the horizon.
        float step = Quality.low() ? 12.0F : 6.0F;
        int segments = Math.round(360.0F / step);
        // Row elevations from 3 degrees below the horizon to 40 above; the glow is zero at both
        // ends and peaks at 0.7 on the horizon row.
        float[] rows = {-3.0F, 0.0F, 4.0F, 10.0F, 18.0F, 28.0F, 40.0F};
        float[] fades = {0.0F, 0.7F, 0.64F, 0.44F, 0.23F, 0.08F, 0.0F};
        int[] tones = {0xD0FFE4, 0xD0FFE4, 0xA4F6C2, 0x4CD88A, 0x30C274, 0x1A8452, 0x1A8452};
        float du = (sprite.getU1() - sprite.getU0()) / TILE_COLUMNS;
        float dv = sprite.getV1() - sprite.getV0();
        for (int seg = 0; seg < segments; seg++) {
            float a0 = seg * step;
            float a1 = a0 + step;
            // Brightness varies by ±28 percent three times around the ring and drifts with motion.
            float glow0 = 0.85F * strength * (0.72F + 0.28F * Mth.sin(motion / 150.0F + a0 * DEG * 3.0F));
            float glow1 = 0.85F * strength * (0.72F + 0.28F * Mth.sin(motion / 150.0F + a1 * DEG * 3.0F));
            // Elevations swell and shrink by up to 16 percent twice around the ring.
            float lift0 = 1.0F + 0.16F * Mth.sin(motion / 700.0F + a0 * DEG * 2.0F);
            float lift1 = 1.0F + 0.16F * Mth.sin(motion / 700.0F + a1 * DEG * 2.0F);
            float u0 = sprite.getU0() + du * (seg % TILE_COLUMNS);
            for (int row = 0; row + 1 < rows.length; row++) {
                // V maps the −3..40 degree span onto one sprite height.
                float sv0 = sprite.getV1() - dv * (rows[row] - rows[0]) / (rows[rows.length - 1] - rows[0]);
                float sv1 = sprite.getV1() - dv * (rows[row + 1] - rows[0]) / (rows[rows.length - 1] - rows[0]);
                // Tones are multiplied by the show colour; a white colour leaves them unchanged,
                // because x × 255 / 255 = x.
                put(a0, rows[row] * lift0, u0, sv0, shade(multiply(tones[row], color), glow0 * fades[row]));
                put(a0, rows[row + 1] * lift0, u0, sv1, shade(multiply(tones[row + 1], color), glow0 * fades[row + 1]));
                put(a1, rows[row + 1] * lift1, u0 + du, sv1, shade(multiply(tones[row + 1], color), glow1 * fades[row + 1]));
                put(a1, rows[row] * lift1, u0 + du, sv0, shade(multiply(tones[row], color), glow1 * fades[row]));
                quads++;
            }
        }
    }

    /** Multiplies two RGB colours channel by channel. */
    private static int multiply(int a, int b) {
        // Integer division by 255 rounds down; example: 0x80 × 0x80 = 16384, and 16384 / 255 = 64
        // = 0x40.
        return (a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255 << 16 | (a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255 << 8
            | (a & 0xFF) * (b & 0xFF) / 255;
    }

    /** Slanted streaks hanging from groups around the sky. */
    private static void veils(TextureAtlasSprite sprite, float strength, float time, int color) {
        // Frame with heading 0 at +x, unmirrored.
        origin = 0.0F;
        turn = 1.0F;
        float motion = Quality.skyMotion() ? time : 0.0F;
        // 3 groups of 4 strands at low quality, otherwise 6 groups of 7.
        int groups = Quality.low() ? 3 : 6;
        int strands = Quality.low() ? 4 : 7;
        float[] fades = {0.0F, 0.9F, 1.0F, 0.55F, 0.0F};
        float vStep = (sprite.getV1() - sprite.getV0()) / (fades.length - 1);
        for (int group = 0; group < groups; group++) {
            // Groups are evenly spaced, jittered by up to 40 degrees, and drift 0.006 degrees per
            // tick, about one degree every 167 ticks.
            float heading = group * 360.0F / groups + 40.0F * unit(group, 41) + motion * 0.006F;
            // Strands hang from 31 to 44 degrees toward a bottom 6 to 12 degrees up; each one
            // covers 65 to 100 percent of that drop.
            float top = 31.0F + 13.0F * unit(group, 42);
            float bottom = 6.0F + 6.0F * unit(group, 43);
            float spread = 9.0F + 8.0F * unit(group, 44);
            for (int strand = 0; strand < strands; strand++) {
                // A strand's place in its group runs from −1 to 1; outer strands are up to 60
                // percent dimmer.
                float across = (strand + 0.5F) / strands * 2.0F - 1.0F;
                // A slant of 9 to 15 degrees; negating sin and cos makes the strand run downward
                // from its top.
                float slant = (9.0F + 6.0F * unit(group * 7 + strand, 45)) * DEG;
                float length = (top - bottom) * (0.65F + 0.35F * unit(group * 7 + strand, 46));
                float alpha = 0.34F * strength * (0.6F + 0.4F * Mth.sin(motion / 47.0F + group * 1.3F + strand * 0.9F))
                    * (1.0F - 0.6F * across * across);
                float width = 1.1F + 0.9F * unit(group * 7 + strand, 47);
                float sin = -Mth.sin(slant);
                float cos = -Mth.cos(slant);
                float start = heading + across * spread;
                // Four segments per strand whose alpha goes 0, 0.9, 1, 0.55, 0, so both ends
                // vanish; each segment widens from `width` to 1.2 × `width`.
                for (int k = 0; k + 1 < fades.length; k++) {
                    float d0 = length * k / (fades.length - 1);
                    float d1 = length * (k + 1) / (fades.length - 1);
                    ribbon(start + d0 * sin, top + d0 * cos, width, shade(color, alpha * fades[k]),
                        start + d1 * sin, top + d1 * cos, width * 1.2F, shade(color, alpha * fades[k + 1]),
                        sin, cos, sprite.getU0(), sprite.getU1(), sprite.getV0() + vStep * k, sprite.getV0() + vStep * (k + 1));
                }
            }
        }
    }

    /** Long thin arcs crossing the sky overhead. */
    private static void jets(TextureAtlasSprite sprite, float strength, float time, int color) {
        float motion = Quality.skyMotion() ? time : 0.0F;
        // 4 arcs of 14 segments at low quality, otherwise 8 of 24.
        int count = Quality.low() ? 4 : 8;
        int segments = Quality.low() ? 14 : 24;
        float vStep = (sprite.getV1() - sprite.getV0()) / 4.0F;
        for (int i = 0; i < count; i++) {
            // Arc planes are spread evenly over ±62 degrees of tilt, each jittered by up to ±4.5
            // degrees.
            float heading = (-62.0F + 124.0F * (i + 0.5F) / count + 9.0F * (unit(i, 51) - 0.5F)) * DEG;
            // Half-width of 1.3 to 2.8 degrees, narrowed by sin(a) toward the arc ends.
            float spread = (1.3F + 1.5F * unit(i, 52)) * DEG;
            float speed = 0.012F + 0.008F * unit(i, 53);
            float peak = 0.3F * strength * (0.6F + 0.4F * unit(i, 54));
            float waves = 3.0F + 3.0F * unit(i, 55);
            float sin = Mth.sin(heading);
            float cos = Mth.cos(heading);
            for (int seg = 0; seg < segments; seg++) {
                // Each arc runs from 10 to 170 degrees, rising near the +x horizon, passing
                // overhead in its tilted plane and setting near −x.
                float a0 = (10.0F + 160.0F * seg / segments) * DEG;
                float a1 = (10.0F + 160.0F * (seg + 1) / segments) * DEG;
                int k0 = shade(color, jetValue(peak, a0, motion, speed, waves, i));
                int k1 = shade(color, jetValue(peak, a1, motion, speed, waves, i));
                // V advances a quarter of the sprite per segment and repeats every four segments.
                float sv0 = sprite.getV0() + vStep * (seg % 4);
                float sv1 = sv0 + vStep;
                float w0 = spread * Mth.sin(a0);
                float w1 = spread * Mth.sin(a1);
                jet(a0, sin, cos, -w0, sprite.getU0(), sv0, k0);
                jet(a1, sin, cos, -w1, sprite.getU0(), sv1, k1);
                jet(a1, sin, cos, w1, sprite.getU1(), sv1, k1);
                jet(a0, sin, cos, w0, sprite.getU1(), sv0, k0);
                quads++;
            }
        }
    }

    /** Jet alpha along its arc, with travelling bright patches. */
    private static float jetValue(float peak, float angle, float motion, float speed, float waves, int index) {
        // A wave with `waves` crests along the arc, travelling at `speed` with motion.
        float wave = Mth.sin(waves * angle - motion * speed * waves + index * 1.7F);
        // The arc dims toward its ends as sin^0.8. Crest brightness adds up to 70 percent on top
        // of a 30 percent floor.
        return peak * (float) Math.pow(Math.max(0.0F, Mth.sin(angle)), 0.8F)
            * (0.3F + 0.7F * Math.max(0.0F, wave) * Math.max(0.0F, wave));
    }

    /** Puts a vertex of a jet arc on the dome. */
    private static void jet(float angle, float sin, float cos, float offset, float u, float v, int color) {
        // At tilt 0 the arc lies in the x-y plane with the offset along z. The tilt turns that
        // plane about x, and normalising puts the widened point back on the dome.
        float x = Mth.cos(angle);
        float y = Mth.sin(angle) * cos - offset * sin;
        float z = Mth.sin(angle) * sin + offset * cos;
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        builder.addVertex(x / length * RADIUS, y / length * RADIUS, z / length * RADIUS).setUv(u, v).setColor(lit(color));
    }

    /** The bolt's brightness at a tick, or zero outside its life. */
    private static float flash(Bolt bolt, long instant) {
        // Age in whole ticks indexes the shape; before the start or past the end the result is
        // zero.
        int age = (int) (instant - bolt.start());
        return age >= 0 && age < bolt.shape().length ? bolt.shape()[age] * bolt.power() : 0.0F;
    }

    /**
     * Stacks soft blobs for one flash: an optional huge wash, a wide halo, the main patch and a
     * small whitened core. Different seed offsets give each blob its own ragged outline.
     */
    private static void lightning(Bolt bolt, TextureAtlasSprite sprite, long instant) {
        float flash = flash(bolt, instant);
        // A nearly dark tick adds no quads.
        if (flash <= 0.01F) {
            return;
        }
        // Centring the frame on the bolt's azimuth lets every blob sit at heading 0.
        origin = bolt.azimuth();
        turn = 1.0F;
        float r = (bolt.color() >> 16 & 0xFF) / 255.0F;
        float g = (bolt.color() >> 8 & 0xFF) / 255.0F;
        float b = (bolt.color() & 0xFF) / 255.0F;
        float width = bolt.width();
        float height = width * 0.55F;
        float u = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float v = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // A forked bolt over a shader pack also lights a large region 105 × 48 degrees around 30
        // degrees of elevation.
        if (bolt.forked() && RenderCompat.shaderPack()) {
            blob(0.0F, 30.0F, 105.0F, 48.0F, argb(r, g, b, Math.min(1.0F, 0.42F * flash)), bolt.seed() + 9, u, v);
        }
        // The glow setting adds a halo 2.4 times wider and 2.1 times taller, raised slightly.
        if (Quality.glow()) {
            blob(0.0F, bolt.elevation() + height * 0.2F, width * 2.4F, height * 2.1F,
                argb(r, g, b, Math.min(1.0F, 0.3F * flash)), bolt.seed() + 7, u, v);
        }
        blob(0.0F, bolt.elevation(), width, height, argb(r, g, b, Math.min(1.0F, 0.75F * flash)), bolt.seed(), u, v);
        // The core is 45 percent of the patch, 70 percent of the way to white, and much dimmer for
        // flashes inside cloud.
        blob(0.0F, bolt.elevation(), width * 0.45F, height * 0.45F,
            argb(Mth.lerp(0.7F, r, 1.0F), Mth.lerp(0.7F, g, 1.0F), Mth.lerp(0.7F, b, 1.0F),
                Math.min(1.0F, (bolt.inCloud() ? 0.28F : 0.7F) * flash)), bolt.seed() + 3, u, v);
    }

    /** A ragged soft ellipse of light fading outward. */
    private static void blob(float azimuth, float elevation, float width, float height, int color, int seed, float u, float v) {
        // Rings at 0, 0.34, 0.68 and 1 of the radius with alpha weights 1, 0.62, 0.24 and 0; the
        // innermost quads collapse to triangles at the centre.
        int segments = Quality.low() ? 10 : 16;
        // Headings are stretched by 1/cos(elevation), floored at 0.3, so the blob keeps its width
        // higher up.
        float stretch = 1.0F / Math.max(0.3F, Mth.cos(elevation * DEG));
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        float[] rings = {0.0F, 0.34F, 0.68F, 1.0F};
        float[] fades = {1.0F, 0.62F, 0.24F, 0.0F};
        for (int seg = 0; seg < segments; seg++) {
            float a0 = Mth.TWO_PI * seg / segments;
            float a1 = Mth.TWO_PI * (seg + 1) / segments;
            // Each spoke's radius varies from 0.78 to 1.22 by hash; the last spoke wraps to the
            // first so the outline closes.
            float r0 = 0.78F + 0.44F * unit(seed + seg, 21);
            float r1 = 0.78F + 0.44F * unit(seed + (seg + 1) % segments, 21);
            for (int k = 0; k + 1 < rings.length; k++) {
                // Each ring's alpha scales the colour's own alpha; the RGB stays the same.
                int inner = Math.round(alpha * fades[k]) << 24 | rgb;
                int outer = Math.round(alpha * fades[k + 1]) << 24 | rgb;
                put(azimuth + Mth.cos(a0) * width * rings[k] * r0 * stretch, elevation + Mth.sin(a0) * height * rings[k] * r0, u, v, inner);
                put(azimuth + Mth.cos(a0) * width * rings[k + 1] * r0 * stretch, elevation + Mth.sin(a0) * height * rings[k + 1] * r0, u, v, outer);
                put(azimuth + Mth.cos(a1) * width * rings[k + 1] * r1 * stretch, elevation + Mth.sin(a1) * height * rings[k + 1] * r1, u, v, outer);
                put(azimuth + Mth.cos(a1) * width * rings[k] * r1 * stretch, elevation + Mth.sin(a1) * height * rings[k] * r1, u, v, inner);
                quads++;
            }
        }
    }

    /**
     * Packs clamped 0..1 channels into ARGB bytes.
     */
    private static int argb(float r, float g, float b, float a) {
        return Math.round(Mth.clamp(a, 0.0F, 1.0F) * 255.0F) << 24
            | Math.round(Mth.clamp(r, 0.0F, 1.0F) * 255.0F) << 16
            | Math.round(Mth.clamp(g, 0.0F, 1.0F) * 255.0F) << 8 | Math.round(Mth.clamp(b, 0.0F, 1.0F) * 255.0F);
    }

    /**
     * Meteors streaking away from the radiant. Each tick of the last {@link #FALL_LIFE} may have
     * started one, decided by hashing the tick, so the falls need no stored state.
     */
    private static void starFall(TextureAtlasSprite sprite, TextureAtlasSprite spark, float strength, float time) {
        // Unit direction to the radiant, built the same way `put` places a heading and elevation
        // in an unrotated frame.
        float cos = Mth.cos(RADIANT_HEIGHT * DEG);
        Vector3f axis = new Vector3f(cos * Mth.cos(RADIANT_AZIMUTH * DEG), Mth.sin(RADIANT_HEIGHT * DEG),
            cos * Mth.sin(RADIANT_AZIMUTH * DEG));
        // Horizontal perpendicular to the radiant and the vertical completing the frame; the
        // radiant is not vertical, so the cross product is well defined.
        Vector3f across = new Vector3f(axis).cross(0.0F, 1.0F, 0.0F).normalize();
        Vector3f up = new Vector3f(axis).cross(across).normalize();
        // Chance per tick that a fall starts; if `Quality.count` returns all 720 per minute, that
        // is 720 / 1200 = 0.6 at full strength.
        float chance = Quality.count(FALLS_PER_MINUTE) / 1200.0F * strength;
        // Trail segments per meteor: 6, 4 or 3 by quality.
        int segments = Quality.high() ? 6 : Quality.low() ? 3 : 4;
        // Scans the 41 ticks from `now − FALL_LIFE` to `now`; every lifetime below is shorter than
        // 40 ticks, so no live fall is missed.
        long now = (long) Math.floor(time);
        for (long tick = now - FALL_LIFE; tick <= now; tick += 1L) {
            // The tick is the meteor's identity, so each build recreates the same meteors from
            // hashes.
            int id = (int) tick;
            // Density drifts between 0.65 and 1.35 over hundreds of ticks, making bursts and
            // lulls; when chance × density reaches 1, every tick starts one.
            float density = 0.65F + 0.7F * smooth(0.5F + 0.5F * Mth.sin(tick / 230.0F) * Mth.cos(tick / 71.0F + 1.3F));
            if (unit(id, 61) >= chance * density) {
                continue;
            }
            // One fall in ten is bright, living 26 to 38 ticks; the rest live 9 to 24.
            boolean bright = unit(id, 62) < 0.1F;
            float life = bright ? 26.0F + 12.0F * unit(id, 63) : 9.0F + 15.0F * unit(id, 63);
            // Age uses fractional time, so heads move between ticks.
            float age = time - tick;
            if (age < 0.0F || age >= life) {
                continue;
            }
            // Direction around the radiant; start is 8 to 70 degrees out, biased close by the 1.6
            // power.
            float angle = unit(id, 64) * Mth.TWO_PI;
            float start = 8.0F + 62.0F * (float) Math.pow(unit(id, 65), 1.6);
            // Bright trails run 24 to 40 degrees and faint ones 9 to 26, scaled from 0.6 to 1.2 by
            // how far out they start.
            float length = (bright ? 24.0F + 16.0F * unit(id, 66) : 9.0F + 17.0F * unit(id, 66))
                * (0.6F + 0.6F * start / 70.0F);
            // Skip falls that would end below the horizon.
            if (heightOf(axis, across, up, start + length, angle) < 0.05F) {
                continue;
            }
            // Fades in over the first seventh of life and out over the last sixth for bright falls
            // or 1/3.5 for faint ones; faint falls are also weighted 0.4 to 1.
            float progress = age / life;
            float weight = bright ? 1.0F : 0.4F + 0.6F * Mth.square(unit(id, 71));
            float alpha = Mth.clamp(progress * 7.0F, 0.0F, 1.0F)
                * Mth.clamp((1.0F - progress) * (bright ? 6.0F : 3.5F), 0.0F, 1.0F) * strength * weight;
            // The head travels from start to start + length; the tail trails 45 to 70 percent of
            // the length behind it but never before the start.
            float head = start + length * progress;
            float tail = Math.max(start, head - length * (0.45F + 0.25F * unit(id, 67)));
            float pick = unit(id, 68);
            int tone;
            // Walks the cumulative shares to the first one at or above the pick; the loop bound
            // keeps the last row as the fallback.
            for (tone = 0; tone < FALL_SHARES.length - 1 && pick > FALL_SHARES[tone]; tone++) {}
            int hot = FALL_TONES[tone][0];
            int cool = FALL_TONES[tone][1];
            // Bright falls are one degree wide; faint ones are 0.48 to 0.64, thinner when dimmer,
            // and all widen 20 percent at low quality.
            float width = (bright ? 1.0F : (0.48F + 0.16F * unit(id, 69)) * (0.7F + 0.3F * weight))
                * (Quality.low() ? 1.2F : 1.0F);
            // Segments go tail to head: width grows from 55 to 100 percent, colour shifts from
            // cool to hot with t², and alpha rises from 0.15 to 1 as t^1.5.
            for (int seg = 0; seg < segments; seg++) {
                float t0 = (float) seg / segments;
                float t1 = (float) (seg + 1) / segments;
                float d0 = Mth.lerp(t0, tail, head);
                float d1 = Mth.lerp(t1, tail, head);
                float w0 = width * (0.55F + 0.45F * t0);
                float w1 = width * (0.55F + 0.45F * t1);
                float u0 = Mth.lerp(t0, sprite.getU0(), sprite.getU1());
                float u1 = Mth.lerp(t1, sprite.getU0(), sprite.getU1());
                int k0 = shade(Rgb.mix(cool, hot, t0 * t0), alpha * (0.15F + 0.85F * t0 * (float) Math.sqrt(t0)));
                int k1 = shade(Rgb.mix(cool, hot, t1 * t1), alpha * (0.15F + 0.85F * t1 * (float) Math.sqrt(t1)));
                // A circle d degrees from the axis has a circumference proportional to sin(d), so
                // dividing turns a width in degrees into an angle around the axis; the 0.05 floor
                // prevents blow-up near the radiant.
                float s0 = w0 * DEG / Math.max(0.05F, Mth.sin(d0 * DEG));
                float s1 = w1 * DEG / Math.max(0.05F, Mth.sin(d1 * DEG));
                around(axis, across, up, d0, angle - s0, u0, sprite.getV0(), k0);
                around(axis, across, up, d1, angle - s1, u1, sprite.getV0(), k1);
                around(axis, across, up, d1, angle + s1, u1, sprite.getV1(), k1);
                around(axis, across, up, d0, angle + s0, u0, sprite.getV1(), k0);
                quads++;
            }
            // Bright falls flare and throw sparks near the end.
            float flare = bright ? smooth((progress - 0.7F) / 0.22F) : 0.0F;
            // Every head gets a spark; bright falls use a larger one, and the flare grows it by up
            // to 2.3 times between 70 and 92 percent of life.
            glintAt(spark, axis, across, up, head, angle,
                (bright ? 1.9F : 0.95F * (0.6F + 0.4F * weight)) * (1.0F + 1.3F * flare), shade(hot, alpha));
            // With the glow setting, the flare also throws three sparks ahead of the head, 1.6
            // degrees apart across the path, reaching further as the flare grows.
            if (flare > 0.0F && Quality.glow()) {
                for (int k = 0; k < 3; k++) {
                    float reach = 0.6F + 2.4F * flare;
                    float side = (k - 1) * 1.6F * DEG / Math.max(0.05F, Mth.sin(head * DEG));
                    glintAt(spark, axis, across, up,
                        head + reach * (0.6F + 0.4F * unit(id, 70 + k)), angle + side * reach, 0.45F,
                        shade(cool, alpha * (1.0F - 0.5F * flare)));
                }
            }
        }
    }

    /** A square sprite at a distance in degrees and angle in radians around the axis. */
    private static void glintAt(TextureAtlasSprite sprite, Vector3f axis, Vector3f across, Vector3f up,
        float distance, float angle, float size, int color) {
        // Half-width converted to an angle around the axis the same way as the trail, so the
        // square keeps its size at any distance from the radiant.
        float spread = size * DEG / Math.max(0.05F, Mth.sin(distance * DEG));
        around(axis, across, up, distance - size, angle - spread, sprite.getU0(), sprite.getV0(), color);
        around(axis, across, up, distance + size, angle - spread, sprite.getU1(), sprite.getV0(), color);
        around(axis, across, up, distance + size, angle + spread, sprite.getU1(), sprite.getV1(), color);
        around(axis, across, up, distance - size, angle + spread, sprite.getU0(), sprite.getV1(), color);
        quads++;
    }

    /** The height, as a unit direction's y, of a point placed like {@link #around}. */
    private static float heightOf(Vector3f axis, Vector3f across, Vector3f up, float distance, float angle) {
        // The y of the unit direction `around` would build; 0.05 corresponds to about 2.9 degrees
        // above the horizon.
        return axis.y * Mth.cos(distance * DEG)
            + (across.y * Mth.cos(angle) + up.y * Mth.sin(angle)) * Mth.sin(distance * DEG);
    }

    /** Puts a vertex on the dome at a heading and elevation in degrees, in the current wash frame. */
    private static void put(float theta, float degrees, float u, float v, int color) {
        // Spherical placement: elevation sets height and ring radius, and the heading is turned
        // through the current `origin`/`turn` frame.
        float scale = Mth.cos(degrees * DEG) * RADIUS;
        float arch = origin + theta * DEG * turn;

        builder.addVertex(scale * Mth.cos(arch), Mth.sin(degrees * DEG) * RADIUS, scale * Mth.sin(arch))
            .setUv(u, v)
            .setColor(lit(color));
    }

    /** Folds alpha into the colour, since the pipeline blends additively. */
    private static int lit(int color) {
        // Fully opaque colours pass through unchanged.
        int alpha = color >>> 24;
        if (alpha == 255) {
            return color;
        }
        // Premultiplies and forces alpha to 255; example: 0x80FF8000 becomes red 255 × 128 / 255 =
        // 128 and green 128 × 128 / 255 = 64, giving 0xFF804000.
        return 0xFF000000
            | ((((color >> 16) & 0xFF) * alpha / 255) << 16)
            | ((((color >> 8) & 0xFF) * alpha / 255) << 8)
            | ((color & 0xFF) * alpha / 255);
    }

    /** A colour between cool, silver and warm by key, tinted and with the given alpha. */
    private static int tone(float key, float alpha, float tintR, float tintG, float tintB) {
        // Keys below 0.5 blend cool to silver, the rest silver to warm; example: key 0.25 gives u
        // = 0.5 and red (0.56 + 0.86) / 2 = 0.71 before tinting.
        float[] from = key < 0.5F ? COOL : SILVER;
        float[] to = key < 0.5F ? SILVER : WARM;
        float u = key < 0.5F ? key * 2.0F : (key - 0.5F) * 2.0F;
        int red = Math.round(Mth.lerp(u, from[0], to[0]) * tintR * 255.0F);
        int green = Math.round(Mth.lerp(u, from[1], to[1]) * tintG * 255.0F);
        int blue = Math.round(Mth.lerp(u, from[2], to[2]) * tintB * 255.0F);
        // Alpha is clamped; channels stay within 0..255 because palette values and tints are at
        // most 1.
        return Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.156, 0.5 gives 0.5, and inputs at or beyond 1
     * give 1.
     */
    private static float smooth(float v) {
        float u = Mth.clamp(v, 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    /** A deterministic value in [0, 1] from two integers. */
    private static float unit(int a, int b) {
        // The same pair always yields the same value; `b` picks an independent stream, so one
        // index can feed several unrelated random choices.
        int hash = a * 374761393 + b * 668265263;
        hash = (hash ^ (hash >>> 13)) * 1274126177;
        // Keeps 16 hash bits, so the result runs from 0 to 1 inclusive.
        return ((hash ^ (hash >>> 16)) & 0xFFFF) / 65535.0F;
    }
}
