/*
 * Builds and draws emitter light in the sky from client launch and station data, as quads whose
 * vertex colour carries the tint. prepare runs first and rebuilds two meshes in shared static
 * state: in the space view a sky-pass mesh made by space(), drawn by draw(), and in the ground
 * view a mesh made by launches() and threads() through column(), drawn over the world by
 * drawOver(). Each mesh is written in three layers in order, and the quad count where layers 1 and
 * 2 begin is stored so the draw methods can give each range its own pipeline. closeMesh frees the
 * GPU buffers before each rebuild, and close also frees the reusable byte buffers.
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
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.emitter.EmitterClient;
import me.welbevik.unbound.client.space.emitter.EmitterStage;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterLaunch;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Emitter beams and columns in the sky.
 *
 * In the space view, launches are drawn as light around the eye inside the sky pass. In the ground
 * view, launch beams and the columns of known station emitters are built in blocks around the eye
 * and drawn over the world with their own depth test.
 */
public final class EmitterSky
{
    // Drawn inside the sky pass.
    private static final RenderPipeline GLOW = pipeline("emitter_sky_glow", BlendFunction.LIGHTNING, false);
    /**
     * draw() uses BODY for layers 0 and 2 and GLOW, with its LIGHTNING blend, for layer 1.
     */
    private static final RenderPipeline BODY = pipeline("emitter_sky_body", BlendFunction.TRANSLUCENT, false);
    // Drawn over the world, depth-tested with GREATER_THAN_OR_EQUAL and without depth writes.
    private static final RenderPipeline OVER_GLOW = pipeline("emitter_sky_glow_behind", BlendFunction.LIGHTNING, true);
    /**
     * drawOver() uses the same layer split as draw(), with these depth-tested variants.
     */
    private static final RenderPipeline OVER_BODY = pipeline("emitter_sky_body_behind", BlendFunction.TRANSLUCENT, true);

    // Segments along a column's arc.
    private static final int STEPS = 22;
    private static final double LIFT_REACH = 4000.0;

    /** Nothing is kept while this is off. */
    public static boolean enabled = true;

    // The sky-pass mesh, rebuilt rather than edited.
    private static @Nullable GpuBuffer mesh;
    /**
     * Kept across rebuilds and only released in close(), so each rebuild reuses its memory.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * Total quads in mesh. draw() clamps the two layer starts below to this.
     */
    private static int quads;
    /**
     * Quad count when layer 2 began, so layer 2 is the range from here to quads.
     */
    private static int glowQuads;
    /**
     * Quad count when layer 1 began, so layer 0 is the range below it.
     */
    private static int shadeQuads;
    // Whether the sky-pass mesh was built for the space view.
    private static boolean spaceView;

    // The ground view's mesh, in blocks around builtEye, drawn over the world.
    private static @Nullable GpuBuffer overMesh;
    /**
     * Ground-view counterparts of bytes, quads, glowQuads and shadeQuads, filled the same way in
     * prepare.
     */
    private static @Nullable ByteBufferBuilder overBytes;
    private static int overQuads;
    private static int overGlow;
    private static int overShade;
    /**
     * Set in prepare as the larger of render distance times 64 and cloud range times 16; column()
     * places ribbons no further than 0.94 of this.
     */
    private static double farPlane = 512;
    /**
     * Height of the cloud deck; column() keeps ribbons under it when it is above the eye.
     */
    private static double cloudBottom = 192;
    /**
     * Together with builtLevel, lets prepare skip a second ground-view rebuild in the same game
     * tick; the starting value makes the first call always rebuild.
     */
    private static long builtTick = Long.MIN_VALUE;
    private static @Nullable ClientLevel builtLevel;
    // The eye the ground mesh was built from; drawOver shifts the mesh by how far the camera has
    // moved since.
    private static Vec3 builtEye = Vec3.ZERO;

    /**
     * Only static members; never instantiated.
     */
    private EmitterSky() {}

    /**
     * Builds one quad pipeline; when beyondStopsAtFar is true it also sets the depth compare and
     * turns off depth writes, otherwise the builder's default depth state is kept.
     */
    private static RenderPipeline pipeline(final String name, final BlendFunction blend, final boolean beyondStopsAtFar)
    {
        // No cull, position_tex_color sampling the canvas sprite for a flat tint.
        final RenderPipeline.Builder builder = RenderPipeline.builder()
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
            .withCull(false);
        if (beyondStopsAtFar)
        {
            // With depth writes off, the columns never change the depth buffer, so their own quads
            // and anything drawn later are not occluded by them.
            builder.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false));
        }
        return builder.build();
    }

    /**
     * Rebuild the meshes for this level: at most once per game tick in the ground view, on every
     * call in the space view.
     */
    public static void prepare(final @Nullable ClientLevel level)
    {
        // && binds tighter than ||, so the last condition holds only when there are no launches
        // and no own stations. Clearing builtLevel forces a full rebuild next time.
        if (!enabled || level == null || EmitterClient.launches().isEmpty() && OwnStations.none())
        {
            closeMesh();
            builtLevel = null;
            return;
        }
        // The third test keeps this skip to the ground view: when SpaceEye reports a space for the
        // level, the mesh is rebuilt on every call.
        if (level == builtLevel && level.getGameTime() == builtTick && SpaceEye.space(level) == null)
        {
            return;
        }
        // Old buffers go before anything is built, so a failure below leaves no stale mesh to
        // draw.
        closeMesh();
        final long stageStart = System.nanoTime();
        builtLevel = level;
        builtTick = level.getGameTime();
        // drawOver later translates by the gap between this position and the camera's current one.
        builtEye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        try
        {
            final Minecraft mc = Minecraft.getInstance();
            final TextureAtlasSprite tint = mc.getAtlasManager()
                .getAtlasOrThrow(AtlasIds.CELESTIALS)
                .getSprite(ModCommon.id("canvas"));
            // All vertices sample the centre of the canvas sprite, so the visible colour comes
            // from the vertex colour alone.
            final float u = (tint.getU0() + tint.getU1()) / 2;
            final float v = (tint.getV0() + tint.getV1()) / 2;
            final float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            spaceView = SpaceEye.space(level) != null;
            final Camera camera = mc.gameRenderer.mainCamera();
            if (bytes == null)
            {
                // Initial capacity only; the builder is reused by later rebuilds.
                bytes = new ByteBufferBuilder(32768);
            }
            final BufferBuilder buffer = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            final SkyMesh sky = new SkyMesh(buffer, u, v);
            // Only the space view adds sky-pass geometry, and only in layers 1 and 2 (layer 2
            // passes core = true). In the ground view this loop writes nothing, sky.quads stays 0
            // and mesh stays null.
            for (int layer = 0; layer < 3; layer++)
            {
                // Remember where layers 1 and 2 start; draw() slices the mesh by these.
                if (layer == 1)
                {
                    // Recorded before the layer's geometry is added, so it is the count at which
                    // layer 1 starts.
                    shadeQuads = sky.quads;
                }
                else if (layer == 2)
                {
                    glowQuads = sky.quads;
                }
                if (spaceView && layer > 0)
                {
                    space(sky, level, partial, layer == 2);
                }
            }
            // build() can return null when nothing was written; try-with-resources closes the
            // MeshData once its vertices are uploaded.
            try (MeshData data = buffer.build())
            {
                if (data != null && sky.quads > 0)
                {
                    mesh = RenderSystem.getDevice().createBuffer(() -> "Emitter sky", 32, data.vertexBuffer());
                    quads = sky.quads;
                }
            }
            if (!spaceView)
            {
                // Example: an effective render distance of 12 gives 768, and a cloud range of 32
                // gives 512, so farPlane is 768.
                farPlane = Math.max(mc.options.getEffectiveRenderDistance() * 64.0,
                    mc.options.cloudRange().get() * 16.0);
                // Without a level renderer the cloud height is not probed and 192 is used.
                cloudBottom = mc.levelRenderer == null ? 192 : cloudHeight(level, camera);
                if (overBytes == null)
                {
                    overBytes = new ByteBufferBuilder(32768);
                }
                final BufferBuilder overBuffer = new BufferBuilder(overBytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                final SkyMesh over = new SkyMesh(overBuffer, u, v);
                // A reach of 1 is the mesh's normal state; the glow calls set it to a distance and
                // put it back to 1 afterwards.
                over.reach = 1;
                // Both launches() and threads() run in each layer, so every layer's quads from all
                // columns sit in one contiguous range.
                for (int layer = 0; layer < 3; layer++)
                {
                    if (layer == 1)
                    {
                        overShade = over.quads;
                    }
                    else if (layer == 2)
                    {
                        overGlow = over.quads;
                    }
                    // The layer start counts must be taken before these two calls add that layer's
                    // quads.
                    launches(over, level, camera, partial, layer);
                    threads(over, level, camera, partial, layer);
                }
                try (MeshData data = overBuffer.build())
                {
                    if (data != null && over.quads > 0)
                    {
                        overMesh = RenderSystem.getDevice().createBuffer(() -> "Emitter column", 32, data.vertexBuffer());
                        overQuads = over.quads;
                    }
                }
            }
        }
        catch (final RuntimeException e)
        {
            // Any partial mesh is dropped. builtLevel and builtTick stay set, so in the ground
            // view no new try happens until the next tick.
            ModCommon.LOGGER.warn("Emitter sky could not be built", e);
            closeMesh();
        }
        // Passes the start time of this build to EmitterStage under index 1; it runs after a
        // caught failure too, but not after either early return.
        EmitterStage.cpu(1, stageStart);
    }

    /** The cloud height probed at the camera, or 192 if the probe fails. */
    private static double cloudHeight(final ClientLevel level, final Camera camera)
    {
        try
        {
            // 1.0f is passed as the partial tick of the probe.
            return camera.attributeProbe().getValue(EnvironmentAttributes.CLOUD_HEIGHT, 1.0f);
        }
        catch (final RuntimeException ignored)
        {
            // Any failure of the probe falls back to the same default as prepare uses without a
            // level renderer.
            return 192;
        }
    }

    /**
     * Draw the ground view's columns over the world, depth-compared against it.
     */
    public static void drawOver(final @Nullable GpuTextureView color, final @Nullable GpuTextureView depth, final Matrix4f modelView)
    {
        // Nothing is drawn without a ground mesh or without both colour and depth targets.
        if (overMesh == null || overQuads <= 0 || color == null || depth == null)
        {
            return;
        }
        // No clear colour or clear depth is given, so the world already in the targets stays and
        // the columns are drawn on top.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Emitter column over the world",
            color, Optional.empty(), depth, OptionalDouble.empty()))
        {
            final TextureAtlas celestials = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // The mesh was built around builtEye; shift it by how far the camera has moved since.
            final Vec3 now = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // Vertices are relative to builtEye. Example: built with the eye at x = 100 and the
            // camera now at x = 101, the mesh shifts by -1 so the columns stay put in the world
            // between rebuilds.
            final Matrix4f local = new Matrix4f(modelView).translate(
                (float) (builtEye.x - now.x),
                (float) (builtEye.y - now.y),
                (float) (builtEye.z - now.z));
            final GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(local, new Vector4f(1, 1, 1, 1));
            final RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // Each layer's quad range is drawn with its own pipeline, in layer order.
            final int glowEnd = Math.min(overGlow, overQuads);
            final int shadeEnd = Math.min(overShade, glowEnd);
            for (int layer = 0; layer < 3; layer++)
            {
                final int first = layer == 0 ? 0 : layer == 1 ? shadeEnd : glowEnd;
                final int count = layer == 0 ? shadeEnd : layer == 1 ? glowEnd - shadeEnd : overQuads - glowEnd;
                if (count <= 0)
                {
                    continue;
                }
                // Layer 1 is blended with OVER_GLOW; layers 0 and 2 use OVER_BODY.
                pass.setPipeline(RenderSystem.getCompiledPipeline(layer == 1 ? OVER_GLOW : OVER_BODY));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setUniform("Sampler0", celestials.getTextureView(), celestials.getSampler());
                pass.setVertexBuffer(0, overMesh.slice());
                // The shared quad index buffer is sized for every quad in the mesh; each quad uses
                // 6 indices over 4 vertices.
                pass.setIndexBuffer(quadIndices.getBuffer(overQuads * 6), quadIndices.type());
                // The base vertex first * 4 starts the draw at the layer's first quad.
                pass.drawIndexed(count * 6, 1, 0, first * 4, 0);
            }
        }
        catch (final RuntimeException e)
        {
            ModCommon.LOGGER.warn("Emitter column could not be drawn over the world", e);
        }
    }

    /** Draw the sky-pass mesh. Does nothing when no mesh is built. */
    public static void draw(final RenderPass pass, final @Nullable ClientLevel level, final RenderSystem.AutoStorageIndexBuffer quadIndices)
    {
        // Needs a mesh from prepare and a level; an empty or closed mesh has quads 0.
        if (mesh == null || quads <= 0 || level == null)
        {
            return;
        }
        final TextureAtlas celestials = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // A mesh built in the space view is oriented by SpaceEye; otherwise the current model-view
        // matrix is used as is.
        final GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
            spaceView ? SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()) : RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1, 1, 1, 1));
        // The group is popped at the end; layers with no quads are skipped in between.
        pass.pushDebugGroup(() -> "Emitter sky");
        // Each layer's quad range is drawn with its own pipeline, in layer order.
        final int glowEnd = Math.min(glowQuads, quads);
        final int shadeEnd = Math.min(shadeQuads, glowEnd);
        for (int layer = 0; layer < 3; layer++)
        {
            final int first = layer == 0 ? 0 : layer == 1 ? shadeEnd : glowEnd;
            final int count = layer == 0 ? shadeEnd : layer == 1 ? glowEnd - shadeEnd : quads - glowEnd;
            if (count <= 0)
            {
                continue;
            }
            // Same layer-to-pipeline rule as drawOver: GLOW for layer 1, BODY for layers 0 and 2.
            pass.setPipeline(RenderSystem.getCompiledPipeline(layer == 1 ? GLOW : BODY));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setUniform("Sampler0", celestials.getTextureView(), celestials.getSampler());
            pass.setVertexBuffer(0, mesh.slice());
            pass.setIndexBuffer(quadIndices.getBuffer(quads * 6), quadIndices.type());
            pass.drawIndexed(count * 6, 1, 0, first * 4, 0);
        }
        pass.popDebugGroup();
    }

    /** Free the meshes and their byte buffers. */
    public static void close()
    {
        // closeMesh releases the GPU buffers and clearing builtLevel forces the next prepare to
        // rebuild.
        closeMesh();
        builtLevel = null;
        if (bytes != null)
        {
            bytes.close();
            bytes = null;
        }
        if (overBytes != null)
        {
            overBytes.close();
            overBytes = null;
        }
    }

    /**
     * Zeroing every count as well as freeing the buffers makes both draw methods return at once
     * until the next build.
     */
    private static void closeMesh()
    {
        if (mesh != null)
        {
            mesh.close();
            mesh = null;
        }
        quads = 0;
        glowQuads = 0;
        shadeQuads = 0;
        if (overMesh != null)
        {
            overMesh.close();
            overMesh = null;
        }
        overQuads = 0;
        overGlow = 0;
        overShade = 0;
    }

    /** The beams of launches still on the ground, plus a fading flash in layer 1 after lift-off. */
    private static void launches(final SkyMesh sky, final ClientLevel level, final Camera camera, final float partialTick, final int layer)
    {
        // Ground-view beams are placed as directions from this position.
        final Vec3 eye = camera.position();
        // 1 in full daylight, 0 when the sky is fully darkened.
        final float day = Mth.clamp((11 - level.getSkyDarken()) / 11.0f, 0.0f, 1.0f);
        for (final EmitterClient.Launch launch : EmitterClient.launches())
        {
            // Launches that are not on the ground in this level are left to the space view.
            if (!launch.onGround(level))
            {
                continue;
            }
            final float age = launch.ticks(level, partialTick);
            // A beam strength of zero or less means nothing to draw for this launch.
            final float beam = EmitterLaunch.beam(age);
            if (beam <= 0.0f)
            {
                continue;
            }
            // Ramps from 0 to 1 over the 20 ticks after tick 200.
            final float lit = Mth.clamp((age - 200.0f) / 20.0f, 0.0f, 1.0f);
            // The column width scales with beam but is floored at 0.3 of 13: a beam of 0.1 gives
            // 3.9, a beam of 1 gives 13.
            column(sky, eye, launch.pos(), launch.tint(), beam, 13.0 * Math.max(beam, 0.3), lit, layer, day, true);
            final float since = age - 200.0f;
            // since is negative before tick 200, which also passes this test.
            if (layer == 1 && since < 90.0f)
            {
                final double lateral = Math.sqrt(
                    (launch.pos().getX() + 0.5 - eye.x) * (launch.pos().getX() + 0.5 - eye.x)
                    + (launch.pos().getZ() + 0.5 - eye.z) * (launch.pos().getZ() + 0.5 - eye.z));
                // Full strength up to 1200 blocks away, gone at 3800.
                final float within = (float) Mth.clamp(1.0 - (lateral - 1200.0) / 2600.0, 0.0, 1.0);
                // The larger of the launch's flash and a linear fade from 0.45 at since 0 to 0 at
                // since 90, scaled by distance.
                final float fade = Math.max(EmitterLaunch.flash(age), 0.45f * (1.0f - since / 90.0f)) * within;
                // Skipped when nearly invisible or when the eye is within 60 blocks horizontally.
                if (fade > 0.01f && lateral > 60.0)
                {
                    // Two glows above the pad, raised with distance: one in the tint, a smaller
                    // one toward white.
                    final Vec3 base = new Vec3(launch.pos().getX() + 0.5, launch.pos().getY() + 0.22 * lateral,
                        launch.pos().getZ() + 0.5);
                    // The glows are placed at this reach while they are drawn, and reach is put
                    // back to 1 for the ribbons.
                    sky.reach = (float) (farPlane * 0.94);
                    glow(sky, eye, base, lateral * 0.9, Math.toRadians(30.0), launch.tint(), fade * 0.5f);
                    glow(sky, eye, base, lateral * 0.35, Math.toRadians(12.0),
                        Rgb.lerp(launch.tint(), 0xFFFFFF, 0.55f), fade * 0.55f);
                    sky.reach = 1;
                }
            }
        }
    }

    /**
     * A faint column at each known station emitter in this dimension that has no launch of its own.
     */
    private static void threads(final SkyMesh sky, final ClientLevel level, final Camera camera, final float partialTick, final int layer)
    {
        final Vec3 eye = camera.position();
        // Stations only draw columns in a level that maps to a space body, whose emitter colour
        // tints them.
        final SpaceMap.Body home = SpaceMap.bodyOf(level.dimension());
        final float day = Mth.clamp((11 - level.getSkyDarken()) / 11.0f, 0.0f, 1.0f);
        if (home == null || OwnStations.none())
        {
            return;
        }
        for (final OwnStation station : OwnStations.known())
        {
            // Only stations with an emitter in the current dimension count.
            if (station.emitter().isEmpty() || !station.emitter().get().dimension().equals(level.dimension()))
            {
                continue;
            }
            final BlockPos nozzle = station.emitter().get().pos();
            if (EmitterClient.at(level, nozzle) != null)
            {
                // A launch at this emitter draws its own column.
                continue;
            }
            final double d = nozzle.getX() + 0.5 - eye.x;
            final double e = nozzle.getZ() + 0.5 - eye.z;
            // 16,000,000 is 4000 squared, so the distance is compared without a square root.
            if (d * d + e * e > 16_000_000.0)
            {
                // More than 4000 blocks away horizontally.
                continue;
            }
            // A fixed faint strength and width, lit 1 so the arc runs all the way to the cap, and
            // live false for the thinner band settings.
            column(sky, eye, nozzle, EmitterRules.colour(home), 0.33600003f, 1.6, 1.0f, layer, day, false);
        }
    }

    /**
     * One column rising from a block, drawn as ribbons along an arc of directions from the eye.
     * Layer 0 is a dark shell that only shows by day, layer 1 the bright core bands (plus two glows
     * at the foot of a live beam), layer 2 a thin white line.
     */
    private static void column(final SkyMesh sky, final Vec3 eye, final BlockPos pos, final int tint,
        final float strength, final double wide, final float lit, final int layer,
        final float day, final boolean live)
    {
        // Horizontal offset from the eye to the block's centre.
        double dx = pos.getX() + 0.5 - eye.x;
        double dz = pos.getZ() + 0.5 - eye.z;
        double reach = Math.sqrt(dx * dx + dz * dz);
        final double base = pos.getY() + 1.0;
        // Live beams take the lift from the full 3D distance; station columns from the horizontal
        // distance.
        final float lift = live
            ? EmitterStage.far(Math.sqrt(reach * reach + (base - eye.y) * (base - eye.y)))
            : EmitterStage.beyond(reach);
        // Mth.lerp gives 186 at lift 0 and 0 at lift 1, so the column top starts 186 blocks above
        // the block and drops to the block top as lift rises.
        final double dY = base + Mth.lerp(lift, 186.0, 0.0) - eye.y;
        // When the eye is almost over the block, a fixed +x direction keeps the division below
        // finite.
        if (reach < 0.5)
        {
            reach = 0.5;
            dx = 0.5;
            dz = 0.0;
        }
        final double ux = dx / reach;
        final double uz = dz / reach;
        // Horizontal axis across the column.
        final double sx = -uz;
        final double sz = ux;
        // Elevation of the column top seen from the eye: 186 up over 186 across gives 45 degrees.
        final double topAngle = Math.atan2(dY, reach);
        final double topCap = Math.toRadians(89.2);
        // A top at or past 89.2 degrees, nearly straight up, draws nothing.
        if (topAngle >= topCap)
        {
            return;
        }
        // lit 0 gives an arc of zero length, lit 1 an arc from the top up to the cap.
        final double endAngle = Mth.lerp(lit, topAngle, topCap);
        final int hot = Rgb.lerp(tint, 0xFFFFFF, 0.55f);
        // Only layer 1 has several bands, chosen by index below; layers 0 and 2 draw one band
        // each.
        final int beams = layer == 1 ? (live ? Quality.layers(4) : Quality.layers(3)) : 1;
        for (int beam = 0; beam < beams; beam++)
        {
            final double near;
            final double growth;
            final double centre;
            final int interior;
            final float surface;
            if (layer == 0)
            {
                // Layer 0 draws nothing when day is 0.05 or less, so the dark shell shows only by
                // day.
                if (day <= 0.05f)
                {
                    return;
                }
                near = wide * 1.2;
                growth = live ? 1.8 : 0.3;
                centre = 0.5;
                // The tint moved 84% toward black.
                interior = Rgb.lerp(tint, 0x000000, 0.84f);
                surface = strength * day * (live ? 0.46f : 0.4f);
            }
            else if (layer == 2)
            {
                near = wide * 0.07;
                growth = live ? 0.12 : 0.06;
                centre = 0.4;
                interior = 0xFFFFFF;
                surface = strength * 0.9f;
            }
            else if (beam == 0)
            {
                near = wide * 0.12;
                growth = live ? 0.2 : 0.1;
                centre = 0.3;
                interior = 0xFFFFFF;
                surface = strength;
            }
            else if (beam == 1)
            {
                near = wide * 0.3;
                growth = live ? 0.5 : 0.24;
                centre = 0.45;
                interior = hot;
                surface = strength * 0.75f;
            }
            else if (beam == 2)
            {
                near = wide;
                growth = live ? 1.5 : 0.6;
                centre = live ? 0.5 : 0.0;
                interior = tint;
                surface = strength * 0.55f;
            }
            else
            {
                near = wide * 2.8;
                growth = 3.8;
                centre = 0.0;
                interior = tint;
                surface = strength * 0.17f;
            }
            // Minimum angular half-width of this band.
            final double step = Math.toRadians(growth);
            double lastX = 0;
            double lastY = 0;
            double lastZ = 0;
            double lastTan = 0;
            float lastAlpha = 0;
            double lastDistance = 1.0;
            for (int i = 0; i <= STEPS; i++)
            {
                // STEPS + 1 points along the arc give STEPS ribbons.
                final double t = i / (double) STEPS;
                final double angle = Mth.lerp(t, topAngle, endAngle);
                final double cos = Math.cos(angle);
                final double x = ux * cos;
                final double y = Math.sin(angle);
                final double z = uz * cos;
                // Distance along the sight line to the column's vertical line; the cosine is
                // floored at 0.02 so near-vertical angles stay finite.
                final double slant = reach / Math.max(0.02, cos);
                // Example: near 1.56 (a width of 13 times 0.12) at a slant of 500 subtends about
                // 0.18 degrees, below a growth of 0.2 degrees, so the half-width is 0.2 degrees.
                final double half = Math.max(step, Math.atan2(near, slant));
                double far = farPlane * 0.94;
                final double sin = Math.sin(angle);
                // Keep the ribbon just under the cloud deck when the clouds are above the eye.
                if (cloudBottom > eye.y + 2.0 && sin > 0.02 && eye.y + slant * sin > cloudBottom - 1.5)
                {
                    far = Math.min(far, (cloudBottom - 1.5 - eye.y) / sin);
                }
                // Never nearer than 6 blocks.
                final double distance = Math.max(6.0, Math.min(slant, far));
                // Fades out over the last 28% of the arc and in over the first 12% unless lift
                // adds to it. Example: t 0.06 with lift 0 gives half alpha; t 0.9 gives about
                // 0.36.
                final float alpha = surface * (float) (Mth.clamp((1.0 - t) / 0.28, 0.0, 1.0)
                    * Mth.clamp(t / 0.12 + lift, 0.0, 1.0));
                // The first point only seeds the previous values.
                if (i > 0)
                {
                    ribbon(sky, lastX, lastY, lastZ, lastTan, lastAlpha, lastDistance,
                        x, y, z, Math.tan(half), alpha, distance, sx, sz, interior, centre);
                }
                lastX = x;
                lastY = y;
                lastZ = z;
                lastTan = Math.tan(half);
                lastAlpha = alpha;
                lastDistance = distance;
            }
        }

        // Glows at the foot only for a live beam in layer 1 once lift passes 0.02 and Quality
        // allows glows.
        if (live && layer == 1 && lift > 0.02f && Quality.glow())
        {
            // The foot glows are placed at the column's horizontal distance, clamped between 6 and
            // 0.94 of farPlane.
            sky.reach = (float) Math.min(farPlane * 0.94, Math.max(6, reach));
            glow(sky, eye, new Vec3(pos.getX() + 0.5, base + 6.0, pos.getZ() + 0.5), 60.0, Math.toRadians(5.0), tint, strength * lift * lit * 0.42f);
            glow(sky, eye, new Vec3(pos.getX() + 0.5, base + 4.0, pos.getZ() + 0.5), 20.0, Math.toRadians(1.8), hot, strength * lift * lit * 0.7f);
            sky.reach = 1;
        }
    }

    /**
     * One ribbon between two points on a column: on each side an optional solid centre band of
     * half-width tan * centre, then an edge band fading to transparent at the full half-width.
     */
    private static void ribbon(final SkyMesh sky, final double ax, final double ay, final double az, final double tanA, final float aAlpha, final double aDistance,
        final double bx, final double by, final double bz, final double tanB, final float bAlpha, final double bDistance,
        final double sx, final double sz, final int interior, final double centre)
    {
        // Both ends nearly transparent: no quads.
        if (aAlpha <= 0.003f && bAlpha <= 0.003f)
        {
            return;
        }
        // The tint with each end's alpha on the centre line; inner is the tint with zero alpha,
        // used at the outer edge.
        final int aEdge = SkyMesh.argb(interior, aAlpha);
        final int bEdge = SkyMesh.argb(interior, bAlpha);
        final int inner = interior & 0x00FFFFFF;
        for (int side = -1; side <= 1; side += 2)
        {
            // The offset is along the horizontal side axis only, in unit-direction space, and is
            // scaled by each end's distance with the point.
            final double aHalf = tanA * centre * side;
            final double bHalf = tanB * centre * side;
            // With centre 0, only the edge band is drawn on each side.
            if (centre > 0)
            {
                sky.vertex(ax * aDistance, ay * aDistance, az * aDistance, aEdge);
                sky.vertex(bx * bDistance, by * bDistance, bz * bDistance, bEdge);
                sky.vertex((bx + sx * bHalf) * bDistance, by * bDistance, (bz + sz * bHalf) * bDistance, bEdge);
                sky.vertex((ax + sx * aHalf) * aDistance, ay * aDistance, (az + sz * aHalf) * aDistance, aEdge);
                // Two or four quads per ribbon, depending on centre.
                sky.quads++;
            }
            sky.vertex((ax + sx * aHalf) * aDistance, ay * aDistance, (az + sz * aHalf) * aDistance, aEdge);
            sky.vertex((bx + sx * bHalf) * bDistance, by * bDistance, (bz + sz * bHalf) * bDistance, bEdge);
            sky.vertex((bx + sx * tanB * side) * bDistance, by * bDistance, (bz + sz * tanB * side) * bDistance, inner);
            sky.vertex((ax + sx * tanA * side) * aDistance, ay * aDistance, (az + sz * tanA * side) * aDistance, inner);
            sky.quads++;
        }
    }

    /** Launch beams seen from space, drawn as directions around the space eye. */
    private static void space(final SkyMesh sky, final ClientLevel level, final float partialTick, final boolean core)
    {
        // Space-view beams are directions from this position.
        final Vec3 eye = SpaceEye.position();
        for (final EmitterClient.Launch launch : EmitterClient.launches())
        {
            final SpaceMap.Body body = SpaceMap.byId(launch.body());
            // Only launches on a body in the same space as the one SpaceEye reports for this
            // level.
            if (body == null || !SpaceMap.spaceOf(body).equals(SpaceEye.space(level)))
            {
                continue;
            }
            final float age = launch.ticks(level, partialTick);
            final float beam = EmitterLaunch.beam(age);
            if (beam <= 0.0f)
            {
                continue;
            }
            // The anchor is 10 blocks above the launch centre.
            final Vec3 anchor = launch.center().add(0.5, 10, 0.5);
            final Vec3 radial = anchor.subtract(body.center()).normalize();
            // Point on the body's surface straight below the anchor.
            final Vec3 foot = body.center().add(radial.scale(body.radius()));
            // The beam's head climbs from the surface to the anchor over the 40 ticks after tick 200.
            final float alt = Mth.clamp((age - 200.0f) / 40.0f, 0.0f, 1.0f);
            final Vec3 head = foot.add(anchor.subtract(foot).scale(alt));
            final int interior = launch.tint();
            final int hot = Rgb.lerp(interior, 0xFFFFFF, 0.55f);
            // Layer 2 gets only the thin white core; layer 1 gets the wider bands, the foot glow
            // and, once arrived, the condense effects.
            if (core)
            {
                segment(sky, eye, foot, head, 3.0, Math.toRadians(0.07), 0xFFFFFF, beam * 0.85f, 0.0f);
                continue;
            }
            segment(sky, eye, foot, head, 34.0 * beam, Math.toRadians(0.7), interior, beam * 0.3f, 0.15f);
            segment(sky, eye, foot, head, 14.0 * beam, Math.toRadians(0.28), hot, beam * 0.55f, 0.1f);
            segment(sky, eye, foot, head, 5.0, Math.toRadians(0.1), 0xFFFFFF, beam, 0.0f);
            glow(sky, eye, foot, 60.0, Math.toRadians(0.5), hot, 0.7f * beam);
            if (alt >= 1.0f)
            {
                condense(sky, eye, anchor, age, interior, hot, launch.slot());
            }
        }
    }

    /**
     * A line from a to b as seen from the eye, in ten pieces: the half-angle is the radius's angular
     * size floored by minAngle, and alpha ramps up over the first fadeIn of the length.
     */
    private static void segment(final SkyMesh sky, final Vec3 eye, final Vec3 a, final Vec3 b,
        final double radius, final double minAngle, final int rgb, final float alpha, final float fadeIn)
    {
        final Vec3 span = b.subtract(a);
        final double length = span.length();
        // Lines shorter than one unit or nearly invisible are skipped.
        if (length < 1.0 || alpha <= 0.003f)
        {
            return;
        }
        final Vec3 axis = span.scale(1.0 / length);
        final int cells = 10;
        Vec3 lastShape = null;
        Vec3 lastSide = null;
        double lastHalf = 0;
        float lastAlpha = 0;
        for (int i = 0; i <= cells; i++)
        {
            final double t = (double) i / cells;
            final Vec3 toward = a.add(span.scale(t)).subtract(eye);
            final double distance = toward.length();
            // Points within one unit of the eye are skipped and break the strip, so no quad joins
            // across them.
            if (distance < 1.0)
            {
                lastShape = null;
                continue;
            }
            final Vec3 dir = toward.scale(1.0 / distance);
            final Vec3 cross = dir.cross(axis);
            // Where the line points straight at the eye there is no side axis, so the strip breaks
            // there too.
            if (cross.lengthSqr() < 1e-8)
            {
                lastShape = null;
                continue;
            }
            final Vec3 side = cross.normalize();
            // Example: radius 34 at distance 5000 subtends about 0.39 degrees, under a floor of
            // 0.7 degrees, so the floor is used.
            final double half = Math.tan(Math.max(minAngle, Math.atan2(radius, distance)));
            // Example: with fadeIn 0.15, t 0.1 gives two thirds of alpha. A fadeIn of 0 uses
            // 0.001, so only the first point has zero alpha.
            final float ramp = alpha * (float) Mth.clamp(t / Math.max(0.001, fadeIn), 0.0, 1.0);
            if (lastShape != null)
            {
                final int edgeARgb = SkyMesh.argb(rgb, lastAlpha);
                final int edgeBRgb = SkyMesh.argb(rgb, ramp);
                final int clear = rgb & 0x00FFFFFF;
                // For each side, one quad from the line's centre at the ramped alpha out to a
                // fully transparent edge.
                for (int side2 = -1; side2 <= 1; side2 += 2)
                {
                    sky.vertex(lastShape.x, lastShape.y, lastShape.z, edgeARgb);
                    sky.vertex(dir.x, dir.y, dir.z, edgeBRgb);
                    sky.vertex(dir.x + side.x * half * side2, dir.y + side.y * half * side2, dir.z + side.z * half * side2, clear);
                    sky.vertex(lastShape.x + lastSide.x * lastHalf * side2, lastShape.y + lastSide.y * lastHalf * side2, lastShape.z + lastSide.z * lastHalf * side2, clear);
                    sky.quads++;
                }
            }
            lastShape = dir;
            lastSide = side;
            lastHalf = half;
            lastAlpha = ramp;
        }
    }

    /**
     * A round glow toward a target: an inner disc out to 0.4 of the angular radius, then a ring
     * fading to transparent at the full radius.
     */
    private static void glow(final SkyMesh sky, final Vec3 eye, final Vec3 target,
        final double blobRadius, final double minAngle, final int rgb, final float alpha)
    {
        final Vec3 toward = target.subtract(eye);
        final double distance = toward.length();
        // A target within one unit or a glow nearly invisible draws nothing.
        if (distance < 1.0 || alpha <= 0.003f)
        {
            return;
        }
        final Vec3 axis = toward.scale(1.0 / distance);
        final Vec3[] basis = SkyMesh.basis(axis);
        // Example: radius 60 at distance 6000 subtends about 0.57 degrees.
        final double full = Math.max(minAngle, Math.atan2(blobRadius, distance));
        // Twelve segments per ring; the disc fades from alpha to 0.45 of it, then the ring from
        // there to transparent.
        sky.annulus(axis, basis[0], basis[1], 0, full * 0.4, SkyMesh.argb(rgb, alpha), SkyMesh.argb(rgb, alpha * 0.45f), 12);
        sky.annulus(axis, basis[0], basis[1], full * 0.4, full, SkyMesh.argb(rgb, alpha * 0.45f), rgb & 0x00FFFFFF, 12);
    }

    /**
     * What shows at the anchor once the beam has reached it: a brief white flash, glows that
     * shrink as the launch condenses, embers spiralling inward and a cross flare facing the camera.
     */
    private static void condense(final SkyMesh sky, final Vec3 eye, final Vec3 anchor,
        final float age, final int interior, final int hot, final int slot)
    {
        // Ticks since the beam reached the anchor at age 240; never negative here, as space()
        // calls this only once alt is 1.
        final float brew = age - 200.0f - 40.0f;
        final float sustain = EmitterLaunch.condense(age);
        // Fades out between 200 and 280 ticks after the beam arrives.
        final float lit = Mth.clamp((280.0f - brew) / 80.0f, 0.0f, 1.0f);
        if (lit <= 0.0f)
        {
            return;
        }
        final Vec3 toward = anchor.subtract(eye);
        final double distance = toward.length();
        // An anchor within 4 units of the eye draws nothing.
        if (distance < 4.0)
        {
            return;
        }
        // 1 on arrival, 0 after 24 ticks; 12 ticks in gives 0.5 and a radius of 150.
        final float slingshot = Math.max(0.0f, 1.0f - brew / 24.0f);
        glow(sky, eye, anchor, 60.0 + 180.0 * slingshot, Math.toRadians(0.6), 0xFFFFFF, slingshot);
        // Squared sustain moves the radius from 150 to 34; sustain 0.5 gives about 121.
        final double climate = Mth.lerp(sustain * sustain, 150.0, 34.0);
        glow(sky, eye, anchor, climate, Math.toRadians(0.5), interior, 0.45f * lit);
        glow(sky, eye, anchor, climate * 0.5, Math.toRadians(0.3), hot, 0.6f * lit * (0.6f + 0.4f * (1.0f - sustain)));
        glow(sky, eye, anchor, 12.0 + 10.0 * (1.0f - sustain), Math.toRadians(0.15), 0xFFFFFF, lit);

        // Embers on seeded paths, each cycling inward toward the anchor every 70 ticks.
        int count = Quality.particles(54);
        final Vec3 axis = anchor.subtract(eye).scale(1.0 / distance);
        final Vec3[] basis = SkyMesh.basis(axis);
        for (int i = 0; i < count; i++)
        {
            // Each ember's hash offset spreads the cycles; with brew not negative and hash in [0,
            // 1), phase is in [0, 1).
            final double phase = (brew / 70.0 + hash(slot * 31 + i)) % 1.0;
            // Once sustain is full, embers in the second half of their cycle are hidden.
            if (sustain >= 1.0f && phase > 0.5)
            {
                continue;
            }
            // Distance from the anchor shrinks quadratically with phase: halfway through, it is a
            // quarter of the starting 150 - 90 * sustain.
            final double range = (1.0 - phase) * (1.0 - phase) * (150.0 - 90.0 * sustain);
            // A seeded start angle that turns by 3.2 radians over one cycle, giving the spiral.
            final double radial = hash(slot * 17 + i * 7) * Math.PI * 2 + phase * 3.2;
            // Vertical offset from -0.7 to 0.7 of range.
            final double depth = (hash(slot * 13 + i * 3) - 0.5) * 1.4;
            final Vec3 ember = anchor.add(Math.cos(radial) * range, depth * range, Math.sin(radial) * range).subtract(eye);
            final double range2 = ember.length();
            if (range2 < 2.0)
            {
                continue;
            }
            final Vec3 emberAxis = ember.scale(1.0 / range2);
            // An ember 1.6 wide, never below 0.07 degrees.
            final double man = Math.max(Math.toRadians(0.07), Math.atan2(1.6, range2));
            // Every third ember is white; alpha rises from 0.4 to 1 with phase.
            sky.dot(emberAxis, basis[0], basis[1], Math.tan(man), SkyMesh.argb(i % 3 == 0 ? 0xFFFFFF : hot, (float) (0.4 + 0.6 * phase) * lit));
        }
        // A cross flare aligned with the camera's up and left axes.
        final Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // Camera axes turned into the space frame so the flare faces the camera.
        final Vector3f up = SpaceEye.toSpace(new Vector3f(camera.upVector()));
        final Vector3f left = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
        // Arm length shrinks with sustain and is floored at 1.2 degrees.
        final double major = Math.max(Math.toRadians(1.2), Math.atan2(90.0 * (1.0 - 0.6 * sustain), distance));
        // Arm thickness is 0.035 of the length.
        sky.cross(axis, new Vec3(up.x(), up.y(), up.z()), new Vec3(left.x(), left.y(), left.z()),
            Math.tan(major), Math.tan(major) * 0.035, SkyMesh.argb(0xFFFFFF, lit), 0xFFFFFF);
    }

    /** A 64-bit mix into [0, 1): the same value for the same index every tick. */
    private static double hash(final long i)
    {
        // Multiply and xor-shift mixing; the low 24 bits over 2^24 give a value in [0, 1).
        long z = i * -7046029254386353131L;
        z = (z ^ z >>> 29) * -4658895280553007687L;
        return ((z ^ z >>> 32) & 0xFFFFFFL) / 16777216.0;
    }
}
