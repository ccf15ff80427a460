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

import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The sky of an Underdeep place: a painted sphere for the place the camera is
 * in, and live glows drawn additively over it.
 */
public final class DeepSky {
    private static final float RADIUS = 100.0F;
    /** Divisions of the sphere around and across. */
    private static final int AROUND = 72, ACROSS = 36;

    /** The painted sphere, blended translucently. */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/deep_sky"))
        .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** The live part, with the lightning blend. */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/deep_sky_glow"))
        .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** The id used when there is no place at all. */
    private static final String NOWHERE = "-";

    private static @Nullable String built;
    private static int builtQuality = -1;
    private static @Nullable CompletableFuture<int[]> pending;
    private static @Nullable String pendingFor;
    private static int pendingWidth;
    private static @Nullable DynamicTexture texture;
    private static @Nullable String textureFor;

    private static @Nullable GpuBuffer sphere;
    private static int sphereIndices;

    /** The live glows, drawn additively over the painting. */
    private static @Nullable GpuBuffer live;
    private static int liveQuads;
    private static long shownAt;

    /** Whether the deep sky is drawn. */
    public static boolean enabled = true;
    /** Quads in the last live build. */
    public static int quads;
    /** Time the last live build took, in nanoseconds. */
    public static long nanos;

    private DeepSky() {}

    /** True in an Underdeep place. */
    public static boolean active(@Nullable ClientLevel level) {
        return level != null && DeepRoad.UNDERDEEP.equals(SpaceEye.space(level));
    }

    // ================================================================== //
    // Building
    // ================================================================== //

    private static @Nullable FarPlace place() {
        // The place is looked up on the deep road at the camera's x and z.
        Vec3 at = SpaceEye.position();
        return FarPlaces.at(FarRoads.DEEP, at.x, at.z);
    }

    /**
     * Rebuilds the sphere, the painting and the live part as needed, and
     * releases them once the level is no longer an Underdeep one.
     */
    public static void prepare(@Nullable ClientLevel level) {
        // Disabling, or a null level, only drops the live part. The sphere and painting are
        // released only when a real level is not an Underdeep one, so turning the sky back on
        // needs no repaint.
        if (!enabled || !active(level)) {
            closeLive();
            if (built != null && level != null && !active(level)) close();
            return;
        }

        try {
            FarPlace place = place();
            String id = place == null ? NOWHERE : place.id();
            int quality = Quality.version();

            if (!id.equals(built) || quality != builtQuality || sphere == null) {
                built = id;
                builtQuality = quality;
                liveStale = true;
                if (sphere == null) buildSphere();
                request(place);
            }

            // Take the painting once it is ready, unless the place changed
            // while it was being painted.
            if (pending != null && pending.isDone()) {
                CompletableFuture<int[]> done = pending;
                pending = null;
                int[] pixels = done.join();
                if (id.equals(pendingFor)) {
                    if (texture != null) texture.close();
                    // The painting is twice as wide as it is high, so 2048 wide gives 2048 by
                    // 1024. pendingWidth is set together with pendingFor in request, so it always
                    // matches the pixels taken here.
                    texture = SkyMesh.texture("deep sky " + id, pixels, pendingWidth, pendingWidth / 2);
                    textureFor = id;
                    shownAt = Util.getMillis();
                } else {
                    // It was for somewhere else: ask again for this one.
                    request(place);
                }
            }

            // Rebuild the live part every few calls, or at once when it is
            // stale or the place changed.
            if (liveStale || ++liveAge >= Math.min(Quality.skyEvery(), 3) || !id.equals(liveFor)) {
                long start = System.nanoTime();
                buildLive(level, place);
                nanos = System.nanoTime() - start;
                liveAge = 0;
                liveStale = false;
                liveFor = id;
            }
        } catch (RuntimeException failed) {
            // Drop the live part and try again next time.
            ModCommon.LOGGER.warn("Underdeep sky could not be built", failed);
            closeLive();
            liveStale = true;
        }
    }

    /** Paints the place on another thread, unless it is already painted or a
     *  painting is still pending. */
    public static void request(@Nullable FarPlace place) {
        String id = place == null ? NOWHERE : place.id();
        // A texture for the same id is kept, so a quality change alone does not repaint a place
        // that is already painted.
        if (id.equals(textureFor) && texture != null) return;
        // Only one painting runs at a time. A request made while one is pending is dropped, and
        // prepare asks again when the stale result comes back.
        if (pending != null) return;
        int width = Quality.high() ? 2048 : 1024;
        pendingFor = id;
        pendingWidth = width;
        // The worker reads only the captured place, width and id, never the static fields. Those
        // can change on the render thread while the painting runs.
        pending = CompletableFuture.supplyAsync(() -> {
            long start = System.currentTimeMillis();
            int[] pixels = paint(place, width, width / 2);
            ModCommon.LOGGER.debug("Underdeep sky of {} drawn in {} ms ({}x{})",
                id, System.currentTimeMillis() - start, width, width / 2);
            return pixels;
        });
    }

    // ================================================================== //
    // The painting
    // ================================================================== //

    /** The depths at which each layer begins, and each layer's tone. */
    private static final float[] TOPS = {0F, 35F, 410F, 660F, 2700F, 2891F, 5150F};
    private static final int[] TONES = {0x3A2A24, 0x3E5230, 0x2A4CA8, 0x8A6430, 0x4A2838, 0xC05A18, 0xF0B060};

    /**
     * Paints the sky of a place into width by height pixels.
     */
    static int[] paint(@Nullable FarPlace place, int width, int height) {
        int[] out = new int[width * height];
        // These are identity comparisons with the DeepPlaces constants.
        boolean ringwooditeSea = place == DeepPlaces.RINGWOODITE_SEA;
        boolean bridgmanite = place == DeepPlaces.BRIDGMANITE_HALLS;
        // With no place, the sky is painted as if looking from a depth of 3000.
        float reach = place == null ? 3000.0F : place.distance();

        for (int y = 0; y < height; y++) {
            double v = (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                Vec3 dir = StellarNebula.direction((x + 0.5) / width, v);
                // The clamp keeps asin from returning NaN when rounding puts dir.y just outside
                // -1..1.
                double elevation = Math.toDegrees(Math.asin(Mth.clamp(dir.y, -1, 1)));

                // The rock's texture, and a wobble on the depth each direction
                // looks into, so the layer lines are not straight.
                double rock = StellarNebula.fbm(dir.x * 3, dir.y * 3, dir.z * 3, 4);
                double strata = (StellarNebula.fbm(dir.x * 2, dir.y * 2 + 5, dir.z * 2, 3) - 0.5) * 12.0
                    + (StellarNebula.fbm(dir.x * 9, dir.y * 9, dir.z * 9 + 3, 2) - 0.5) * 4.0;
                // strata shifts the elevation, in degrees, before it is turned into a depth, so
                // the layer lines wander.
                float seen = DeepSky.seen(reach, elevation + strata);
                int tone = DeepSky.layer(seen);
                // Banded relief, stronger where the continents field is high.
                double relief = StellarNebula.fbm(dir.x * 2.5, dir.y * 26, dir.z * 2.5, 3);
                double continents = StellarNebula.smooth(0.3, 0.7,
                    StellarNebula.fbm(dir.x * 1.6 + 20, dir.y * 3.2, dir.z * 1.6, 3));
                // This is 0.1 + 0.32 rock + 0.24 relief, scaled by 0.55 to 1.2 with continents.
                // With rock and relief at 0.5 it gives about 0.21 where continents is 0 and 0.46
                // where it is 1.
                double land = (0.1 + 0.32 * rock + 0.24 * relief) * (0.55 + 0.65 * continents);

                // The rock fades going up, and is strongest at the horizon.
                double limb = StellarNebula.smooth(15, 50, elevation);
                double horizon = 1.0 - StellarNebula.smooth(0, 35, Math.abs(elevation));
                int pixel = StellarNebula.add(
                    StellarNebula.scale(tone, (float) (land * (1 - 0.75 * limb)
                        * (0.75 + 0.35 * horizon))),
                    // A dim glow overhead.
                    StellarNebula.scale(ringwooditeSea ? 0x0E1428 : 0x160806,
                        (float) (limb * (0.55 + 0.6 * rock))));

                // Bright lines where the seen depth crosses a layer top.
                for (float top : TOPS) {
                    // The top at 0 gets no line. seen clamps to 0 high above the horizon, so a
                    // line there would light that whole region.
                    if (top <= 0) continue;
                    // The tolerance grows with elevation because depth changes faster away from
                    // the horizon, which keeps the lines thin. At 0° the tolerance is 4. At 30° it
                    // is 30, while depth changes about 50 per degree there.
                    float miss = Math.abs(seen - top) / Math.max(4,
                        (float) Math.abs(elevation) * 0.9f + 3f);
                    if (miss >= 1f) continue;
                    double visit = (1.0 - miss) * 0.22 * (1.0 - limb);
                    pixel = StellarNebula.add(pixel,
                        StellarNebula.scale(DeepSky.layer(top), (float) visit));
                }

                // Glowing veins in patches, brighter toward the zenith.
                double ridge = 1.0
                    - Math.abs(StellarNebula.fbm(dir.x * 4 + 3, dir.y * 4, dir.z * 4 - 2, 4) * 2 - 1);
                double patches = StellarNebula.smooth(0.5, 0.68,
                    StellarNebula.fbm(dir.x * 1.3 - 4, dir.y * 1.3, dir.z * 1.3 + 2, 2));
                double core = StellarNebula.smooth(0.955, 0.995, ridge) * patches;
                double halo = StellarNebula.smooth(0.86, 0.995, ridge) * patches;
                // The veins are 0.4 as bright at the horizon and full brightness overhead.
                double lift = 0.4 + 0.6 * limb;
                pixel = StellarNebula.add(pixel,
                    StellarNebula.scale(ringwooditeSea ? 0x1E3C70 : 0x5A1806, (float) (halo * 0.5 * lift)));
                pixel = StellarNebula.add(pixel,
                    StellarNebula.scale(ringwooditeSea ? 0x9CC8FF : 0xFF9A40, (float) (core * 0.6 * lift)));
                // A warm glow from below, hottest straight down.
                pixel = StellarNebula.add(pixel, StellarNebula.scale(0x8A3008,
                    (float) (StellarNebula.smooth(-15, -88, elevation) * 0.55
                        * (0.65 + 0.55 * StellarNebula.fbm(dir.x * 5 - 7, dir.y * 5, dir.z * 5, 3)))));
                pixel = StellarNebula.add(pixel, StellarNebula.scale(0xE08A3C,
                    (float) (StellarNebula.smooth(-60, -90, elevation) * 0.35)));

                // On the sea: a blue wash, ducts overhead, and scattered points
                // of light near the horizon.
                if (ringwooditeSea) {
                    double scatter = (0.3 + 0.7 * StellarNebula.fbm(dir.x * 2.2 + 9, dir.y * 2.2,
                            dir.z * 2.2 + 1, 4))
                        * (0.35 + 0.65 * horizon);
                    pixel = Rgb.mix(pixel, 0x1C3A88, (float) (0.55 * (scatter
                        * (1.0 - StellarNebula.smooth(-25, -65, elevation)))));
                    double duct = StellarNebula.smooth(10, 45, elevation)
                        * StellarNebula.smooth(0.6, 0.85,
                            StellarNebula.fbm(dir.x * 2.6 + 11, dir.y * 7, dir.z * 2.6 - 6, 4));
                    pixel = StellarNebula.add(pixel,
                        StellarNebula.scale(0x9CC0F0, (float) (duct * 0.35)));
                    double glow = StellarNebula.smooth(0.78, 0.95,
                        StellarNebula.fbm(dir.x * 38, dir.y * 3, dir.z * 38, 2));
                    pixel = StellarNebula.add(pixel,
                        StellarNebula.scale(0x6AA8FF, (float) (glow * 0.3 * horizon * continents)));
                }
                // The order matters. Halls and lands are painted first, and the cliffs go on last
                // so they cover them.
                if (bridgmanite) pixel = DeepHallsSky.paint(pixel, dir, elevation, horizon);
                pixel = DeepLandsSky.paint(place, pixel, dir, elevation, horizon);
                // Whole places bring their own ground; the rest get the cliffs.
                if (!DeepLandsSky.whole(place))
                    pixel = cliffs(pixel, dir, elevation, reach, ringwooditeSea);

                out[y * width + x] = StellarNebula.dither(pixel, x, y);
            }
        }
        return out;
    }

    /** A terraced cliff line around the horizon: a glow above its edge and
     *  the rock face below it. */
    private static int cliffs(int base, Vec3 dir, double elevation, float depth, boolean sea) {
        // This is the horizontal length of the direction. It is near zero only straight up or
        // down.
        double flat = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Straight up or down has no bearing, and the cliffs only span a band
        // of elevations.
        if (flat < 1.0E-6 || elevation > 40 || elevation < -55) return base;

        // The bearing is flattened to unit length, so the cliff edge depends only on direction
        // around the horizon, not on elevation.
        double x = dir.x / flat, z = dir.z / flat;
        // The edge's height by bearing, stepped into terraces and roughened.
        double plateau = StellarNebula.fbm(x * 2.1 + 40, z * 2.1, 7, 4);
        double ragged = StellarNebula.fbm(x * 14, z * 14, 3, 2) - 0.5;
        double steps = StellarNebula.smooth(0.3, 0.74, plateau) * TERRACES;
        // Each terrace stays flat for most of its step and rises only in the last 28 percent. With
        // steps at 2.5 the edge sits at 3 + 16 * 2 / 4 = 11°, plus up to about 2.2 times ragged.
        double edge = 3 + RISE * ((Math.floor(steps)
                + StellarNebula.smooth(0.72, 1.0, steps - Math.floor(steps)))
            / TERRACES) + RAGGED * ragged;
        int glow = sea ? 0x2C5AB8 : 0x8A3410;

        // The glow just above the edge.
        int out = StellarNebula.add(base, StellarNebula.scale(glow,
            (float) (StellarNebula.smooth(edge + 14, edge, elevation)
                * StellarNebula.smooth(edge - 1, edge + 0.5, elevation) * 0.28)));

        // The face below the edge.
        double shelf = StellarNebula.smooth(edge + 0.4, edge - 0.4, elevation)
            * StellarNebula.smooth(-55, -32, elevation);
        // Directions with no face return before the three extra noise lookups.
        if (shelf <= 0) return out;
        double grain = StellarNebula.fbm(x * 46, dir.y * 5, z * 46, 3);
        double band = StellarNebula.fbm(x * 7 + 3, dir.y * 38, z * 7, 2);
        // The face takes its tone from the same layer depths as the sky, so the cliff colours
        // match the strata.
        int rock = StellarNebula.scale(DeepSky.layer(DeepSky.seen(depth, elevation)), (float) (0.16
            + 0.22 * grain + 0.12 * StellarNebula.smooth(0.55, 0.75, band)));
        rock = Rgb.mix(rock, sea ? 0x060A16 : 0x0C0604, 0.35f);
        rock = StellarNebula.add(rock, StellarNebula.scale(glow,
            (float) (StellarNebula.smooth(edge, -40, elevation) * 0.35 * (0.6 + 0.4 * grain))));
        // A bright rim along the edge.
        rock = StellarNebula.add(rock, StellarNebula.scale(sea ? 0x8CC0FF : 0xFFA050,
            (float) (StellarNebula.smooth(1.6, 0, edge - elevation)
                * (0.35 + 0.4 * StellarNebula.smooth(0, 0.4, ragged)))));
        return Rgb.mix(out, rock, (float) shelf);
    }

    /** How high the terraces climb, in degrees. */
    private static final double RISE = 16.0;
    private static final double RAGGED = 2.2;
    /** Steps in the cliff. */
    private static final double TERRACES = 4.0;

    /** The depth seen looking out at an elevation in degrees: deeper below the
     *  horizon, shallower above, never below zero. */
    static float seen(float network, double elevation) {
        // Depth changes with the square of the elevation. With reach 3000, -30° gives about 3000 +
        // 744 = 3744, which falls in the sixth tone. +30° gives about 2256, which falls in the
        // fourth tone.
        double u = elevation / 1.1;
        return (float) Math.max(0, network - Math.signum(elevation) * u * u);
    }

    private static int layer(float depth) {
        int colour = TONES[0];
        // TOPS must stay ascending and as long as TONES, because the last top not above the depth
        // wins. A depth below 0 keeps TONES[0].
        for (int i = 0; i < TOPS.length; i++) if (depth >= TOPS[i]) colour = TONES[i];
        return colour;
    }

    private static void buildSphere() {
        // The buffer holds exactly 72 * 36 = 2592 quads of four vertices each.
        try (ByteBufferBuilder buffer = ByteBufferBuilder.exactlySized(
            AROUND * ACROSS * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(buffer, PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int row = 0; row < ACROSS; row++) {
                for (int col = 0; col < AROUND; col++) {
                    float u0 = col / (float) AROUND, u1 = (col + 1) / (float) AROUND;
                    float v0 = row / (float) ACROSS, v1 = (row + 1) / (float) ACROSS;
                    SkyMesh.corner(builder, u0, v0);
                    SkyMesh.corner(builder, u0, v1);
                    SkyMesh.corner(builder, u1, v1);
                    SkyMesh.corner(builder, u1, v0);
                }
            }
            try (MeshData data = builder.buildOrThrow()) {
                // The index count comes from the draw state and is later handed to drawIndexed.
                sphereIndices = data.drawState().indexCount();
                sphere = RenderSystem.getDevice().createBuffer(() -> "Deep sky sphere",
                    32, data.vertexBuffer());
            }
        }
    }

    // ================================================================== //
    // The live part
    // ================================================================== //

    private static void buildLive(ClientLevel level, @Nullable FarPlace place) {
        // The old live buffer is released first, so a failed build leaves none behind.
        closeLive();

        // Sample the middle of the canvas sprite, so the colour comes from
        // the vertices.
        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        TextureAtlasSprite sprite = atlas.getSprite(ModCommon.id("canvas"));
        float u = (sprite.getU0() + sprite.getU1()) / 2;
        float v = (sprite.getV0() + sprite.getV1()) / 2;

        // The buffer is sized for 4096 quads of four vertices. The shaft, rivers and lands
        // together share this room.
        try (ByteBufferBuilder buffer = ByteBufferBuilder.exactlySized(
            4096 * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(buffer, PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            SkyMesh mesh = new SkyMesh(builder, u, v);
            Vec3 eye = SpaceEye.position();
            // The clock wraps every hour, so the motion jumps once an hour. It stays at 0 when sky
            // motion is off, which freezes the motion.
            double clock = Quality.skyMotion() ? (Util.getMillis() % 3_600_000L) / 1000.0 : 0;

            // The arrival shaft, while riding a ship in a place that is not whole.
            var player = Minecraft.getInstance();
            if (place != null && !DeepLandsSky.whole(place) && player.player != null
                && player.player.getVehicle() instanceof ShipEntity ship)
                shaft(mesh, eye, place, ship, clock);
            // Rivers overhead on the ringwoodite sea.
            if (place == DeepPlaces.RINGWOODITE_SEA)
                rivers(mesh, eye, place, clock);
            DeepLandsSky.live(mesh, eye, place, clock);
            liveQuads = mesh.quads;
            quads = mesh.quads;

            // buildOrThrow throws on an empty mesh, so with no quads live stays null.
            if (mesh.quads > 0) {
                try (MeshData data = builder.buildOrThrow()) {
                    live = RenderSystem.getDevice().createBuffer(() -> "Deep sky live",
                        32, data.vertexBuffer());
                }
            }
        }
    }

    /**
     * A swaying shaft of light rising from the ship's arrival point, with a
     * few sparks climbing it.
     */
    private static void shaft(SkyMesh mesh, Vec3 eye, FarPlace place, ShipEntity ship, double clock) {
        Vec3 foot = place.arrival(ship.getUUID());
        Vec3 top = foot.add(0, 420, 0);
        int columns = Quality.low() ? 8 : 16;
        // The wide outer glow only at glow quality.
        int bands = Quality.glow() ? 2 : 1;
        int tint = 0xFF000000 | place.tint();
        for (int i = 0; i < columns; i++) {
            Vec3 a = foot.lerp(top, i / (double) columns);
            Vec3 b = foot.lerp(top, (i + 1) / (double) columns);
            // Each segment sways sideways over time.
            Vec3 left = a.add(Math.sin(clock * 1.3 + i * 0.7) * 2.5, 0, 0);
            Vec3 right = b.add(Math.sin(clock * 1.3 + (i + 1) * 0.7) * 2.5, 0, 0);
            Vec3 mid = left.add(right).scale(0.5).subtract(eye);
            // The width runs across both the segment and the line of sight, so the ribbon faces
            // the eye. It is zero when looking straight along the segment.
            Vec3 across = right.subtract(left).cross(mid);
            if (across.lengthSqr() < 1.0E-9) continue;
            Vec3 half = across.normalize();
            // Fainter toward the top.
            float tire = 1.0f - (float) i / columns * 0.8f;
            if (bands > 1)
                AnomalySky.soft(mesh, eye, left, right, half.scale(14), half.scale(16),
                    tint & 0xFFFFFF, 0.14f * tire, 0.12f * tire);
            // The bright core.
            AnomalySky.soft(mesh, eye, left, right, half.scale(3), half.scale(3),
                0xFFC890, 0.30f * tire, 0.25f * tire);
        }
        // Three sparks climbing the shaft, fading as they rise.
        for (int i = 0; i < 3; i++) {
            // Each spark climbs in about 8.3 seconds, and the three sparks are a third of a climb
            // apart.
            double rise = (clock * 0.12 + i / 3.0) % 1.0;
            Vec3 p = foot.lerp(top, rise);
            Vec3 q = foot.lerp(top, Math.min(1, rise + 0.03));
            Vec3 side = q.subtract(p).cross(p.subtract(eye));
            // Written as !(>) so a NaN length is skipped too.
            if (!(side.lengthSqr() > 1.0E-9)) continue;
            Vec3 along = side.normalize();
            AnomalySky.soft(mesh, eye, p, q, along.scale(5), along.scale(5), 0xFFF0D0,
                0.5f * (float) (1 - rise), 0.5f * (float) (1 - rise));
        }
    }

    /**
     * Glowing rivers winding high over the sea's centre, with drops running
     * along them.
     */
    private static void rivers(SkyMesh mesh, Vec3 eye, FarPlace place, double clock) {
        Vec3 at = place.center();
        int rivers = Quality.high() ? 5 : Quality.low() ? 2 : 3;
        int segments = Quality.high() ? 18 : Quality.low() ? 8 : 12;
        for (int r = 0; r < rivers; r++) {
            double bearing = r * 2.39996 + 0.5; // spread by the golden angle
            Vec3 along = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
            Vec3 across = new Vec3(-along.z, 0, along.x);
            double span = 900;
            // With 3 rivers the offsets are -270, -90 and 90 blocks from the centre.
            double offset = (r - rivers / 2.0) * 180;
            double height = 230 + r * 26;
            for (int i = 0; i < segments; i++) {
                // t runs from -1 to 1, so each river is 1800 blocks long.
                double t1 = -1.0 + 2.0 * i / segments, t2 = -1.0 + 2.0 * (i + 1) / segments;
                Vec3 a = at.add(along.scale(t1 * span)).add(across.scale(offset + Math.sin(t1 * 4 + r) * 90))
                    .add(0, height + Math.sin(t1 * 3 + r * 1.7) * 18, 0);
                Vec3 b = at.add(along.scale(t2 * span)).add(across.scale(offset + Math.sin(t2 * 4 + r) * 90))
                    .add(0, height + Math.sin(t2 * 3 + r * 1.7) * 18, 0);
                Vec3 mid = a.add(b).scale(0.5).subtract(eye);
                Vec3 side = b.subtract(a).cross(mid);
                if (side.lengthSqr() < 1.0E-9) continue;
                Vec3 s = side.normalize();
                // Fade out toward the ends.
                float tire = (float) Math.min(1, (1 - Math.abs(t1)) * 4);
                AnomalySky.soft(mesh, eye, a, b, s.scale(48), s.scale(48), 0x2C60C8, 0.18f * tire, 0.18f * tire);
                AnomalySky.soft(mesh, eye, a, b, s.scale(20), s.scale(20), 0x5C9CF0, 0.22f * tire, 0.22f * tire);
                AnomalySky.soft(mesh, eye, a, b, s.scale(6), s.scale(6), 0xDCEEFF, 0.3f * tire, 0.3f * tire);
            }
            // Two drops running along each river.
            for (int i = 0; i < 2; i++) {
                // This uses the same path as the segments, so the drops ride on the river. Each
                // drop takes 40 seconds, the two drops are half a run apart, and each river is
                // offset by 0.13.
                double t1 = (-1.0 + 2.0 * ((clock * 0.025 + i * 0.5 + r * 0.13) % 1.0));
                Vec3 p = at.add(along.scale(t1 * span)).add(across.scale(offset + Math.sin(t1 * 4 + r) * 90))
                    .add(0, height + Math.sin(t1 * 3 + r * 1.7) * 18, 0);
                Vec3 q = p.add(along.scale(30));
                Vec3 side = q.subtract(p).cross(p.subtract(eye));
                if (!(side.lengthSqr() > 1.0E-9)) continue;
                Vec3 s = side.normalize();
                AnomalySky.soft(mesh, eye, p, q, s.scale(14), s.scale(14), 0xFFFFFF, 0.5f, 0.5f);
            }
        }
    }

    // ================================================================== //
    // The drawing
    // ================================================================== //

    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
        if (!enabled || !active(level) || sphere == null) return;

        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // Fade the painting in over a second and a half.
        float fill = texture == null ? 0 : Mth.clamp((Util.getMillis() - shownAt) / 1500F, 0, 1);

        // The live part is drawn in the oriented view; the painting is also
        // turned for the place.
        Matrix4f view = SpaceEye.orient(RenderSystem.getModelViewMatrixCopy());
        GpuBufferSlice sky = RenderSystem.getDynamicUniforms()
            .writeTransform(view, new Vector4f(1, 1, 1, 1));
        // fill multiplies the painting's colour while alpha stays 1, so the painting brightens
        // from black rather than from clear.
        GpuBufferSlice world = RenderSystem.getDynamicUniforms()
            .writeTransform(DeepLandsSky.turned(view, place()),
                new Vector4f(fill, fill, fill, 1));

        pass.pushDebugGroup(() -> "Deep sky");
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        // Without a texture only the live part is drawn.
        if (texture != null && sphereIndices > 0) {
            pass.setUniform("DynamicTransforms", world);
            pass.setUniform("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
            pass.setVertexBuffer(0, sphere.slice());
            pass.setIndexBuffer(indices.getBuffer(sphereIndices), indices.type());
            pass.drawIndexed(sphereIndices, 1, 0, 0, 0);
        }
        if (live != null && liveQuads > 0) {
            // The live part, blended over the painting.
            pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
            // The default uniforms are bound again after switching pipelines.
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", sky);
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, live.slice());
            // Each quad is drawn as six indices from the shared index buffer.
            pass.setIndexBuffer(indices.getBuffer(liveQuads * 6), indices.type());
            pass.drawIndexed(liveQuads * 6, 1, 0, 0, 0);
        }
        pass.popDebugGroup();
    }

    // ================================================================== //
    // Lifecycle
    // ================================================================== //

    private static boolean liveStale = true;
    private static int liveAge;
    private static @Nullable String liveFor;

    private static void closeLive() {
        if (live != null) {
            live.close();
            live = null;
        }
        liveQuads = 0;
    }

    public static void close() {
        closeLive();
        if (sphere != null) { sphere.close(); sphere = null; }
        if (texture != null) { texture.close(); texture = null; }
        textureFor = null;
        built = null;
        // The pending painting is not stopped; its result is simply never taken. The next request
        // starts a fresh one.
        pending = null;
        pendingFor = null;
    }
}
