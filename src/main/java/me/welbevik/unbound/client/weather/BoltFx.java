/*
 * Lightning strikes are built as random jagged polylines and drawn as glowing camera-facing
 * strips. `strike` makes a trunk with forks and smaller sub-forks by repeatedly splitting segments
 * at displaced points, and stores them as a channel stamped with the current game tick, keeping at
 * most three channels. Each `drawWorld` call first drops channels whose per-tick flash curve has
 * run out. It then rebuilds quads for every line of the remaining channels into one reused byte
 * buffer, replaces the previous GPU buffer with the upload, and draws it in a single pass. The
 * static block registers a scene light and star at the ground point of each grounded channel while
 * its flash lasts, and `close` frees the GPU and byte buffers.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Lightning bolt geometry and flash.
 *
 * <p>A bolt is a jagged trunk plus forks, each a polyline of camera-facing
 * strips. Every draw rebuilds all live channels into one reusable vertex
 * buffer and submits it in a single render pass.</p>
 */
public final class BoltFx {
    /** Whether bolts are drawn and light the scene. */
    public static boolean enabled = true;

    /** Lightning blending, depth-tested without depth writes, no culling. */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/weather_bolt"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(
                    CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** One drawable strand of lightning. */
    private record Line(Vec3[] points, float[] widths, float bright, boolean branch) {}

    /**
     * A channel lives for `shape.length` ticks after `start`, and its brightness at age n is
     * `shape[n] * power`; `ground` is null for sky discharges, which therefore cast no scene
     * light.
     */
    private record Channel(long start, float[] shape, int color, float power,
                           List<Line> lines, @Nullable Vec3 ground) {}

    /**
     * Oldest channel first: `strike` appends at the end and trims from the front.
     */
    private static final ArrayDeque<Channel> CHANNELS = new ArrayDeque<>();
    /** At most this many channels live at once; the oldest is dropped first. */
    private static final int MOST = 3;
    private static final float CORE = 0.003F;
    /**
     * GPU copy of the last built mesh, closed and replaced whenever a new non-empty mesh is built.
     */
    private static @Nullable GpuBuffer mesh;
    /**
     * Created lazily on the first draw and reused every frame until `close`.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * Counted up by `strip` during one draw; the indexed draw uses `quads * 6` indices.
     */
    private static int quads;
    /**
     * World size of one screen pixel per block of distance, recomputed in `drawWorld` before any
     * strip is built.
     */
    private static float pixel = 0.0013F;

    private BoltFx() {}

    /**
     * Put up a new bolt: a trunk down to the ground point, or, when there is
     * none, a mostly horizontal discharge across the sky around {@code from}.
     */
    static void strike(ClientLevel level, Vec3 from, @Nullable Vec3 to, int tint, float power,
                       float[] shape, RandomSource random) {
        List<Line> lines = new ArrayList<>();
        // Rounds of splitting for the trunk: 5 rounds give 33 points, 4 give 17.
        int jog = Quality.low() ? 4 : 5;
        if (to != null) {
            // A grounded trunk runs from the sky point to the ground with 2 to 4 forks, a fork
            // cone of 0.42 and a tip width of 0.6.
            trunk(lines, random, from, to, jog, 2 + random.nextInt(3), 0.42F, 0.6F, false);
        } else {
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // The heading is perpendicular to the horizontal line from the camera to `from`, with
            // up to about 0.55 rad of jitter, so the discharge crosses the view rather than
            // running toward it.
            float toward = (float) Math.atan2(from.z - camera.z, from.x - camera.x)
                    + (float) Math.PI / 2F + (random.nextFloat() - 0.5F) * 1.1F;
            // At least 64 blocks, or 70% of the camera distance, then scaled by 0.85 to 1.3; at
            // 200 blocks away this gives 140, so between 119 and 182.
            double length = Math.max(64.0, from.distanceTo(camera) * 0.7) * (0.85 + random.nextDouble() * 0.45);
            // Half of the span is horizontal along the heading, with a vertical tilt of up to 7%
            // of the length either way, so the trunk is centred on `from`.
            Vec3 half = new Vec3(Mth.cos(toward) * length * 0.5, (random.nextDouble() - 0.5) * length * 0.14,
                    Mth.sin(toward) * length * 0.5);
            // A sky discharge has 4 to 6 forks, a wider cone and a thinner tip, and is marked
            // `through`.
            trunk(lines, random, from.subtract(half), from.add(half), jog, 4 + random.nextInt(3), 0.85F, 0.4F, true);
        }
        // Evicts the oldest channels so that the count stays at `MOST` once the new one is added.
        while (CHANNELS.size() >= MOST) {
            CHANNELS.removeFirst();
        }
        // `flash` and `drawWorld` measure age against this tick.
        CHANNELS.addLast(new Channel(level.getGameTime(), shape, tint, power, lines, to));
    }

    /** A trunk and its forks, each fork possibly carrying a few smaller ones. */
    private static void trunk(List<Line> lines, RandomSource random, Vec3 top, Vec3 lowerPoint, int jog,
                              int branches, float thickness, float tip, boolean through) {
        double span = lowerPoint.distanceTo(top);
        // Spans under one block produce no lines, which also keeps the later division by `span`
        // away from zero.
        if (span < 1.0) {
            return;
        }
        // Trunk jogs start at up to 11% of the span.
        Vec3[] trunkPoints = broken(random, top, lowerPoint, jog, span * 0.11);
        int last = trunkPoints.length - 1;
        float[] trunkWidths = new float[trunkPoints.length];
        for (int i = 0; i <= last; i++) {
            float t = (float) i / last;
            // Grounded widths fall linearly from 1 at the top to `tip` at the ground; through
            // widths follow a sine, so with tip 0.4 both ends are 0.4 and the middle is 1.0.
            trunkWidths[i] = through ? Mth.lerp(Mth.sin(t * Mth.PI), tip, 1.0F) : Mth.lerp(t, 1.0F, tip);
        }
        lines.add(new Line(trunkPoints, trunkWidths, 1.0F, false));

        // Unit vector from the top to the lower end, used as the axis for the fork directions.
        Vec3 descent = lowerPoint.subtract(top).scale(1.0 / span);
        // Forks use fewer splitting rounds than the trunk, but never fewer than 2; with jog 5 a
        // fork gets 3 + 1 rounds.
        int jogBudget = Math.max(2, jog - 2);
        for (int fork = 0; fork < branches; fork++) {
            // Forks are spread along the trunk, one per equal stretch with jitter.
            int node = Math.round(last * (0.12F + (through ? 0.76F : 0.66F) * (fork + random.nextFloat()) / branches));
            float t = (float) node / last;
            // On a sky discharge, about half the forks run backwards along the axis so they spread
            // both ways.
            Vec3 reach = aside(random, through && random.nextBoolean() ? descent.scale(-1.0) : descent,
                    thickness * (0.7F + random.nextFloat() * 0.6F));
            // Fork length is 26–48% of the span; grounded forks shorten toward the bottom, down to
            // half length at the ground point.
            double reachLength = span * (0.26 + random.nextDouble() * 0.22) * (through ? 0.9 : 1.0 - t * 0.5);
            if (through) {
                // Sky-discharge forks are bent downward so they droop below the horizontal trunk.
                reach = reach.add(0, -0.35 - random.nextDouble() * 0.3, 0).normalize();
            }
            // A fork starts at 60% of the trunk's width where it leaves.
            float forkThickness = trunkWidths[node] * 0.6F;
            Vec3[] forkPoints = broken(random, trunkPoints[node], trunkPoints[node].add(reach.scale(reachLength)),
                    jogBudget + 1, reachLength * 0.13);
            // Fork widths taper to 14% of their start; they are flagged as branches so the draw
            // dims them after the first ticks.
            lines.add(new Line(forkPoints, taper(forkPoints.length, forkThickness, 0.14F), 0.85F, true));

            // Up to two smaller forks leave this fork at inner points; none on low quality.
            int quantity = Quality.low() ? 0 : random.nextInt(3);
            for (int extra = 0; extra < quantity; extra++) {
                // Picks an inner point, never an end; a fork has at least 9 points here, so the
                // bound stays positive.
                int extraNode = 1 + random.nextInt(forkPoints.length - 2);
                double extraLength = reachLength * (0.3 + random.nextDouble() * 0.25);
                // Sub-forks tilt away from their parent fork's direction, with a cone 1.2 times
                // the trunk's.
                Vec3 extraReach = aside(random, reach, thickness * 1.2F);
                Vec3[] extraPoints = broken(random, forkPoints[extraNode],
                        forkPoints[extraNode].add(extraReach.scale(extraLength)),
                        jogBudget, extraLength * 0.14);
                lines.add(new Line(extraPoints, taper(extraPoints.length, forkThickness * 0.55F, 0.1F),
                        0.6F, true));
            }
        }
    }

    /** A random unit direction tilted away from {@code axis} by roughly {@code cone}. */
    private static Vec3 aside(RandomSource random, Vec3 axis, float cone) {
        // A helper that is nearly parallel to the axis would make the cross product vanish, so a
        // vertical axis uses x instead of y.
        Vec3 helper = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = axis.cross(helper).normalize();
        // `u` and `v` span the plane perpendicular to the axis.
        Vec3 v = axis.cross(u).normalize();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The axis plus an offset of length `cone` in that plane, normalised; a cone of 0.42 tilts
        // about 23 degrees.
        return axis.add(u.scale(Math.cos(angle) * cone)).add(v.scale(Math.sin(angle) * cone)).normalize();
    }

    /** {@code iterations} rounds of splitting every segment at a displaced
     *  point, the displacement shrinking each round. Ends are fixed. */
    private static Vec3[] broken(RandomSource random, Vec3 from, Vec3 to, int iterations, double deviation) {
        Vec3[] points = {from, to};
        double magnitude = deviation;
        for (int i = 0; i < iterations; i++) {
            // Each round turns n points into 2n − 1, so k rounds give 2^k + 1 points.
            Vec3[] jogged = new Vec3[points.length * 2 - 1];
            for (int j = 0; j + 1 < points.length; j++) {
                Vec3 a = points[j], b = points[j + 1];
                // The split falls between 35% and 65% along the segment.
                double place = 0.35 + random.nextDouble() * 0.3;
                jogged[j * 2] = a;
                // The offset is up to ±magnitude horizontally but only ±0.6 × magnitude
                // vertically.
                jogged[j * 2 + 1] = a.lerp(b, place).add(
                        (random.nextDouble() - 0.5) * 2.0 * magnitude,
                        (random.nextDouble() - 0.5) * 1.2 * magnitude,
                        (random.nextDouble() - 0.5) * 2.0 * magnitude);
            }
            // The loop fills only up to the last midpoint, so the fixed end point is copied in
            // here.
            jogged[jogged.length - 1] = points[points.length - 1];
            points = jogged;
            // Offsets roughly halve each round, so later jogs are finer.
            magnitude *= 0.52;
        }
        return points;
    }

    /** Widths running linearly from {@code source} at the first point to
     *  {@code source * floor} at the last. */
    private static float[] taper(int nodes, float source, float floor) {
        float[] widths = new float[nodes];
        for (int i = 0; i < nodes; i++) {
            // Needs at least two nodes to avoid dividing by zero; for example, 3 nodes, source 1
            // and floor 0.1 give 1, 0.55 and 0.1.
            widths[i] = source * Mth.lerp((float) i / (nodes - 1), 1.0F, floor);
        }
        return widths;
    }

    /**
     * Returns zero before the start tick and after the shape ends, and otherwise the curve value
     * scaled by power.
     */
    private static float flash(Channel channel, long time) {
        long age = time - channel.start();
        return age >= 0 && age < channel.shape().length ? channel.shape()[(int) age] * channel.power() : 0.0F;
    }

    /**
     * Drops finished channels, then draws the remaining ones into one mesh and
     * submits it into the given color and depth targets.
     */
    public static void drawWorld(@Nullable GpuTextureView colorView,
                                 @Nullable GpuTextureView depthView,
                                 Matrix4f frustumMatrix, Vec3 cameraPosition) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || CHANNELS.isEmpty()) {
            return;
        }
        long time = level.getGameTime();
        // Runs before the `enabled` check so that expired channels drain even while drawing is
        // off; a start tick in the future also drops the channel.
        CHANNELS.removeIf(channel -> time < channel.start() || time - channel.start() >= channel.shape().length);
        if (!enabled || CHANNELS.isEmpty() || colorView == null || depthView == null) {
            return;
        }

        try {
            // Both sprites come from the celestial atlas, whose whole texture is bound as the
            // sampler below.
            TextureAtlas atlas = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            TextureAtlasSprite glow = atlas.getSprite(ModCommon.id("weather/glow_ray"));
            TextureAtlasSprite core = atlas.getSprite(ModCommon.id("canvas"));

            // Starts at 32 KiB.
            if (bytes == null) {
                bytes = new ByteBufferBuilder(32 * 1024);
            }
            BufferBuilder mesh = new BufferBuilder(bytes, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            // The counter must be reset before the strips start adding to it.
            quads = 0;
            // tan(fov/2)·2 is the view height at distance 1; for example, fov 70 at 1080 px gives
            // 1.40 / 1080 ≈ 0.0013.
            pixel = (float) Math.tan(Math.toRadians(minecraft.options.fov().get() * 0.5))
                    * 2.0F / Math.max(240, minecraft.getWindow().getHeight());

            for (Channel channel : CHANNELS) {
                float strength = flash(channel, time);
                // Very faint channels add no geometry at all.
                if (strength <= 0.02F) {
                    continue;
                }
                // Branches shine fully only in the first ticks of a channel;
                // afterwards they are dimmed while the trunk stays bright.
                float restroke = time - channel.start() <= 2 ? 1.0F : 0.3F;
                // Unpacks the RGB tint into 0–1 floats.
                float tr = (channel.color() >> 16 & 255) / 255.0F;
                float tg = (channel.color() >> 8 & 255) / 255.0F;
                float tb = (channel.color() & 255) / 255.0F;
                for (Line line : channel.lines()) {
                    float emission = Math.min(1.0F, strength * line.bright() * (line.branch() ? restroke : 1.0F));
                    if (emission < 0.03F) {
                        continue;
                    }
                    // Each line gets up to three layers: a wide dim halo only when glow quality is
                    // on, a medium glow tinted 40% toward white, and a narrow white core.
                    if (Quality.glow()) {
                        strip(mesh, glow, line, cameraPosition, 9.0F,
                                tr * 0.4F * emission, tg * 0.4F * emission, tb * 0.4F * emission);
                    }
                    strip(mesh, glow, line, cameraPosition, 3.4F,
                            Mth.lerp(0.4F, tr, 1.0F) * 0.65F * emission,
                            Mth.lerp(0.4F, tg, 1.0F) * 0.65F * emission,
                            Mth.lerp(0.4F, tb, 1.0F) * 0.65F * emission);
                    strip(mesh, core, line, cameraPosition, 1.0F, emission, emission, emission);
                }
            }

            // If no vertices were written, this returns without drawing and the previous GPU
            // buffer is left in place.
            try (MeshData mesh2 = mesh.build()) {
                if (mesh2 == null || quads <= 0) {
                    return;
                }
                // Replaces the previous frame's GPU buffer with the new upload.
                if (BoltFx.mesh != null) {
                    BoltFx.mesh.close();
                }
                BoltFx.mesh = RenderSystem.getDevice().createBuffer(
                        () -> "Weather bolts", 32, mesh2.vertexBuffer());
            }

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Weather bolts", colorView, Optional.empty(),
                            depthView, OptionalDouble.empty())) {
                GpuBufferSlice dynamicTransform = RenderSystem.getDynamicUniforms().writeTransform(
                        frustumMatrix, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
                // A shared sequential index buffer for quads, six indices per quad.
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamicTransform);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                pass.setVertexBuffer(0, BoltFx.mesh.slice());
                pass.setIndexBuffer(indices.getBuffer(quads * 6), indices.type());
                pass.drawIndexed(quads * 6, 1, 0, 0, 0);
            }
        } catch (RuntimeException runtimeException) {
            // On any runtime failure the error is logged and all channels are dropped, so the same
            // strikes are not retried every frame.
            ModCommon.LOGGER.warn("Weather bolts could not be drawn", runtimeException);
            CHANNELS.clear();
        }
    }

    private static void strip(BufferBuilder mesh, TextureAtlasSprite sprite, Line line, Vec3 cameraPosition,
                              float widthScale, float r, float g, float b) {
        // A 3% inset from the sprite's horizontal edges, with v held at the middle, so each strip
        // samples one horizontal line across the sprite.
        float u0 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * 0.03F;
        float u1 = sprite.getU1() - (sprite.getU1() - sprite.getU0()) * 0.03F;
        float v = (sprite.getV0() + sprite.getV1()) * 0.5F;
        Vec3[] path = line.points();
        // Each point is widened sideways to the view; strips thinner than a
        // pixel are held at pixel width and dimmed instead.
        float lx = 0, ly = 0, lz = 0, rx = 0, ry = 0, rz = 0;
        int lastColor = 0;
        boolean hasPrevious = false;
        for (int i = 0; i < path.length; i++) {
            // At the ends, the point itself stands in for the missing neighbour when the tangent
            // is taken.
            Vec3 before = path[Math.max(0, i - 1)];
            Vec3 after = path[Math.min(path.length - 1, i + 1)];
            // Vertices are camera-relative, matching the camera-relative transform that
            // `drawWorld` writes.
            float midX = (float) (path[i].x - cameraPosition.x);
            float midY = (float) (path[i].y - cameraPosition.y);
            float midZ = (float) (path[i].z - cameraPosition.z);
            float pathX = (float) (after.x - before.x);
            float pathY = (float) (after.y - before.y);
            float pathZ = (float) (after.z - before.z);
            // The tangent crossed with the view vector is perpendicular to both, so the strip
            // faces the camera.
            float sideX = pathY * midZ - pathZ * midY;
            float sideY = pathZ * midX - pathX * midZ;
            float sideZ = pathX * midY - pathY * midX;
            float sideLength = (float) Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
            // When the tangent points along the view, the side vector vanishes; the point is
            // skipped and the chain restarts, so no quad bridges the gap.
            if (sideLength < 1.0e-5F) {
                hasPrevious = false;
                continue;
            }

            float distance = (float) Math.sqrt(midX * midX + midY * midY + midZ * midZ);
            // Width grows by 0.003 per block of distance, with a minimum of 0.04; at 100 blocks, a
            // width of 1 and scale 3.4 give 1.02.
            float world = Math.max(0.04F, distance * 0.003F) * line.widths()[i] * widthScale;
            float smallest = distance * pixel * 0.65F;
            // A strip under 0.65 px is widened to that size and dimmed in proportion, but to no
            // less than 30%.
            float coverage = world < smallest ? Math.max(0.3F, world / smallest) : 1.0F;
            float used = world < smallest ? smallest : world;
            // Dividing by the unnormalised side length makes each half-width exactly `used`.
            float offset = used / sideLength;
            // Opaque ARGB with the channels already scaled by coverage; values are clamped, since
            // emission-scaled colours can reach 1.
            int color = 0xFF000000
                    | Math.round(Mth.clamp(r * coverage, 0, 1) * 255.0F) << 16
                    | Math.round(Mth.clamp(g * coverage, 0, 1) * 255.0F) << 8
                    | Math.round(Mth.clamp(b * coverage, 0, 1) * 255.0F);
            float nextLeftX = midX - sideX * offset;
            float nextLeftY = midY - sideY * offset;
            float nextLeftZ = midZ - sideZ * offset;
            float nextRightX = midX + sideX * offset;
            float nextRightY = midY + sideY * offset;
            float nextRightZ = midZ + sideZ * offset;

            // A quad joins the previous left/right pair to the current one, so the first point of
            // a chain adds none.
            if (hasPrevious) {
                mesh.addVertex(lx, ly, lz).setUv(u0, v).setColor(lastColor);
                mesh.addVertex(nextLeftX, nextLeftY, nextLeftZ).setUv(u0, v).setColor(color);
                mesh.addVertex(nextRightX, nextRightY, nextRightZ).setUv(u1, v).setColor(color);
                mesh.addVertex(rx, ry, rz).setUv(u1, v).setColor(lastColor);
                quads++;
            }
            lastColor = color;
            lx = nextLeftX;
            ly = nextLeftY;
            lz = nextLeftZ;
            rx = nextRightX;
            ry = nextRightY;
            rz = nextRightZ;
            hasPrevious = true;
        }
    }

    /**
     * Frees both buffers; the next draw creates them again.
     */
    public static void close() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        if (bytes != null) {
            bytes.close();
            bytes = null;
        }
    }

    static {
        // Grounded bolts light the scene while their flash lasts.
        Stage.source(frame -> {
            // Reads the frame's level tick, so the light fades in step with the drawn flash.
            for (Channel channel : CHANNELS) {
                float strength = flash(channel, frame.level.getGameTime());
                if (enabled && channel.ground() != null && strength > 0.02F) {
                    // Light and star sit at the ground point in the channel's colour, the light at
                    // strength × 1.1 capped at 1 and the star 0.6 blocks higher.
                    frame.light(new Stage.Light(channel.ground(), 13.0F, channel.color(), Math.min(1.0F, strength * 1.1F)));
                    frame.star(new Stage.Star(channel.ground().add(0, 0.6, 0), channel.color(), 3.2F,
                            Math.min(1.0F, strength)));
                }
            }
        });
    }
}
