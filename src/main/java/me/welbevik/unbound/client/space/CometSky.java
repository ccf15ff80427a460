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
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometShape;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The comet in the sky: the coma, the ion and dust tails, sparks about the head and,
 * close up, the nucleus surface. Everything is painted each frame into one mesh of
 * directions on the unit sphere and then drawn.
 *
 * <p>From the overworld the comet is seen from the earth's place on the space map and
 * every direction is turned into the sky's own frame, with the sun's direction following
 * the sun angle; the horizon fades it out and the sky brightness dims it. In the solar
 * system dimension the sky is painted plainly from the eye's position.</p>
 */
public final class CometSky {
    private CometSky() {}

    /**
     * Glow pipelines blend additively and body pipelines translucently. The behind pair add a
     * depth test, and none cull, so quads show whichever way they wind.
     */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/comet_sky_glow")).withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false).build();
    private static final RenderPipeline BODY = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/comet_sky_body")).withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false).build();
    private static final RenderPipeline GLOW_BEHIND = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/comet_sky_glow_behind")).withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false).build();
    private static final RenderPipeline BODY_BEHIND = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/comet_sky_body_behind")).withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false).build();

    /** Share of the far distance the mesh is scaled out to when drawn over a shader pack frame. */
    private static final float BEHIND_REACH = 0.9F;

    /** The near white core, the pale cyan inner coma and the green outer shell. */
    private static final int CORE = 0xF4FDFF;
    private static final int INNER = 0x8CECFF;
    private static final int GREEN = 0x58F0A8;
    /** The ion tail runs pale blue next to the head and deeper blue down the tail. */
    private static final int ION_HEAD = 0x7CCBFF;
    private static final int ION_END = 0x3E62FF;
    /** The dust tail is straw white at its root, warmer further from the nucleus. */
    private static final int DUST_HEAD = 0xFFE4B0;
    private static final int DUST_END = 0xF09A58;

    /** Sparks about the head, each as a unit direction, a radius share, a phase and a twinkle rate. */
    private static final int SPARKS = 110;
    /**
     * Six floats per spark, in the order given above.
     */
    private static final float[] SPARK = new float[SPARKS * 6];
    static {
        // A fixed seed gives the same sparks on every run.
        Random random = new Random(0x1053);
        for (int i = 0; i < SPARKS; i++) {
            // A uniform z with a uniform angle spreads the points evenly over the unit sphere.
            double z = random.nextDouble() * 2.0 - 1.0;
            double theta = random.nextDouble() * Math.PI * 2.0;
            double radius = Math.sqrt(1.0 - z * z);
            SPARK[i * 6] = (float) (radius * Math.cos(theta));
            SPARK[i * 6 + 1] = (float) z;
            SPARK[i * 6 + 2] = (float) (radius * Math.sin(theta));
            // Cube root, so the points fill the ball evenly instead of crowding the center.
            SPARK[i * 6 + 3] = (float) Math.cbrt(random.nextDouble());
            SPARK[i * 6 + 4] = (float) (random.nextDouble() * Math.PI * 2.0);
            // Twinkle rates run from 0.8 to 3.2.
            SPARK[i * 6 + 5] = 0.8F + random.nextFloat() * 2.4F;
        }
    }

    private static @Nullable GpuBuffer mesh;
    private static @Nullable ByteBufferBuilder buffer;
    private static int quads;

    /** Whether the comet is painted in the sky at all. */
    public static boolean enabled = true;
    // State used while painting the mesh in prepare.
    private static @Nullable SkyMesh sky;
    private static int glowQuads;
    /** Reused depth keys for the nucleus surface; grown when too small. */
    private static long[] order = new long[0];
    private static Vec3 eye = Vec3.ZERO;
    private static boolean earth;
    private static Vec3 sunSky = Vec3.ZERO;
    private static Vec3 poleSky = Vec3.ZERO;
    private static Vec3 sideSky = Vec3.ZERO;
    private static Vec3 sunSpace = Vec3.ZERO;
    private static Vec3 sideSpace = Vec3.ZERO;
    private static float dim = 1.0F;
    private static double comaRadius = 300.0;
    /** Whether the eye sits well inside the coma, where the tails use fewer segments and layers. */
    private static boolean inside;
    /** The rasterized nucleus surface as x y z nx ny nz tone, voxels of the shape of
     * {@link #surfaceSeed} about the center and normals pointing out of the rock. */
    private static long surfaceSeed = Long.MIN_VALUE;
    private static float[] surface = new float[0];

    /** Rebuild the sky's mesh for this frame. The previous mesh is closed first; the
     * byte buffer is kept between frames. */
    public static void prepare(@Nullable ClientLevel level, float sunAngle, float starBrightness, float clearness) {
        // Closed before any early return, so a mesh from an earlier frame is never drawn once the
        // comet or dimension is gone.
        closeMesh();
        if (!enabled || level == null) {
            return;
        }
        // Only the solar system dimension and the overworld show the comet.
        boolean system = SpaceMap.SOLAR_SYSTEM.equals(level.dimension());
        if (!system && !Level.OVERWORLD.equals(level.dimension())) {
            return;
        }
        Comet comet = Comet.current(level);
        if (comet == null) {
            return;
        }

        try {
            TextureAtlasSprite canvas = Minecraft.getInstance().getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.CELESTIALS).getSprite(ModCommon.id("canvas"));
            if (buffer == null) {
                buffer = new ByteBufferBuilder(131072);
            }
            BufferBuilder builder = new BufferBuilder(
                    buffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Every vertex is given the middle of the canvas sprite's UV range.
            sky = new SkyMesh(builder, (canvas.getU0() + canvas.getU1()) / 2.0F,
                    (canvas.getV0() + canvas.getV1()) / 2.0F);

            // The partial tick keeps the comet moving smoothly between game ticks.
            double now = (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false);
            earth = !system;
            if (earth) {
                Vec3 to = SpaceMap.EARTH.center();
                eye = to;
                // The sun's direction is taken as the way from the earth to the space map's
                // origin.
                sunSpace = to.scale(-1.0).normalize();
                sideSpace = new Vec3(0.0, 1.0, 0.0).cross(sunSpace).normalize();
                // At angle 0 the sun points straight up (0, 1, 0); at pi / 2 it lies along -X.
                sunSky = new Vec3(-Math.sin(sunAngle), Math.cos(sunAngle), 0.0);
                poleSky = new Vec3(0.0, 0.0, 1.0);
                sideSky = poleSky.cross(sunSky).normalize();
                // With clearness 1, a star brightness of 0.2 gives 0.05 + 0.95 * 0.44 = 0.468.
                // Anything at 0.455 or above gives full strength, and a dark-free sky keeps 0.05.
                dim = clearness * (0.05F + 0.95F * Mth.clamp(starBrightness * 2.2F, 0.0F, 1.0F));
            } else {
                eye = SpaceEye.position();
                dim = 1.0F;
            }
            // -1 marks that paint never reached the split. When prepare sees it, every quad is
            // treated as glow.
            glowQuads = -1;
            // Below this the comet is too faint to paint; no quads are added and no mesh is made.
            if (dim > 0.02F) {
                paint(comet, now);
            }

            try (MeshData mesh = builder.build()) {
                if (mesh != null && sky.quads > 0) {
                    CometSky.mesh = RenderSystem.getDevice().createBuffer(
                            () -> "Comet sky", 32, mesh.vertexBuffer());
                    quads = sky.quads;
                    if (glowQuads < 0) {
                        glowQuads = quads;
                    }
                }
            }
        } catch (RuntimeException e) {
            // On failure nothing is drawn this frame; the next prepare tries again.
            ModCommon.LOGGER.warn("Comet sky could not be built", e);
            closeMesh();
            return;
        } finally {
            // The painting state is only valid inside prepare.
            sky = null;
        }
    }

    /** Draw the sky into the given pass. Nothing is drawn under a shader pack; there
     * the comet is drawn afterwards by {@link #drawOver}. */
    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
        // Under a shader pack the comet is drawn by drawOver, so drawing here as well would paint
        // it twice.
        if (mesh == null || quads <= 0 || level == null || RenderCompat.shaderPack()) {
            return;
        }
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        GpuBufferSlice dynamic = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
        pass.pushDebugGroup(() -> "Comet sky");
        pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamic);
        pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
        pass.setVertexBuffer(0, mesh.slice());
        // Six indices per quad, for its two triangles.
        pass.setIndexBuffer(indices.getBuffer(quads * 6), indices.type());
        // The glow quads come first in the mesh and draw with the additive blend; the
        // body quads after them draw translucent.
        int glow = Math.min(glowQuads, quads);
        if (glow > 0) {
            pass.drawIndexed(glow * 6, 1, 0, 0, 0);
        }
        if (quads > glow) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(BODY));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamic);
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, mesh.slice());
            pass.setIndexBuffer(indices.getBuffer(quads * 6), indices.type());
            // The body indices start at zero again, offset by four vertices per glow quad; with
            // 100 glow quads they begin at vertex 400.
            pass.drawIndexed((quads - glow) * 6, 1, 0, glow * 4, 0);
        }
        pass.popDebugGroup();
    }

    /** Draw the sky onto a shader pack's finished frame, tested against its depth
     * without writing depth, so the world's geometry hides it. Only used while a shader
     * pack is active. */
    public static void drawOver(@Nullable GpuTextureView color, @Nullable GpuTextureView depth, Matrix4f modelView,
            float far) {
        if (mesh == null || quads <= 0 || color == null || depth == null || !RenderCompat.shaderPack()) {
            return;
        }
        // The behind pipelines test with greater-or-equal and never write depth, so the shader
        // pack's depth is kept as it is.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Comet sky behind the world", color, Optional.empty(), depth,
                        OptionalDouble.empty())) {
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // Pushed out toward the far distance so the sky sits behind the world's geometry.
            Matrix4f lift = new Matrix4f(modelView)
                    .scale(Math.max(1.0F, far * BEHIND_REACH / 100.0F));
            GpuBufferSlice dynamic = RenderSystem.getDynamicUniforms().writeTransform(
                    lift, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
            RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.pushDebugGroup(() -> "Comet sky behind the world");
            int glow = Math.min(glowQuads, quads);
            if (glow > 0) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW_BEHIND));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamic);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                pass.setVertexBuffer(0, mesh.slice());
                pass.setIndexBuffer(quadIndices.getBuffer(quads * 6), quadIndices.type());
                pass.drawIndexed(glow * 6, 1, 0, 0, 0);
            }
            if (quads > glow) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(BODY_BEHIND));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamic);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                pass.setVertexBuffer(0, mesh.slice());
                pass.setIndexBuffer(quadIndices.getBuffer(quads * 6), quadIndices.type());
                pass.drawIndexed((quads - glow) * 6, 1, 0, glow * 4, 0);
            }
            pass.popDebugGroup();
        } catch (RuntimeException e) {
            ModCommon.LOGGER.warn("Comet sky could not be drawn over the shader pack frame", e);
        }
    }

    /**
     * The comet's unit direction from the earth, turned into the overworld sky's frame
     * the same way the painted sky is, or null when there is no comet.
     */
    public static @Nullable Vec3 earthDirection(ClientLevel level, float sunAngle) {
        Comet comet = Comet.current(level);
        if (comet == null) {
            return null;
        }
        Vec3 earth = SpaceMap.EARTH.center();
        Vec3 sunPlanet = earth.scale(-1.0).normalize();
        Vec3 sidePlanet = new Vec3(0.0, 1.0, 0.0).cross(sunPlanet).normalize();
        // Uses the whole game tick, without the partial tick that prepare adds.
        Vec3 toComet = comet.position(level.getGameTime()).subtract(earth).normalize();
        Vec3 sunSky = new Vec3(-Math.sin(sunAngle), Math.cos(sunAngle), 0.0);
        Vec3 poleSky = new Vec3(0.0, 0.0, 1.0);
        Vec3 sideSky = poleSky.cross(sunSky).normalize();
        // The space map's +Y becomes the sky's pole, +Z.
        return sunSky.scale(toComet.dot(sunPlanet)).add(sideSky.scale(toComet.dot(sidePlanet)))
                .add(poleSky.scale(toComet.y)).normalize();
    }

    /** The direction from the eye to a point, turned into the overworld sky's frame
     * when on the earth. */
    private static Vec3 toward(Vec3 point) {
        Vec3 from = point.subtract(eye);
        double length = from.length();
        // An eye sitting on the point gets straight up, so no division by zero takes place.
        if (length < 1.0E-6) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        Vec3 direction = from.scale(1.0 / length);
        if (!earth) {
            return direction;
        }
        return sunSky.scale(direction.dot(sunSpace))
                .add(sideSky.scale(direction.dot(sideSpace)))
                .add(poleSky.scale(direction.y));
    }

    /** One painted vertex; on the earth it fades out toward and below the horizon,
     * in space it keeps its tone. */
    private static void put(Vec3 direction, int argb) {
        if (earth) {
            int alpha = argb >>> 24;
            // Alpha is zero at y = -0.01 and full at y = 0.11; at y = 0.05 it is half.
            float fade = (float) Mth.clamp((direction.y + 0.01) / 0.12, 0.0, 1.0);
            argb = SkyMesh.argb(argb & 0xFFFFFF, (alpha / 255.0F) * fade);
        }
        sky.vertex(direction.x, direction.y, direction.z, argb);
    }

    private static void quad(Vec3 a, int ca, Vec3 b, int cb, Vec3 c, int cc, Vec3 d, int cd) {
        put(a, ca);
        put(b, cb);
        put(c, cc);
        put(d, cd);
        // The quad count feeds the index counts and the glow split, so it must grow once per four
        // vertices.
        sky.quads++;
    }

    /** A palette color at a share of full strength, scaled by the sky's dimming. */
    private static int tone(int rgb, double amount) {
        return SkyMesh.argb(rgb, (float) Mth.clamp(amount * dim, 0.0, 1.0));
    }

    /** Linear blend of two palette colors, {@code amount} in 0..1. */
    private static int mix(int a, int b, double amount) {
        float t = (float) Mth.clamp(amount, 0.0, 1.0);
        int r = Math.round(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        int g = Math.round(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        // Only the color is returned; alpha is dropped and set later by tone.
        return r << 16 | g << 8 | bl;
    }

    /** Paint the comet for this frame onto the unit sphere. */
    private static void paint(Comet comet, double now) {
        Vec3 cometPos = comet.position(now);
        double distance = Math.max(1.0, cometPos.distanceTo(eye));
        double activity = comet.activity(now);
        // The comet stays invisible while its activity is this low.
        if (activity < 0.004) {
            return;
        }
        double tick = now / 20.0;
        // Strength runs from 0.55 at zero activity to 1.0 at full activity.
        double strength = 0.55 + 0.45 * activity;

        // Must be set before the tails, because rise reads comaRadius.
        comaRadius = comet.coma(now);
        // Only in space: on the earth the eye never counts as inside the coma.
        inside = !earth && distance < 0.6 * comaRadius;
        dustTail(comet, now, cometPos, strength, tick);
        ionTail(comet, now, cometPos, strength, tick);
        coma(comet, now, cometPos, distance, strength, tick);

        if (!earth && distance < 2400.0) {
            sparks(comet, now, cometPos, distance, tick);
        }
        // Everything painted up to here counts as glow and is drawn additively; only the nucleus
        // follows as body. Any new glow layer must be painted before this line.
        glowQuads = sky.quads;

        // The nucleus surface, only in space, only close, and only while no nucleus
        // model is shown for the comet.
        if (!earth && distance < 700.0 && CometClient.nucleus() == null) {
            nucleusImage(comet, now, cometPos, distance);
        }
    }

    /** A ribbon of camera-facing quads along a space-frame path, {@code widths} and
     * {@code alphas} sampled per point. Each segment is two quads, bright along the
     * center line and fading to transparent at both edges. */
    private static void ribbon(Vec3[] path, double[] widths, int[] argb, double[] alphas) {
        Vec3[] cameras = new Vec3[path.length];
        Vec3[] top = new Vec3[path.length];
        Vec3[] bottom = new Vec3[path.length];
        int[] colors = new int[path.length];
        Vec3 previous = null;
        for (int i = 0; i < path.length; i++) {
            Vec3 camera = toward(path[i]);
            double toPoint = Math.max(1.0, earth ? path[i].distanceTo(eye) : path[i].distanceTo(eye));
            Vec3 before = toward(path[Math.max(0, i - 1)]);
            Vec3 after = toward(path[Math.min(path.length - 1, i + 1)]);
            // Perpendicular to the view and to the local path direction, so the ribbon
            // faces the camera wherever it curves across the sky.
            Vec3 cross = camera.cross(after.subtract(before));
            Vec3 side;
            if (cross.lengthSqr() < 1.0E-12) {
                // Degenerate where the path runs along the view; the previous side is
                // carried forward to keep the ribbon from twisting.
                side = previous != null ? previous : SkyMesh.basis(camera)[0];
            } else {
                side = cross.normalize();
                // Flipped to agree with the previous side, so neighbouring segments do not cross
                // over.
                if (previous != null && side.dot(previous) < 0.0) {
                    side = side.scale(-1.0);
                }
            }
            previous = side;
            // The apparent half-width falls with distance, widened on the earth and
            // capped so a near ribbon cannot cover the whole sky.
            double half = Math.min(0.7, (widths[i] / toPoint) * (earth ? 2.4 : 1.0));
            cameras[i] = camera;
            top[i] = camera.add(side.scale(half)).normalize();
            bottom[i] = camera.subtract(side.scale(half)).normalize();
            // Faded when very near the eye in space, and when the path is seen end on.
            double near = earth ? 1.0 : Mth.clamp((toPoint - 24.0) / 260.0, 0.0, 1.0);
            Vec3 direction = path[Math.min(path.length - 1, i + 1)].subtract(path[Math.max(0, i - 1)]);
            Vec3 toward = path[i].subtract(eye);
            double across = direction.cross(toward).length()
                    / Math.max(1.0E-6, direction.length() * toward.length());
            // across is the sine of the angle between the path and the line of sight; even end on,
            // a tenth of the tone is kept.
            double seen = Mth.clamp(across * 1.6, 0.1, 1.0);
            colors[i] = tone(argb[i], alphas[i] * near * seen);
        }
        for (int i = 0; i + 1 < path.length; i++) {
            // Segments with both ends fully transparent add no quads.
            if ((colors[i] >>> 24) == 0 && (colors[i + 1] >>> 24) == 0) {
                continue;
            }
            // The edges keep the color at zero alpha, so each ribbon fades to transparent toward
            // both sides.
            int base = colors[i] & 0xFFFFFF;
            int next = colors[i + 1] & 0xFFFFFF;
            quad(top[i], base, cameras[i], colors[i], cameras[i + 1], colors[i + 1], top[i + 1], next);
            quad(cameras[i], colors[i], bottom[i], base, bottom[i + 1], next, cameras[i + 1], colors[i + 1]);
        }
    }

    /** A smooth ramp from faint at the head to full strength once a tail leaves the coma. */
    private static double rise(double along) {
        // 0.05 at the head, rising smoothly to 1 at 0.9 of the coma radius and beyond.
        double t = Mth.clamp(along / (0.9 * comaRadius), 0.0, 1.0);
        return 0.05 + 0.95 * t * t * (3.0 - 2.0 * t);
    }

    /** The dust tail: a bright strand along the comet's dust points and fainter
     * streamers fanned out beside it. The ion tail is drawn after it. */
    private static void dustTail(Comet comet, double now, Vec3 cometPos, double strength, double tick) {
        double length = comet.dustTail(now);
        int segments = Quality.low() || inside ? 12 : 18;

        // The drift, opposite the comet's motion with its part along the comet's
        // direction removed, is the direction the streamers fan out in.
        Vec3 sunward = cometPos.normalize();
        Vec3 drift = comet.velocity(now).scale(-1.0);
        Vec3 tangent = drift.subtract(sunward.scale(drift.dot(sunward)));
        // When the comet moves straight along the sunward line, any direction across it is used
        // instead.
        Vec3 fan = tangent.lengthSqr() < 1.0E-9 ? SkyMesh.basis(sunward)[0] : tangent.normalize();

        // The strand: the bright ribbon the dust is most dense along.
        Vec3[] path = new Vec3[segments + 1];
        double[] width = new double[segments + 1];
        int[] colors = new int[segments + 1];
        double[] alpha = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Points bunch toward the head: at t = 0.5 the distance is 0.3625 of the tail length,
            // and at t = 1 it is the whole length.
            double along = length * t * t * 0.55 + length * t * 0.45;
            path[i] = comet.dustPoint(now, along);
            width[i] = 40.0 + 0.24 * along;
            colors[i] = mix(DUST_HEAD, DUST_END, t);
            alpha[i] = 0.40 * strength * Math.pow(1.0 - t, 1.25) * rise(along);
        }
        ribbon(path, width, colors, alpha);

        // The fans: streamers alongside the strand, offset sideways more with distance
        // so the tail widens like a plume.
        int fans = Quality.layers(inside ? 3 : 5);
        for (int fan2 = 0; fan2 < fans; fan2++) {
            // With five fans the spreads are -0.8, -0.4, 0, 0.4 and 0.8.
            double spread = (fan2 + 0.5) / fans * 2.0 - 1.0;
            // Each streamer reaches between 0.55 and 1.0 of the strand's length.
            double wiggle = 0.55 + 0.45 * hash(fan2, 3);
            Vec3[] sheet = new Vec3[segments + 1];
            double[] sheetWidth = new double[segments + 1];
            double[] sheetAlpha = new double[segments + 1];
            for (int i = 0; i <= segments; i++) {
                double t = (double) i / segments;
                double along = (length * t * t * 0.55 + length * t * 0.45) * wiggle;
                Vec3 base = comet.dustPoint(now, along);
                sheet[i] = base.add(fan.scale(spread * 0.20 * along)).add(sunward.scale(-Math.abs(spread) * 0.05 * along));
                sheetWidth[i] = 8.0 + 0.03 * along;
                sheetAlpha[i] = 0.40 * strength
                        * (0.5 + 0.5 * Math.sin(t * (9.0 + 5.0 * hash(fan2, 5)) - tick * 0.35 + fan2 * 1.7))
                        * Math.pow(1.0 - t, 1.1) * rise(along);
            }
            // Reuses the strand's colors, which has the same segments + 1 entries.
            ribbon(sheet, sheetWidth, colors, sheetAlpha);
        }
    }

    /** The ion tail: a faint blue streak pointing straight away from the sun, with
     * fine rays fanned around it. */
    private static void ionTail(Comet comet, double now, Vec3 cometPos, double strength, double tick) {
        double length = comet.ionTail(now);
        Vec3 sunward = cometPos.normalize();
        Vec3[] basis = SkyMesh.basis(sunward);
        int segments = Quality.low() || inside ? 12 : 20;

        // The faint body, broad enough to read as a tail yet barely above the sky.
        int[] bodyColors = new int[segments + 1];
        for (int i = 0; i <= segments; i++) {
            bodyColors[i] = mix(ION_HEAD, ION_END, (double) i / segments);
        }
        Vec3[] body = new Vec3[segments + 1];
        double[] bodyWidth = new double[segments + 1];
        double[] bodyAlpha = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double along = length * t;
            body[i] = cometPos.add(sunward.scale(along));
            bodyWidth[i] = 40.0 + 0.07 * along;
            bodyAlpha[i] = 0.13 * strength * Math.pow(1.0 - t, 1.4) * rise(along);
        }
        ribbon(body, bodyWidth, bodyColors, bodyAlpha);

        // Fine rays fanning around the axis, waving and shimmering along their length.
        int rays = Quality.layers(inside ? 3 : 6);
        for (int shaft = 0; shaft < rays; shaft++) {
            // Rays sit evenly round the axis, each moved less than one step by its hash.
            double angle = Math.PI * 2.0 * (shaft + hash(shaft, 11)) / rays;
            Vec3 side = basis[0].scale(Math.cos(angle)).add(basis[1].scale(Math.sin(angle)));
            // The first ray rides the axis itself, brighter and wider than the rest.
            double drift = shaft == 0 ? 0.0 : 0.025 + 0.06 * hash(shaft, 13);
            double speed = shaft == 0 ? 1.0 : 0.6 + 0.4 * hash(shaft, 17);
            double wave = 380.0 + 500.0 * hash(shaft, 19);
            double phase = hash(shaft, 23) * Math.PI * 2.0;
            Vec3[] path = new Vec3[segments + 1];
            double[] width = new double[segments + 1];
            double[] alpha = new double[segments + 1];
            for (int i = 0; i <= segments; i++) {
                double t = (double) i / segments;
                double along = length * speed * t;
                // The sideways whip grows with distance along the tail, at 0.009 of it at most.
                double whip = Math.sin(along / wave - tick * 0.9 + phase) * 0.009 * along;
                path[i] = cometPos.add(sunward.scale(along)).add(side.scale(drift * along + whip));
                width[i] = (shaft == 0 ? 12.0 : 7.0) + 0.012 * along;
                double shimmer = 0.5 + 0.5 * Math.sin(along / (260.0 + 240.0 * hash(shaft, 29)) - tick * 1.6 + phase * 2.0);
                // Raising the shimmer to the sixth power keeps it low most of the time with short
                // bright peaks, so the tone runs from 0.55 to 1.55 times the base.
                alpha[i] = (shaft == 0 ? 0.50 : 0.36) * strength * (0.55 + 1.0 * Math.pow(shimmer, 6.0)) * Math.pow(1.0 - t, 0.9) * rise(along);
            }
            ribbon(path, width, bodyColors, alpha);
        }
    }

    /** The coma: a soft green shell set a little away from the sun from the head, a
     * bright inner glow with a white core, and from afar a point of light with a
     * four-armed glint. */
    private static void coma(Comet comet, double now, Vec3 cometPos, double distance, double strength, double tick) {
        double coma = comet.coma(now);
        Vec3 camera = toward(cometPos);
        Vec3[] basis = SkyMesh.basis(camera);
        // Dimmer when seen from inside the coma, though never below 0.28.
        double bright = Mth.clamp(distance / coma, 0.28, 1.0);
        // The coma's angular radius in radians, widened on the earth and capped at 1.15.
        double plain = Math.min(1.15, Math.atan(coma / distance) * (earth ? 1.6 : 1.0));

        int rim = GREEN;
        int mid = mix(GREEN, INNER, 0.4);
        int glint = INNER;
        // The green shell, centred a little away from the sun from the head.
        Vec3 rims = toward(cometPos.add(cometPos.normalize().scale(coma * 0.3)));
        Vec3[] rimsBasis = SkyMesh.basis(rims);
        int rings = Quality.low() || inside ? 18 : 30;
        double pulse = 0.94 + 0.06 * Math.sin(tick * 0.7);
        annulus(rims, rimsBasis, plain * 0.42, plain, tone(rim, 0.20 * strength * bright), tone(rim, 0.0), rings);
        annulus(rims, rimsBasis, 0.0, plain * 0.42, tone(mid, 0.30 * strength * bright), tone(rim, 0.20 * strength * bright), rings);
        // The inner glow and the core, on the head itself.
        annulus(camera, basis, plain * 0.07, plain * 0.30,
                tone(glint, 0.50 * strength * bright * pulse), tone(glint, 0.0), rings);
        annulus(camera, basis, 0.0, plain * 0.07,
                tone(CORE, 0.85 * strength * bright), tone(glint, 0.50 * strength * bright * pulse), rings);

        // A small bright point at the head, fading out as the comet draws near. The
        // smallest size is about 0.22 degrees.
        double approach = Mth.clamp((distance - 120.0) / 500.0, 0.0, 1.0);
        if (approach > 0.0) {
            annulus(camera, basis, 0.0, Math.max(0.003839724324643612, plain * 0.035),
                    tone(CORE, approach), tone(CORE, 0.0), 12);
            // A four-armed glint along the camera's up and left, its arms at least
            // about 1.3 degrees long and 0.05 degrees wide; hidden on the earth when
            // the head is at the horizon.
            if (Quality.glow()) {
                // This local hides the static eye field within this block.
                Camera eye = Minecraft.getInstance().gameRenderer.mainCamera();
                Vector3f view = SpaceEye.toSpace(new Vector3f(eye.upVector()));
                Vector3f cross = SpaceEye.toSpace(new Vector3f(eye.leftVector()));
                // The arm length pulses between 0.7 and 1.0 of its base.
                double arm = Math.max(0.022689280100166798, plain * 0.5) * (0.85 + 0.15 * Math.sin(tick * 2.3));
                sky.cross(camera, new Vec3(view.x(), view.y(), view.z()),
                        new Vec3(cross.x(), cross.y(), cross.z()), arm, 0.0008726646192371845,
                        earth && camera.y < 0.02 ? 0 : tone(CORE, 0.6 * approach * strength),
                        tone(glint, 0.0));
            }
        }
    }

    /**
     * Rasterize the comet's shape and keep its shell voxels, each with the averaged
     * direction of its exposed faces. Rebuilt only when the shape seed changes.
     */
    private static void surfaceOf(Comet comet) {
        CometShape shape = CometShape.of(comet.shapeSeed());
        int sx = 24;
        int sy = 16;
        int sz = 20;
        // Sized for the worst case, where every cell is a shell voxel; trimmed to the real count
        // below.
        float[] built = new float[sx * sy * sz * 7];
        int n = 0;
        int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    byte tone = shape.cell(x, y, z);
                    if (tone == 0) {
                        continue;
                    }
                    // The normal is the sum of the directions to empty neighbours.
                    float nx = 0.0F;
                    float ny = 0.0F;
                    float nz = 0.0F;
                    for (int[] direction : around) {
                        // At the grid's edges these lookups reach one cell past each face, so cell
                        // must accept indices from -1 up to the size.
                        if (shape.cell(x + direction[0], y + direction[1], z + direction[2]) == 0) {
                            nx += direction[0];
                            ny += direction[1];
                            nz += direction[2];
                        }
                    }
                    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // The summed axis steps have whole-number parts, so a length under 0.5 means a
                    // zero sum: no empty neighbour, or exposed faces that cancel, such as +x and
                    // -x together.
                    if (length < 0.5F) {
                        continue;
                    }
                    // Positions are centred on the grid, so x runs from -11.5 to 11.5.
                    built[n * 7] = x + 0.5F - sx / 2.0F;
                    built[n * 7 + 1] = y + 0.5F - sy / 2.0F;
                    built[n * 7 + 2] = z + 0.5F - sz / 2.0F;
                    built[n * 7 + 3] = nx / length;
                    built[n * 7 + 4] = ny / length;
                    built[n * 7 + 5] = nz / length;
                    built[n * 7 + 6] = tone;
                    n++;
                }
            }
        }
        surface = Arrays.copyOf(built, n * 7);
        surfaceSeed = comet.shapeSeed();
    }

    /**
     * The nucleus as dots: every shell voxel posed through the comet's spin, those
     * facing away from the eye dropped, and the rest drawn far to near with a color
     * by the voxel's kind.
     */
    private static void nucleusImage(Comet comet, double now, Vec3 cometPos, double distance) {
        if (surfaceSeed != comet.shapeSeed()) {
            surfaceOf(comet);
        }
        Quaterniond spin = comet.spin(now, new Quaterniond());
        // From 100 blocks away, a dot spans atan(0.52 / 100), about 0.0052 radians.
        double bigness = 0.52;
        // Fades in over the last 180 blocks of approach.
        float light = (float) Mth.clamp((700.0 - distance) / 180.0, 0.0, 1.0) * dim;
        Vector3d world = new Vector3d();
        Vector3d normal = new Vector3d();
        double ex = eye.x;
        double ey = eye.y;
        double ez = eye.z;
        double cx = cometPos.x - ex;
        double cy = cometPos.y - ey;
        double cz = cometPos.z - ez;
        int count = surface.length / 7;
        // The key array only ever grows, so it can stay larger than count.
        if (order.length < count) {
            order = new long[count];
        }
        int seen = 0;
        for (int i = 0; i < count; i++) {
            int at = i * 7;
            normal.set(surface[at + 3], surface[at + 4], surface[at + 5]);
            spin.transform(normal);
            world.set(surface[at], surface[at + 1], surface[at + 2]);
            spin.transform(world);
            double fx = cx + world.x;
            double fy = cy + world.y;
            double fz = cz + world.z;
            // A normal pointing along the eye-to-voxel vector faces away from the eye, so that
            // voxel is left out.
            if (normal.x * fx + normal.y * fy + normal.z * fz >= 0.0) {
                continue;
            }
            double eye2 = Math.sqrt(fx * fx + fy * fy + fz * fz);
            // Quantized depth packed with the source voxel, so the sort is one flat
            // long pass and the disc is painted far to near.
            order[seen++] = ((long) (eye2 * 64.0) << 20) | i;
        }
        Arrays.sort(order, 0, seen);
        // Keys sort by depth first, so walking from the top down paints the farthest voxels first
        // and the nearer ones over them.
        for (int z = seen - 1; z >= 0; z--) {
            // The low 20 bits hold the voxel index, which allows up to 1,048,575 voxels; the grid
            // has at most 24 * 16 * 20 = 7680. The depth above them is in 1/64 block steps, so a
            // voxel 10.5 blocks off gets the key 672 << 20 | i.
            int at = (int) (order[z] & 0xFFFFFL) * 7;
            world.set(surface[at], surface[at + 1], surface[at + 2]);
            spin.transform(world);
            double fx = cx + world.x;
            double fy = cy + world.y;
            double fz = cz + world.z;
            double span = Math.sqrt(fx * fx + fy * fy + fz * fz);
            int tone = switch ((int) surface[at + 6]) {
                case 2 -> 0x627A8A;
                case 3 -> 0x683022;
                case 4 -> 0x8A9CA6;
                case 5 -> 0x4E8EA0;
                // Tones other than 2 to 5 alternate by voxel index, with every fourth voxel taking
                // the first shade.
                default -> (at / 7 & 3) == 0 ? 0x282830 : 0x302A34;
            };
            sky.dot(fx / span, fy / span, fz / span,
                    Math.atan(bigness / span),
                    SkyMesh.argb(tone, light));
        }
    }

    /** A faceted annulus ribbon about an axis, the inner ring at {@code innerColor} and the
     * outer at {@code outerColor}. */
    private static void annulus(Vec3 axis, Vec3[] basis, double inner, double outer,
            int innerColor, int outerColor, int sides) {
        for (int i = 0; i < sides; i++) {
            double a = Math.PI * 2.0 * i / sides;
            double b = Math.PI * 2.0 * (i + 1) / sides;
            quad(SkyMesh.aside(axis, basis[0], basis[1], inner, a), innerColor,
                    SkyMesh.aside(axis, basis[0], basis[1], outer, a), outerColor,
                    SkyMesh.aside(axis, basis[0], basis[1], outer, b), outerColor,
                    SkyMesh.aside(axis, basis[0], basis[1], inner, b), innerColor);
        }
    }

    /** Twinkling sparks scattered through the coma, drawn only in space near the comet. */
    private static void sparks(Comet comet, double now, Vec3 cometPos, double distance, double tick) {
        double spread = comet.coma(now) * 0.85;
        Vec3 sunward = cometPos.normalize();
        // Capped at SPARKS, since the spark table holds no more.
        int count = Math.min(SPARKS, Quality.particles(SPARKS));
        // Fades out between 1500 and 2400 blocks away.
        float near = (float) Mth.clamp((2400.0 - distance) / 900.0, 0.0, 1.0);
        // About 0.07 degrees across.
        double grain = 0.0012217304669320584;
        for (int i = 0; i < count; i++) {
            // Each spark waves on and off; below the threshold it is not drawn.
            double twinkle = Math.sin(tick * SPARK[i * 6 + 5] + SPARK[i * 6 + 4]);
            // Each spark is lit for under a third of each wave; the remaining range, 0.35 to 1,
            // maps to tone 0 to 1.
            if (twinkle < 0.35) {
                continue;
            }
            double r = spread * SPARK[i * 6 + 3];
            // The cloud is pushed away from the sun.
            Vec3 point = cometPos.add(SPARK[i * 6] * r, SPARK[i * 6 + 1] * r, SPARK[i * 6 + 2] * r)
                    .add(sunward.scale(r * 0.6));
            // Sparks closer than 40 blocks to the eye are skipped.
            double aside = point.distanceTo(eye);
            if (aside < 40.0) {
                continue;
            }
            Vec3 direction = point.subtract(eye).scale(1.0 / aside);
            // Every third spark takes the core color, the rest the inner coma's.
            int tone = i % 3 == 0 ? CORE : INNER;
            // Sparks near their peak are drawn 1.8 times larger.
            sky.dot(direction.x, direction.y, direction.z, grain * (twinkle > 0.9 ? 1.8 : 1.0),
                    tone(tone, (twinkle - 0.35) / 0.65 * near * 0.9));
        }
    }

    /** A deterministic 0..1 value from an index, so the tail keeps its shape every tick. */
    private static double hash(int index, int salt) {
        // Mixes the index and the salt through multiply and shift steps, so neighbouring indices
        // give unrelated values.
        long value = index * 0x9E3779B97F4A7C15L ^ salt * 0xC2B2AE3D27D4EB4FL;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The top 53 bits give a value in [0, 1) that never reaches 1.
        return (value >>> 11) * 0x1.0p-53;
    }

    private static void closeMesh() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        // A zero count makes both draw methods skip drawing until a new mesh exists.
        quads = 0;
    }

    /**
     * Also frees the byte buffer; the next prepare makes a new one.
     */
    public static void close() {
        closeMesh();
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
