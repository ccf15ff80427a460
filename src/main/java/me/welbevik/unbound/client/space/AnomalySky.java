/*
 * Builds, once per frame, a quad mesh of sky effects for the anomalies near the camera, with
 * vertices given as directions from the eye, and later draws it in one of two ways. prepare()
 * clears the previous GPU buffer and fills a shared ByteBufferBuilder through a SkyMesh. Each
 * drawing routine brackets its quads between begin() and end(), which append a Part to PARTS
 * recording the glow flag, the current partFar flag, the first quad and the quad count. Without a
 * shader pack the sky pass calls draw() for near parts and drawFar() for far parts, switching
 * pipeline only when the glow flag changes. With a shader pack, drawOver() paints every part over
 * the finished frame, far parts first, depth-tested against the sky. prepare() must run before any
 * draw call in a frame, and closeMesh() or close() drops the buffer and the parts together.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.client.space.anomaly.AnomalyEffects;
import me.welbevik.unbound.client.space.anomaly.HoleClient;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.GammaBurst;
import me.welbevik.unbound.space.anomaly.Merger;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.SolarStorm;
import me.welbevik.unbound.space.anomaly.Supernova;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Paints the live anomalies onto the sky as directions around the camera: Planet Nine with its lensed
 * disk, rocks and sparks, the solar corona and storms, the supernova remnant, gamma bursts and black
 * hole mergers. The mesh is rebuilt every frame in double precision around the camera. When a shader
 * pack is active the mesh is drawn over the finished frame instead, only where the sky shows.
 */
public final class AnomalySky {

    /** Radius of the sky shell the directions are drawn on. */
    private static final float RADIUS = 100.0F;

    /**
     * Pipeline for parts begun with glow false. It uses translucent blending, sets no depth state
     * and disables culling, so quads show whichever way their corners wind.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/anomaly_sky"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * Pipeline for parts begun with glow true. It matches PIPELINE except that it blends with
     * BlendFunction.LIGHTNING instead of the translucent blend.
     */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/anomaly_sky_glow"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Over the shader-pack frame: drawn only where the depth is still at the far plane, without writing depth. */
    private static final RenderPipeline BEHIND = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/anomaly_sky_behind"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * Glow counterpart of BEHIND. It uses the lightning blend with the same depth test (fragment
     * passes where its depth is greater than or equal to the stored depth) and no depth writes, so
     * world geometry nearer than the far plane hides it.
     */
    private static final RenderPipeline GLOW_BEHIND = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/anomaly_sky_glow_behind"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Share of the given distance the shell is pushed out to when drawn over the shader-pack frame. */
    private static final float BEHIND_REACH = 0.9F;

    /** Planet Nine smaller than this angular radius is drawn as a point with a tremor around it. */
    private static final double TINY = 0.0012217304669320584;

    /**
     * Base orbital rate, scaled by (30/au)^1.5 in diskColor and rocks. At au 30 the rate is 0.35;
     * at au 120 the factor is 0.25^1.5 = 0.125, giving about 0.044, so outer material trails the
     * inner edge.
     */
    private static final double SPIN = 0.35;

    /**
     * One contiguous run of quads in the mesh. from is the index of its first quad and quads its
     * count. The draw methods turn these into a base vertex of from*4 and an index count of
     * quads*6, so from 10 with 3 quads draws vertices 40 to 51 with 18 indices.
     */
    private record Part(boolean glow, boolean far, int from, int quads) {}

    /**
     * Parts in build order, which is also their draw order, so later parts blend over earlier
     * ones. Only end() adds to it; prepare() and closeMesh() clear it.
     */
    private static final List<Part> PARTS = new ArrayList<>();

    /**
     * Vertex buffer uploaded by the last successful prepare(), or null when the frame built
     * nothing or the build failed. It is closed and replaced on every rebuild.
     */
    private static @Nullable GpuBuffer mesh;
    /**
     * Staging memory for the BufferBuilder, made lazily with 256 KiB on the first rebuild and
     * reused by every rebuild after it.
     */
    private static @Nullable ByteBufferBuilder bytes;

    // Part bookkeeping during one rebuild.
    private static int partFrom;
    /**
     * Glow flag captured by begin() and copied into the Part by end().
     */
    private static boolean partGlow;
    /**
     * Far flag copied into each Part by end(). It is read at end() time, not at begin(), so
     * callers must keep it set until their part is closed, as supernova() does.
     */
    private static boolean partFar;

    /** Master switch from the config: off builds and uploads no anomaly geometry at all. */
    public static boolean enabled = true;

    /**
     * Static holder only; no instances.
     */
    private AnomalySky() {}

    /** Rebuilds the mesh for the current frame. */
    public static void prepare(@Nullable ClientLevel level) {
        // The old buffer and parts are dropped before any early return, so a frame that draws
        // nothing never reuses last frame's geometry.
        closeMesh();
        // The mesh is built only in the solar system map, or in any other level where
        // BlindSky.shown says its sky is visible; the disabled switch and a null level also stop
        // the build here.
        ResourceKey<?> map = SpaceEye.space(level);
        boolean solarSystem = SpaceMap.SOLAR_SYSTEM.equals(map);
        if (!enabled || level == null || !(solarSystem || BlindSky.shown(level))) return;
        try {
            // getAtlasOrThrow and getSprite can throw; any RuntimeException lands in the catch
            // below, which logs and leaves no mesh.
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            TextureAtlasSprite canvas = atlas.getSprite(ModCommon.id("canvas"));
            // The rock sprites are fetched by name rock_0 to rock_3 on every rebuild, so the array
            // always holds the current atlas entries before rocks() reads it.
            for (int i = 0; i < ROCKS.length; i++) ROCKS[i] = atlas.getSprite(ModCommon.id("anomaly/rock_" + i));
            if (AnomalySky.bytes == null) AnomalySky.bytes = new ByteBufferBuilder(256 * 1024);
            BufferBuilder builder = new BufferBuilder(AnomalySky.bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // SkyMesh receives the UV centre of the canvas sprite, so untextured quads all sample
            // the middle of that sprite while textured ones, such as rocks, pass their own UVs.
            SkyMesh mesh = new SkyMesh(builder, (canvas.getU0() + canvas.getU1()) / 2.0F, (canvas.getV0() + canvas.getV1()) / 2.0F);

            PARTS.clear();
            Vec3 camera = SpaceEye.position();
            // Time is game ticks plus the partial tick, so it advances smoothly between ticks.
            // Several routines divide it by 20 to get seconds.
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double time = level.getGameTime() + partial;

            // Reset before any drawer runs, so parts start as near unless a drawer marks them far.
            partFar = false;
            // Outside the solar system the blind sky is the only thing drawn.
            if (!solarSystem) {
                BlindSky.draw(mesh, camera, level, time);
            } else if (HoleSky.interior(mesh, cameraAxis(true), cameraAxis(false), time)
                    || WormSky.interior(mesh, cameraAxis(true), cameraAxis(false), time)) {
                // Inside the hole or a wormhole: the interior is the whole sky.
            } else {
                // The order here is the draw order. Background layers come first and later parts
                // blend over them, and Planet Nine's black disc covers anything drawn before it in
                // the same pass.
                BlindSky.draw(mesh, camera, level, time);
                WormSky.mouth(mesh, camera, level, time, cameraAxis(true), cameraAxis(false));
                WormSky.exit(mesh, cameraAxis(true), cameraAxis(false), time);
                CloudSky.draw(mesh, camera, time, cameraAxis(true), cameraAxis(false));
                VisitorSky.draw(mesh, camera, level, time, cameraAxis(true), cameraAxis(false));
                planetNine(mesh, camera, time, level.getGameTime());
                HoleSky.jet(mesh, camera, level, time);
                HoleSky.gates(mesh, camera, time);
                HoleSky.ghost(mesh, camera, time);
                corona(mesh, camera, time / 20.0);
                storm(mesh, camera, level, time);
                supernova(mesh, camera, level, time);
                // Bursts and mergers are far parts, drawn in the far pass.
                partFar = true;
                // Parts closed while partFar is true are drawn by drawFar() and in the first round
                // of drawOver().
                burst(mesh, level, time);
                merger(mesh, level, time);
                partFar = false;
            }

            // build() can return null when no vertices were written. The local SkyMesh named mesh
            // shadows the field, so the upload is assigned to AnomalySky.mesh explicitly, and only
            // when at least one quad exists. The MeshData is closed by try-with-resources once its
            // vertex data has been uploaded.
            try (MeshData data = builder.build()) {
                if (data != null && mesh.quads > 0) AnomalySky.mesh = RenderSystem.getDevice()
                        .createBuffer(() -> "Anomaly sky", 32, data.vertexBuffer());
            }
        } catch (RuntimeException e) {
            // A failed build leaves no buffer and no parts, so both draw paths return early for
            // this frame.
            ModCommon.LOGGER.warn("Anomaly sky could not be built", e);
            closeMesh();
        }
    }

    /** Draws the near parts; call inside the sky render pass. */
    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
        // Near parts only; far parts go through drawFar().
        draw(pass, level, indices, false);
    }

    /** Draws just the far parts. Returns whether anything was drawn. */
    public static boolean drawFar(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices) {
        return draw(pass, level, indices, true);
    }

    /**
     * Returns false when there is no mesh or level, or when a shader pack is active, since
     * drawOver() then owns the drawing.
     */
    private static boolean draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer indices, boolean far) {
        GpuBuffer mesh = AnomalySky.mesh;
        if (mesh == null || PARTS.isEmpty() || level == null || RenderCompat.shaderPack()) return false;
        boolean any = false;
        // Pre-scan so the debug group, transform and pipeline are not set up when no part of the
        // requested kind has quads.
        for (Part part : PARTS) any |= part.far() == far && part.quads() > 0;
        if (!any) return false;
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // The model-view copy is turned into the space frame by SpaceEye.orient; the colour
        // modulator is plain white, so vertex colours pass through unchanged.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
        pass.pushDebugGroup(() -> "Anomaly sky");
        // Null forces the first drawn part to bind its pipeline. After that a rebind happens only
        // when the glow flag changes: parts with glow false, true, true, false cost three binds.
        Boolean glow = null;
        // All parts share one vertex buffer; each draw selects its quads through the base vertex.
        pass.setVertexBuffer(0, mesh.slice());
        for (Part part : PARTS) {
            if (part.quads() <= 0 || part.far() != far) continue;
            if (glow == null || glow != part.glow()) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(part.glow() ? GLOW : PIPELINE));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                glow = part.glow();
            }
            // The shared sequential quad index buffer is grown to at least quads*6 indices, two
            // triangles per quad, and reused with base vertex from*4 so each part reads its own
            // vertices.
            pass.setIndexBuffer(indices.getBuffer(part.quads() * 6), indices.type());
            pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
        }
        pass.popDebugGroup();
        return true;
    }

    /**
     * Draws the whole mesh over the finished frame when a shader pack is active, only where the
     * depth buffer still shows the sky.
     */
    public static void drawOver(@Nullable GpuTextureView colorView, @Nullable GpuTextureView depthView, Matrix4f projection, float distance) {
        // Runs only when a shader pack is active, the mirror of the check in draw(). It needs both
        // the colour and depth views.
        if (mesh == null || PARTS.isEmpty() || colorView == null || depthView == null || !RenderCompat.shaderPack()) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Anomaly sky behind the world", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // The shell is pushed out towards the given distance, never shrunk below its radius.
            Matrix4f orient = SpaceEye.orient(new Matrix4f(projection)).scale(Math.max(1.0F, distance * BEHIND_REACH / RADIUS));
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(orient, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
            // No index buffer is passed in on this path, so the sequential quad buffer is fetched
            // here.
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.pushDebugGroup(() -> "Anomaly sky behind the world");
            pass.setVertexBuffer(0, mesh.slice());
            Boolean glow = null;
            // Far parts first, then the near ones.
            for (int round = 0; round < 2; round++) for (Part part : PARTS) {
                // Round 0 takes only far parts and round 1 only near parts; glow is not reset
                // between rounds, so a pipeline bound at the end of round 0 carries over when the
                // flags match.
                if (part.quads() <= 0 || part.far() != (round == 0)) continue;
                if (glow == null || glow != part.glow()) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(part.glow() ? GLOW_BEHIND : BEHIND));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", transform);
                    pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                    glow = part.glow();
                }
                pass.setIndexBuffer(indices.getBuffer(part.quads() * 6), indices.type());
                pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
            }
            pass.popDebugGroup();
        } catch (RuntimeException e) {
            // A failure costs only the anomalies for this frame; the shader-pack frame itself is
            // left as it was.
            ModCommon.LOGGER.warn("Anomaly sky could not be drawn over the shader pack frame", e);
        }
    }

    /**
     * Returns the camera's up or left vector converted by SpaceEye.toSpace into the frame the mesh
     * uses. Each call reads the camera again and allocates new vectors.
     */
    private static Vec3 cameraAxis(boolean up) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3f vector = SpaceEye.toSpace(new Vector3f(up ? camera.upVector() : camera.leftVector()));
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Opens a part at the current quad count. There is one pair of static markers, so begin/end
     * pairs must not nest; a nested begin would move partFrom and the outer part would lose its
     * first quads.
     */
    static void begin(SkyMesh mesh, boolean glow) {
        partFrom = mesh.quads;
        partGlow = glow;
    }

    static void end(SkyMesh mesh) {
        // A part that added no quads is not recorded, so PARTS never holds empty runs.
        if (mesh.quads > partFrom) PARTS.add(new Part(partGlow, partFar, partFrom, mesh.quads - partFrom));
    }

    // --- Planet Nine: a small black hole with a lensed accretion disk, rocks, an ergosphere and sparks. ---

    private static void planetNine(SkyMesh mesh, Vec3 eye, double time, long gameTime) {
        // direction runs from the eye to the hole centre; its length is the range used for every
        // size below.
        Vec3 direction = PlanetNine.CENTER.subtract(eye);
        double range = direction.length();
        boolean known = AnomalyClient.knows(Anomaly.PLANET_NINE);
        // Far away only a known anomaly is drawn; inside it there is no sky left to draw.
        if (range > 120_000 && !known || range < 10) return;
        Vec3 axis = direction.scale(1.0 / range);
        Vec3[] frame = SkyMesh.basis(axis);
        // Angular radius of the black disc: asin of 26/range times sqrt(1 - 10/range), capped at
        // asin 0.995. At range 1000 this is 0.026 * 0.995, about 0.0259 rad; at range 30,000 it is
        // about 0.00087, below TINY, so only the tremor is drawn.
        double point = Math.asin(Math.min(0.995, 26.0 / range * Math.sqrt(Math.max(0, 1 - 10.0 / range))));
        // time - gameTime is the partial tick, so the orbital angle is seconds plus
        // AnomalyEffects.ahead for that fraction.
        double longitude = time / 20.0 + AnomalyEffects.ahead((float) (time - gameTime));
        if (point < TINY) { tremor(mesh, axis, frame, longitude); return; }
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3f upRaw = SpaceEye.toSpace(new Vector3f(camera.upVector()));
        Vector3f leftRaw = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
        Vec3 up = new Vec3(upRaw.x(), upRaw.y(), upRaw.z());
        Vec3 left = new Vec3(leftRaw.x(), leftRaw.y(), leftRaw.z());
        // DiskGrid.build fills static arrays that every disk() call below reads, so it must run
        // before them. lens.mode is switched between calls because ergosphere and rocks read it.
        Lens lens = new Lens(eye, axis, range);
        DiskGrid.build(eye, axis, range, longitude, Quality.glow(), HoleClient.flare(time));
        // Cells beyond the hole centre (allowed true) are drawn first, through the secondary image
        // on the glow tier and then the primary image, so the opaque disc drawn next covers what
        // lies behind the hole.
        if (Quality.glow()) disk(mesh, Lens.SECONDARY, true);
        lens.mode = Lens.PRIMARY;
        disk(mesh, Lens.PRIMARY, true);
        rocks(mesh, lens, axis, longitude, true);
        ergosphere(mesh, lens, axis, longitude, true);
        // The black disc is a non-glow part with opaque black at both edges, so it hides the back
        // layers drawn before it.
        begin(mesh, false);
        mesh.annulus(axis, frame[0], frame[1], 0, point, 0xFF000000, 0xFF000000, segments(point));
        end(mesh);
        // Photon-ring glow just outside the disc: a bright band from 0.99 to 1.025 of the disc
        // radius, then an orange fade out to 1.09.
        begin(mesh, true);
        int seg = segments(point);
        mesh.annulus(axis, frame[0], frame[1], point * 0.99, point * 1.025, SkyMesh.argb(0xFFF4DC, 0.95F), SkyMesh.argb(0xFFE6B0, 0.75F), seg);
        mesh.annulus(axis, frame[0], frame[1], point * 1.025, point * 1.09, SkyMesh.argb(0xFFD27A, 0.55F), SkyMesh.argb(0xFF9A40, 0), seg);
        // The thin outer ring and the wide halo only on the glow tier.
        if (Quality.glow()) {
            mesh.annulus(axis, frame[0], frame[1], point * 1.11, point * 1.125, SkyMesh.argb(0xFFF0D0, 0.35F), SkyMesh.argb(0xFFF0D0, 0.2F), seg);
            mesh.annulus(axis, frame[0], frame[1], point * 1.09, point * 1.6, SkyMesh.argb(0xB070FF, 0.12F), SkyMesh.argb(0x7040C0, 0), seg);
        }
        end(mesh);
        HoleSky.lens(mesh, eye, axis, frame, point, range, time);
        // Front material is drawn straight after the disc and its rings, so it appears in front of
        // the hole.
        lens.mode = Lens.DIRECT;
        ergosphere(mesh, lens, axis, longitude, false);
        disk(mesh, Lens.DIRECT, false);
        rocks(mesh, lens, axis, longitude, false);
        sparks(mesh, eye, gameTime, time, up, left);
        energyBeam(mesh, eye, up, time);
        HoleSky.scope(mesh, axis, frame, point, time);
    }

    /**
     * Number of lengthwise slices the energy beam ribbon is cut into.
     */
    private static final int ENERGY_SEGMENTS = 22;

    /** The energy beam: a ribbon growing from its source towards a point just ahead of the camera, then fading out. */
    private static void energyBeam(SkyMesh mesh, Vec3 eye, Vec3 up, double time) {
        // Read as source x, y, z followed by the start time at index 3; null means no beam.
        double[] energy = AnomalyClient.beam();
        if (energy == null) return;
        double age = time - energy[3];
        // The beam lives for 36 ticks from its start time.
        if (age < 0 || age > 36) return;
        Vec3 source = new Vec3(energy[0], energy[1], energy[2]);
        Vec3 toSource = source.subtract(eye);
        double range = toSource.length();
        if (range < 8) return;
        // The tip sits 4 units from the eye along the line to the source and 1.4 units below along
        // the camera's up vector.
        Vec3 target = eye.add(toSource.scale(4.0 / range)).subtract(up.scale(1.4));
        // growing reaches 1 at age 10. brightness stays 1 until age 16 and then falls linearly to
        // 0 at age 36, so age 26 gives 0.5.
        float growing = (float) Mth.clamp(age / 10, 0, 1);
        float brightness = age < 16 ? 1 : (float) (1 - (age - 16) / 20.0);
        // side is perpendicular to both the beam and the line of sight, so the ribbon faces the
        // eye.
        Vec3 side = target.subtract(source).cross(toSource).normalize();
        // Seen along its own line the ribbon has no width.
        if (side.lengthSqr() < 1.0e-6) return;
        begin(mesh, true);
        for (int index = 0; index < ENERGY_SEGMENTS; index++) {
            // Slice fractions are scaled by growing, so the ribbon's end creeps from source to
            // tip: with growing 0.5 the last slice ends halfway along.
            double near = (double) index / ENERGY_SEGMENTS * growing;
            double far = (double) (index + 1) / ENERGY_SEGMENTS * growing;
            Vec3 from_ = source.add(target.subtract(source).scale(near));
            Vec3 to = source.add(target.subtract(source).scale(far));
            // Pulses run down the length.
            float flowN = (float) (0.7 + 0.3 * Math.sin(near * 16 - age * 0.9));
            float flowF = (float) (0.7 + 0.3 * Math.sin(far * 16 - age * 0.9));
            // It thins along its length but never to nothing.
            double widthN = 1 - 0.75 * near, widthF = 1 - 0.75 * far;
            // Three nested soft ribbons make an orange halo, a gold body and a white core; the
            // halo exists only on the glow tier.
            if (Quality.glow()) soft(mesh, eye, from_, to, side.scale(5.0 * widthN), side.scale(5.0 * widthF), 0xFF9A30, 0.34F * brightness * flowN, 0.34F * brightness * flowF);
            soft(mesh, eye, from_, to, side.scale(2.0 * widthN), side.scale(2.0 * widthF), 0xFFD070, 0.80F * brightness * flowN, 0.80F * brightness * flowF);
            soft(mesh, eye, from_, to, side.scale(0.7 * widthN), side.scale(0.7 * widthF), 0xFFFFF0, brightness, brightness);
            // Two bright cords wind around the core.
            if (Quality.glow()) for (int cord = 0; cord < 2; cord++) {
                // The cords are half a turn apart and wind along the beam, moving with age;
                // twinkle brightens each cord where the cosine of its phase is high.
                double turnsN = near * 26 - age * 0.7 + cord * Math.PI;
                double turnsF = far * 26 - age * 0.7 + cord * Math.PI;
                float twinkleN = (float) (0.5 + 0.5 * Math.cos(turnsN)) * brightness;
                float twinkleF = (float) (0.5 + 0.5 * Math.cos(turnsF)) * brightness;
                soft(mesh, eye,
                        from_.add(side.scale(Math.sin(turnsN) * 2.6 * widthN)),
                        to.add(side.scale(Math.sin(turnsF) * 2.6 * widthF)),
                        side.scale(0.5 * widthN), side.scale(0.5 * widthF), 0xFFF0B8,
                        0.25F + 0.75F * twinkleN, 0.25F + 0.75F * twinkleF);
            }
        }
        // The glowing source.
        Vec3 direction = toSource.scale(1.0 / range);
        Vec3[] frame = SkyMesh.basis(direction);
        // Angular radius of the glowing source, atan2(2.2, range), capped at a fixed maximum so a
        // near source does not fill the sky.
        double angle = Math.min(Math.atan2(2.2, range), 0.06981316953897476);
        mesh.annulus(direction, frame[0], frame[1], 0, angle,
                SkyMesh.argb(0xFFFFFF, brightness), SkyMesh.argb(0xFFE090, 0.8F * brightness), 16);
        mesh.annulus(direction, frame[0], frame[1], angle, angle * 4, SkyMesh.argb(0xFFC050, 0.5F * brightness), SkyMesh.argb(0xFF8020, 0), 24);
        // The launch flash around the source, gone after twelve ticks.
        float echo = (float) Math.max(0, 1 - age / 12.0);
        if (echo > 0) {
            mesh.annulus(direction, frame[0], frame[1], angle * 4, angle * 11, SkyMesh.argb(0xFFB040, 0.35F * echo * brightness), SkyMesh.argb(0xFF8020, 0), 24);
            mesh.cross(direction, frame[0], frame[1], angle * 14 * echo, angle * 0.5, SkyMesh.argb(0xFFF4D0, 0.9F * echo * brightness), SkyMesh.argb(0xFFF4D0, 0));
        }
        end(mesh);
    }

    /** Bends points around the hole into the direction they are seen from. */
    private static final class Lens {
        /**
         * Which image direction() returns: the straight view, the primary lensed image or the
         * secondary one on the opposite side.
         */
        static final int DIRECT = 0;
        static final int PRIMARY = 1;
        static final int SECONDARY = 2;

        /**
         * eye is a position; hole is the unit direction from the eye to the hole, and holeDistance
         * is the range to it.
         */
        final Vec3 eye, hole;
        final double holeDistance;
        int mode = DIRECT;

        Lens(Vec3 eye, Vec3 hole, double holeDistance) {
            this.eye = eye;
            this.hole = hole;
            this.holeDistance = holeDistance;
        }

        /** The direction a point is seen from: straight, or the primary or secondary image bent by the hole.
         *  Null where there is no image. */
        @Nullable Vec3 direction(Vec3 ring) {
            // The image rule below: mu is the cosine between the sight line and the hole
            // direction, and arc = range*mu - holeDistance is how far beyond the hole the point's
            // projection lies. Points in front are not bent. Otherwise it solves the point-lens
            // equation theta^2 - beta*theta - upper = 0 with beta the deflection, giving (beta ±
            // target)/2. Example: distance 1000, arc 1000 gives upper 0.01; beta 0.05 gives target
            // about 0.206, primary bend 0.128 and secondary bend -0.078, which lands on the far
            // side of the hole.
            Vec3 line = ring.subtract(eye);
            double range = line.length();
            // A point at the eye has no direction.
            if (range < 1.0e-6) return null;
            Vec3 sight = line.scale(1.0 / range);
            if (mode == DIRECT) return sight;
            double mu = Mth.clamp(sight.dot(hole), -1, 1);
            double arc = range * mu - holeDistance;
            if (arc <= 0) return mode == PRIMARY ? sight : null; // in front of the hole there is no bending
            double deflection = Math.acos(mu);
            double upper = 20 * arc / (holeDistance * (holeDistance + arc));
            // Points almost straight behind the hole, where beta^2 is under 0.02*upper, get no
            // image in either bent mode.
            if (deflection * deflection < 0.02 * upper) return null;
            double target = Math.sqrt(deflection * deflection + 4 * upper);
            double bend = mode == PRIMARY ? (deflection + target) * 0.5 : (deflection - target) * 0.5;
            Vec3 sideways = sight.subtract(hole.scale(mu)).normalize();
            // Rotates away from the hole direction by bend inside the plane of the sight line; a
            // negative bend flips to the opposite side.
            return hole.scale(Math.cos(bend)).add(sideways.scale(Math.sin(bend)));
        }

        /**
         * Secondary images are drawn at 60 percent, the same factor disk() uses for its reach.
         */
        float brightness() {
            return mode == SECONDARY ? 0.6F : 1.0F;
        }
    }

    /** Ring segments for a disc of the given angular radius. */
    private static int segments(double point) {
        // Six segments per degree of radius times the distance quality, clamped to 24..128: a
        // 0.026 rad disc is about 1.5 degrees, so 9 segments are raised to 24.
        return Mth.clamp((int) Math.round(Math.toDegrees(point) * 6 * Quality.distance()), 24, 128);
    }

    /** Planet Nine too small to resolve: a black point, flickering filaments around it and a faint ring. */
    private static void tremor(SkyMesh mesh, Vec3 axis, Vec3[] frame, double time) {
        // The parameter named time receives the orbital longitude from planetNine(), so the
        // filaments turn with it.
        begin(mesh, false);
        mesh.dot(axis, frame[0], frame[1], 0.0008726646192371845, 0xFF000000);
        end(mesh);
        begin(mesh, true);
        int filaments = 8;
        for (int index = 0; index < filaments; index++) {
            double angle = Math.PI * 2 * index / filaments + time * 0.05;
            // Each filament's offset from the centre swings between 0.21 and 0.31 degrees at its
            // own phase.
            double range = 0.26 + 0.05 * Math.sin(time * 0.7 + index * 1.9);
            double radius = range * Mth.DEG_TO_RAD;
            Vec3 at = SkyMesh.aside(axis, frame[0], frame[1], radius, angle);
            // flicker stays between 0.45 and 1, holding at 0.45 while the sine is negative.
            float flicker = (float) (0.45 + 0.55 * Math.max(0, Math.sin(time * 2.3 + index * 2.7)));
            Vec3[] local = SkyMesh.basis(at);
            mesh.dot(at, local[0], local[1], 0.000785398157313466,
                    SkyMesh.argb(index % 3 == 0 ? 0xE8DCFF : 0xFFFFFF, 0.9F * flicker));
            mesh.ray(axis, frame[0], frame[1], angle, radius - 0.00034906584769487384, radius + 0.00034906584769487384,
                    0.00020943950861692428, 6.981316953897477e-05, SkyMesh.argb(0xD8C8FF, 0.35F * flicker), SkyMesh.argb(0xD8C8FF, 0));
        }
        mesh.annulus(axis, frame[0], frame[1], 0.003839724324643612, 0.005235987715423107,
                SkyMesh.argb(0xB088F0, 0), SkyMesh.argb(0xB088F0, 0.1F), 24);
        mesh.annulus(axis, frame[0], frame[1], 0.005235987715423107, 0.006632251106202603,
                SkyMesh.argb(0xB088F0, 0.1F), SkyMesh.argb(0xB088F0, 0), 24);
        end(mesh);
    }

    /** A point in the disk plane at the given angle and radius, lifted along the disk axis by {@code height}. */
    private static Vec3 diskPoint(double longitude, double au, double height) {
        // au is simply the distance from the centre in the U,V plane; the point is then lifted by
        // height along AXIS.
        return PlanetNine.CENTER
                .add(PlanetNine.U.scale(Math.cos(longitude) * au))
                .add(PlanetNine.V.scale(Math.sin(longitude) * au))
                .add(PlanetNine.AXIS.scale(height));
    }

    /** Whether the point lies beyond the hole's centre as seen along {@code axis}. */
    private static boolean behind(Vec3 point, Vec3 axis) {
        // A positive dot product means the point lies past the centre along axis, the hole
        // direction from the eye, so the point is behind the hole as seen from the eye.
        return point.subtract(PlanetNine.CENTER).dot(axis) > 0;
    }

    /** 0 to 1 from {@code start} over {@code span}, clamped. */
    static float near(double value, double start, double span) {
        // Linear ramp: near(20, 6, 40) = 14/40 = 0.35; values before start give 0 and those beyond
        // start+span give 1.
        return (float) Mth.clamp((value - start) / span, 0, 1);
    }

    /** The disk sampled on a polar grid once per frame: lensed directions, colours, side and fade per cell. */
    private static final class DiskGrid {
        /**
         * Caps for grid size: 120 steps around and 10 cells across, so 11 rings by 120 steps make
         * 1320 points and 1200 cells.
         */
        static final int MAX_AROUND = 120, MAX_ACROSS = 10;
        static final int POINTS = (MAX_ACROSS + 1) * MAX_AROUND;
        /**
         * Size of the grid from the last build(); disk() reads these, so they hold only for the
         * frame that built them.
         */
        static int around, across;
        /**
         * Index 0 holds direct directions, 1 primary and 2 secondary, each with x,y,z stored
         * together per point; the index matches the Lens mode constants.
         */
        static final double[][] DIR = new double[3][POINTS * 3];
        static final boolean[][] VALID = new boolean[3][POINTS];
        /**
         * Colours are per point and shared by all three images; only the direction differs between
         * images.
         */
        static final int[] BASE = new int[POINTS], GLOW = new int[POINTS];
        /**
         * Per cell: whether the cell centre lies beyond the hole centre, and its fade by distance
         * from the eye.
         */
        static final boolean[] BACK = new boolean[MAX_AROUND * MAX_ACROSS];
        static final float[] FADE = new float[MAX_AROUND * MAX_ACROSS];

        private static final double[] RADII = new double[MAX_ACROSS + 1];

        static void build(Vec3 eye, Vec3 hole, double holeDistance, double longitude, boolean glowTier, float warp) {
            // span is the angle in degrees that 110 units subtend at the hole's distance. At
            // distance 1000 it is about 6.3 degrees, giving 38 steps around and ceil(3.77) = 4
            // rings across, before the quality caps.
            double span = Math.toDegrees(Math.atan2(110.0, holeDistance));
            around = Mth.clamp((int) Math.round(span * 6), 24,
                    Quality.high() ? MAX_AROUND : Quality.low() ? 56 : 88);
            across = Mth.clamp((int) Math.ceil(span * 0.6), 3,
                    Quality.high() ? MAX_ACROSS : Quality.low() ? 6 : 8);
            Vec3 center = PlanetNine.CENTER, u = PlanetNine.U, v = PlanetNine.V;
            // Ring radii are computed once per build and reused by both loops.
            for (int ring = 0; ring <= across; ring++) RADII[ring] = ring(ring / (double) across);
            double[] direct = DIR[0], primary = DIR[1], secondary = DIR[2];
            for (int step = 0; step < around; step++) {
                double g = Math.TAU * step / around;
                double cg = Math.cos(g), sg = Math.sin(g);
                double dx = u.x * cg + v.x * sg, dy = u.y * cg + v.y * sg, dz = u.z * cg + v.z * sg;
                for (int ring = 0; ring <= across; ring++) {
                    double r = RADII[ring];
                    // Points are stored step by step, each step holding across+1 rings, so
                    // neighbours around the disk are across+1 apart.
                    int point = step * (across + 1) + ring, point3 = point * 3;
                    Vec3 ringPoint = new Vec3(center.x + dx * r, center.y + dy * r, center.z + dz * r);
                    // The grid angle g goes into diskColor's longitude slot and the orbital
                    // longitude into its time slot.
                    BASE[point] = diskColor(eye, ringPoint, g, r, longitude, false);
                    GLOW[point] = diskColor(eye, ringPoint, g, r, longitude, true);
                    // A flare pushes the base colour toward white, strongest at the inner edge, and brightens the glow.
                    if (warp > 0) {
                        // Flare reach is 1 at the inner edge and falls to 0.4 at the outer edge (r
                        // 110), never below 0.3 times the warp.
                        float reach = warp * (float) Mth.clamp(1.4 - (r - 30.0) / 80.0, 0.3, 1.0);
                        BASE[point] = (BASE[point] & 0xFF000000) | mix(BASE[point] & 0x00FFFFFF, 0xFFF4DC, 0.6F * reach);
                        // The glow alpha in the top byte grows up to 3.2 times at full reach and
                        // is capped at 255.
                        int blown = Math.min(0xFF, Math.round((GLOW[point] >>> 24) * (1.0F + 2.2F * reach)));
                        GLOW[point] = (blown << 24) | mix(GLOW[point] & 0x00FFFFFF, 0xFFFFFF, 0.5F * reach);
                    }
                    double tx = ringPoint.x - eye.x, ty = ringPoint.y - eye.y, tz = ringPoint.z - eye.z;
                    double range = Math.sqrt(tx * tx + ty * ty + tz * tz);
                    boolean[] valid = VALID[0], hasPri = VALID[1], hasSec = VALID[2];
                    // Flags are cleared for every point each build, so a point skipped below never
                    // keeps an image from an earlier frame.
                    valid[point] = hasPri[point] = hasSec[point] = false;
                    if (range < 1.0e-6) continue;
                    tx /= range; ty /= range; tz /= range;
                    direct[point3] = tx; direct[point3 + 1] = ty; direct[point3 + 2] = tz;
                    valid[point] = true;
                    double mu = Mth.clamp(tx * hole.x + ty * hole.y + tz * hole.z, -1, 1);
                    double arc = range * mu - holeDistance;
                    // In front of the hole the primary image is the straight view and there is no
                    // secondary, matching Lens.direction.
                    if (arc <= 0) { primary[point3] = tx; primary[point3 + 1] = ty; primary[point3 + 2] = tz; hasPri[point] = true; continue; }
                    double deflection = Math.acos(mu);
                    double upper = 20 * arc / (holeDistance * (holeDistance + arc));
                    // Same cut as Lens.direction: no primary or secondary image here, so disk()
                    // drops every cell touching this point in those images.
                    if (deflection * deflection < 0.02 * upper) continue;
                    double target = Math.sqrt(deflection * deflection + 4 * upper);
                    double sx = tx - hole.x * mu, sy = ty - hole.y * mu, sz = tz - hole.z * mu;
                    double sideLength = Math.sqrt(sx * sx + sy * sy + sz * sz);
                    // When the sight line is almost along the hole direction the sideways part is
                    // zeroed instead of divided by near zero.
                    double inverseSide = sideLength < 1e-5 ? 0 : 1 / sideLength;
                    // sine is pre-divided by the sideways length, so multiplying the raw sideways
                    // vector by it yields a unit sideways part.
                    double cosine = Math.cos((deflection + target) * 0.5), sine = Math.sin((deflection + target) * 0.5) * inverseSide;
                    primary[point3] = hole.x * cosine + sx * sine;
                    primary[point3 + 1] = hole.y * cosine + sy * sine;
                    primary[point3 + 2] = hole.z * cosine + sz * sine;
                    hasPri[point] = true;
                    // Secondary images are computed only on the glow tier; planetNine() draws the
                    // secondary disk only then too.
                    if (glowTier) {
                        cosine = Math.cos((deflection - target) * 0.5); sine = Math.sin((deflection - target) * 0.5) * inverseSide;
                        secondary[point3] = hole.x * cosine + sx * sine;
                        secondary[point3 + 1] = hole.y * cosine + sy * sine;
                        secondary[point3 + 2] = hole.z * cosine + sz * sine;
                        hasSec[point] = true;
                    }
                }
            }
            // Side of the hole and near fade at the cell centres.
            for (int step = 0; step < around; step++) {
                // Cell values are sampled at the middle of each cell, half a step and half a ring
                // between grid points.
                double g = Math.TAU * (step + 0.5) / around;
                double cg = Math.cos(g), sg = Math.sin(g);
                double dx = u.x * cg + v.x * sg, dy = u.y * cg + v.y * sg, dz = u.z * cg + v.z * sg;
                for (int ring = 0; ring < across; ring++) {
                    double r = (RADII[ring] + RADII[ring + 1]) * 0.5;
                    double ox = dx * r, oy = dy * r, oz = dz * r;
                    int cell = step * across + ring;
                    BACK[cell] = ox * hole.x + oy * hole.y + oz * hole.z > 0;
                    double sx = center.x + ox - eye.x, sy = center.y + oy - eye.y, sz = center.z + oz - eye.z;
                    double from = Math.sqrt(sx * sx + sy * sy + sz * sz);
                    // Cells within 4 units of the eye vanish; beyond that the fade ramps from 0 at
                    // 6 units to 1 at 46.
                    FADE[cell] = from < 4.0 ? 0 : near(from, 6.0, 40.0);
                }
            }
        }
    }

    /** Emits one lens image of the disk, base then glow, for the cells on one side of the hole. */
    private static void disk(SkyMesh mesh, int lens, boolean allowed) {
        // Secondary images are dimmed to 60 percent.
        float reach = lens == Lens.SECONDARY ? 0.6F : 1.0F;
        int around = DiskGrid.around, across = DiskGrid.across;
        double[] directions = DiskGrid.DIR[lens];
        boolean[] valid = DiskGrid.VALID[lens];
        // Two passes, base colours then glow colours, each closed as its own part so each gets the
        // right pipeline.
        for (int pass = 0; pass < 2; pass++) {
            boolean glow = pass == 1;
            int[] brightness = glow ? DiskGrid.GLOW : DiskGrid.BASE;
            begin(mesh, glow);
            for (int step = 0; step < around; step++) {
                // The next row wraps around modulo around, so the last step joins the first and
                // the ring has no gap.
                int rowA = step * (across + 1), rowB = ((step + 1) % around) * (across + 1);
                for (int ring = 0; ring < across; ring++) {
                    int cell = step * across + ring;
                    // allowed selects the cells beyond the hole centre (true) or those before it
                    // (false).
                    if (DiskGrid.BACK[cell] != allowed) continue;
                    float fade = DiskGrid.FADE[cell] * reach;
                    if (fade <= 0) continue;
                    int a = rowA + ring, b = a + 1, c = rowB + ring + 1, d = rowB + ring;
                    // A cell is drawn only when all four corners have an image in this lens mode.
                    if (!valid[a] || !valid[b] || !valid[c] || !valid[d]) continue;
                    mesh.vertex(directions[a * 3], directions[a * 3 + 1], directions[a * 3 + 2], Rgb.fade(brightness[a], fade));
                    mesh.vertex(directions[b * 3], directions[b * 3 + 1], directions[b * 3 + 2], Rgb.fade(brightness[b], fade));
                    mesh.vertex(directions[c * 3], directions[c * 3 + 1], directions[c * 3 + 2], Rgb.fade(brightness[c], fade));
                    mesh.vertex(directions[d * 3], directions[d * 3 + 1], directions[d * 3 + 2], Rgb.fade(brightness[d], fade));
                    // vertex() does not count quads, so the counter is bumped here; begin() and
                    // end() rely on it.
                    mesh.quads++;
                }
            }
            end(mesh);
        }
    }

    /** Disk radius at fraction {@code t} from the inner to the outer edge, denser near the inside. */
    private static double ring(double t) {
        // t = 0 gives the inner radius 30, t = 1 the outer radius 110, and t = 0.5 gives about
        // 61.4, so rings crowd toward the inside.
        return 30.0 + 80.0 * Math.pow(t, 1.35);
    }

    /**
     * The disk colour at one point: heat by radius, shifted bluer on the side moving toward the eye and
     * redder on the other, with orbiting streaks and a fade over the outer fifth.
     */
    private static int diskColor(Vec3 eye, Vec3 point, double longitude, double au, double time, boolean coronal) {
        // t is the radius fraction across the disk: 0 at au 30 and 1 at au 110.
        double t = Mth.clamp((au - 30.0) / 80.0, 0, 1);
        int heat = temperature(t);
        // tangent is the orbital direction at the point; bend is positive where the material moves
        // toward the eye, which tints toward blue-white, and negative on the receding side, which
        // tints toward red.
        Vec3 tangent = PlanetNine.AXIS.cross(point.subtract(PlanetNine.CENTER)).normalize();
        double bend = tangent.dot(eye.subtract(point).normalize());
        int sheen = bend > 0
                ? mix(heat, 0xDCE6FF, (float) (0.32 * bend))
                : mix(heat, 0xFF5A28, (float) (0.28 * -bend));
        // Inner rings turn faster.
        double phase = longitude - SPIN * Math.pow(30.0 / au, 1.5) * time;
        // streak stays between 0.4 and 1.0; the log terms twist the pattern into spirals.
        double streak = 0.7 + 0.2 * Math.sin(6 * phase + 5 * Math.log(au / 30.0))
                + 0.1 * Math.sin(17 * phase - 9 * Math.log(au / 30.0) + 1.3);
        // In the outermost 20% of the disk the opacity ramps to zero.
        double fade = t > 0.8 ? Mth.clamp((1 - t) / 0.2, 0, 1) : 1;
        // Glow colour: alpha grows on the approaching side, falls toward the outer edge and is
        // capped at 0.75.
        if (coronal) return SkyMesh.argb(sheen, (float) Mth.clamp(
                Mth.clamp(1.0 + 0.75 * bend, 0.25, 1.8) * streak * (1 - 0.7 * t) * fade * 0.4, 0, 0.75));
        // Base colour: the RGB is scaled by between 0.3 and 1.1, and alpha is 0.86 times the outer
        // fade.
        return SkyMesh.argb(scale(sheen, (float) Mth.clamp(
                Mth.clamp(1.0 + 0.5 * bend, 0.45, 1.4) * streak * (0.82 + 0.18 * t), 0.3, 1.1)), (float) (0.86 * fade));
    }

    /** Disk heat colours from the inner to the outer edge. */
    private static final int[] HEAT_STOPS = {0xFFF4E4, 0xFFDE9C, 0xFFB45A, 0xF0782E, 0xC04A1C, 0x6E2412};

    /** The disk color at radius fraction {@code t}, piecewise-linear over the heat stops. */
    private static int temperature(double t) {
        // Piecewise blend over five bands: t = 0.5 gives scaled 2.5, band 2 and a half blend of
        // stops 2 and 3. At t = 1 the band is held at 4 with fraction 1, giving the last stop
        // exactly.
        double scaled = t * (HEAT_STOPS.length - 1);
        int band = Math.min(HEAT_STOPS.length - 2, (int) Math.floor(scaled));
        return mix(HEAT_STOPS[band], HEAT_STOPS[band + 1], (float) (scaled - band));
    }

    /** Short inclined streaks orbiting close to the hole, drawn through the lens. */
    private static void ergosphere(SkyMesh mesh, Lens lens, Vec3 hole, double longitude, boolean front) {
        // Streak count depends on the quality tier: 30, 20 or 10.
        int count = Quality.high() ? 30 : Quality.low() ? 10 : 20;
        Vec3 eye = lens.eye;
        begin(mesh, true);
        for (int streak = 0; streak < count; streak++) {
            // Per-streak values come from PlanetNine.hash keyed by the streak index and a separate
            // second argument for each property.
            double phiBase = PlanetNine.hash(streak, 41);
            double incline = (PlanetNine.hash(streak, 42) - 0.5) * 1.1;
            double radius = Mth.lerp(PlanetNine.hash(streak, 43), 26.0, 40.0);
            // Streak radius shrinks with inclination and height follows its sine, lifting tilted
            // streaks off the disk plane.
            double width = radius * Math.cos(incline * 0.6), height = Math.sin(incline) * 42.0 * 0.55;
            double phi0 = phiBase * Math.TAU + longitude * (1.6 * Math.cos(incline));
            double arc = 0.5 + PlanetNine.hash(streak, 44) * 0.6;
            int sub = 8;
            for (int s = 0; s < sub; s++) {
                Vec3 a = diskPoint(phi0 + arc * s / sub, width, height);
                Vec3 b = diskPoint(phi0 + arc * (s + 1) / sub, width, height);
                double range = a.distanceTo(eye);
                // Each sub-segment is placed in front or behind by its midpoint, and sub-segments
                // within 5 units of the eye are skipped.
                if (behind(a.add(b).scale(0.5), hole) != front || range < 5) continue;
                float fade = near(range, 6, 24);
                // A sine profile makes each streak vanish at both ends, scaled by the near fade.
                double segmentA = Math.sin(Math.PI * s / sub) * fade, segmentB = Math.sin(Math.PI * (s + 1) / sub) * fade;
                ribbon(mesh, lens, a, b, PlanetNine.AXIS.scale(0.45),
                        SkyMesh.argb(0xC08CFF, (float) (0.55 * segmentA)), SkyMesh.argb(0xE0C8FF, (float) (0.55 * segmentB)));
            }
        }
        end(mesh);
    }

    /**
     * Bends each corner through the lens separately; if any corner has no image, the whole quad is
     * dropped.
     */
    private static void ribbon(SkyMesh mesh, Lens lens, Vec3 a, Vec3 b, Vec3 across, int aColor, int bColor) {
        Vec3 p0 = lens.direction(a.subtract(across)), p1 = lens.direction(a.add(across));
        Vec3 p2 = lens.direction(b.add(across)), p3 = lens.direction(b.subtract(across));
        if (p0 == null || p1 == null || p2 == null || p3 == null) return; // a corner without an image
        mesh.vertex(p0.x, p0.y, p0.z, aColor);
        mesh.vertex(p1.x, p1.y, p1.z, aColor);
        mesh.vertex(p2.x, p2.y, p2.z, bColor);
        mesh.vertex(p3.x, p3.y, p3.z, bColor);
        mesh.quads++;
    }

    /** A ribbon from {@code a} to {@code b} that is bright along its centre and clear at both edges. */
    static void soft(SkyMesh mesh, Vec3 eye, Vec3 a, Vec3 b, Vec3 halfA, Vec3 halfB, int rgb, float alphaA, float alphaB) {
        // Two quads, one per side: each runs from the centre line, with alpha capped at 1, to an
        // edge with alpha 0, giving a soft falloff.
        Vec3 centerA = a.subtract(eye).normalize();
        Vec3 centerB = b.subtract(eye).normalize();
        int colorA = SkyMesh.argb(rgb, Math.min(1.0F, alphaA));
        int colorB = SkyMesh.argb(rgb, Math.min(1.0F, alphaB));
        int clear = SkyMesh.argb(rgb, 0.0F);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 edgeA = a.add(halfA.scale(side)).subtract(eye).normalize();
            Vec3 edgeB = b.add(halfB.scale(side)).subtract(eye).normalize();
            mesh.vertex(centerA.x, centerA.y, centerA.z, colorA);
            mesh.vertex(edgeA.x, edgeA.y, edgeA.z, clear);
            mesh.vertex(edgeB.x, edgeB.y, edgeB.z, clear);
            mesh.vertex(centerB.x, centerB.y, centerB.z, colorB);
            mesh.quads++;
        }
    }

    /** A ribbon from {@code a} to {@code b} with separate half widths at each end. */
    static void taper(SkyMesh mesh, Vec3 eye, Vec3 a, Vec3 b, Vec3 halfA, Vec3 halfB, int aColor, int bColor) {
        // Corners are projected to unit directions from the eye; the half widths may differ at
        // each end.
        Vec3 p0 = a.subtract(halfA).subtract(eye).normalize();
        Vec3 p1 = a.add(halfA).subtract(eye).normalize();
        Vec3 p2 = b.add(halfB).subtract(eye).normalize();
        Vec3 p3 = b.subtract(halfB).subtract(eye).normalize();
        mesh.vertex(p0.x, p0.y, p0.z, aColor);
        mesh.vertex(p1.x, p1.y, p1.z, aColor);
        mesh.vertex(p2.x, p2.y, p2.z, bColor);
        mesh.vertex(p3.x, p3.y, p3.z, bColor);
        mesh.quads++;
    }

    /** A ribbon from {@code a} to {@code b} of constant half width, projected onto the sky around the eye. */
    static void ribbon(SkyMesh mesh, Vec3 eye, Vec3 a, Vec3 b, Vec3 across, int aColor, int bColor) {
        // Same as taper with one half width for both ends.
        Vec3 p0 = a.subtract(across).subtract(eye).normalize();
        Vec3 p1 = a.add(across).subtract(eye).normalize();
        Vec3 p2 = b.add(across).subtract(eye).normalize();
        Vec3 p3 = b.subtract(across).subtract(eye).normalize();
        mesh.vertex(p0.x, p0.y, p0.z, aColor);
        mesh.vertex(p1.x, p1.y, p1.z, aColor);
        mesh.vertex(p2.x, p2.y, p2.z, bColor);
        mesh.vertex(p3.x, p3.y, p3.z, bColor);
        mesh.quads++;
    }

    /** Rock sprites from the celestial atlas, looked up on every rebuild. */
    private static final TextureAtlasSprite[] ROCKS = new TextureAtlasSprite[4];
    /**
     * Flattening of orbit(): the sine part of the phase is halved.
     */
    private static final double ORBIT_TILT = 0.5;

    /** Rocks orbiting in and around the disk, drawn through the lens as small turning sprites. */
    private static void rocks(SkyMesh mesh, Lens lens, Vec3 hole, double longitude, boolean front) {
        // Nothing is drawn while the first rock slot holds no sprite.
        if (ROCKS[0] == null) return;
        // At least 48 rocks; 260 at particle setting 1.
        int count = Math.max(48, Math.round(260 * Quality.particles()));
        Vec3 eye = lens.eye;
        begin(mesh, false);
        for (int i = 0; i < count; i++) {
            // Rocks spread from au 28 to 158, beyond the disk's outer edge of 110.
            double au = 28.0 + 130.0 * PlanetNine.hash(i, 51);
            // Inner rocks orbit faster.
            double drift = SPIN * Math.pow(30.0 / Math.max(au, 30.0), 1.5) * longitude;
            double phi = PlanetNine.hash(i, 52) * Math.TAU + drift;
            // Rocks beyond the disk scatter further out of its plane.
            double incline = (PlanetNine.hash(i, 53) - 0.5) * (au > 110 ? 14 : 7);
            // The power 2.5 skews sizes toward the small end of 0.4..2.4.
            double size = 0.4 + 2.0 * Math.pow(PlanetNine.hash(i, 54), 2.5);
            Vec3 at = diskPoint(phi, au, incline);
            if (behind(at, hole) != front) continue;
            double range = at.distanceTo(eye);
            // Rocks fade in between 3+size and 15+4*size units from the eye and are skipped while
            // almost invisible.
            float fade = near(range, 3 + size, 12 + size * 3);
            if (fade <= 0.01F) continue;
            Vec3 center = lens.direction(at);
            if (center == null) continue;
            Vec3[] billboard = SkyMesh.basis(center);
            // The sprite is turned against the direction of the hole, with a slow wobble of its own.
            Vec3 bearing = lens.hole.subtract(center.scale(center.dot(lens.hole)));
            // yaw points the sprite at the hole's bearing within the billboard plane, offset by a
            // fixed angle and wobbling by up to 0.35 rad.
            double yaw = Math.atan2(bearing.dot(billboard[1]), bearing.dot(billboard[0]))
                    - 2.356194490192345 + 0.35 * Math.sin(longitude * (0.3 + PlanetNine.hash(i, 56)) + i);
            double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw);
            Vec3 xs = billboard[0].scale(cosYaw).add(billboard[1].scale(sinYaw));
            Vec3 ys = billboard[1].scale(cosYaw).subtract(billboard[0].scale(sinYaw));
            // Tint runs from white at au 30 to a brown at au 160.
            int tint = mix(0xFFFFFF, 0xB08070, (float) Mth.clamp((au - 30.0) / 130.0, 0, 1));
            // The half size passed is size/range, an angular size, since vertices are directions.
            // The trailing modulo keeps the index inside the array even if the hash returns 1.
            sprite(mesh, center, xs, ys, size / range,
                    ROCKS[(int) (PlanetNine.hash(i, 55) * ROCKS.length) % ROCKS.length],
                    SkyMesh.argb(tint, fade));
        }
        end(mesh);
    }

    /**
     * Corners go counter-clockwise from bottom-left; V1 is paired with the bottom corners so the
     * image stays upright.
     */
    private static void sprite(SkyMesh mesh, Vec3 center, Vec3 xs, Vec3 ys, double half,
            TextureAtlasSprite image, int tint) {
        Vec3 dx = xs.scale(half), dy = ys.scale(half);
        Vec3 a = center.subtract(dx).subtract(dy);
        Vec3 b = center.add(dx).subtract(dy);
        Vec3 c = center.add(dx).add(dy);
        Vec3 d = center.subtract(dx).add(dy);
        mesh.vertex(a.x, a.y, a.z, image.getU0(), image.getV1(), tint);
        mesh.vertex(b.x, b.y, b.z, image.getU1(), image.getV1(), tint);
        mesh.vertex(c.x, c.y, c.z, image.getU1(), image.getV0(), tint);
        mesh.vertex(d.x, d.y, d.z, image.getU0(), image.getV0(), tint);
        mesh.quads++;
    }

    /** Sparks thrown out by the hole's flares: a flash at the flare, then glowing points with short tails. */
    private static void sparks(SkyMesh mesh, Vec3 eye, long gameTime, double time, Vec3 up, Vec3 left) {
        // Flares from the first live one to the last one are visited inclusively; only ages from 0
        // up to 300 are drawn.
        begin(mesh, true);
        for (long flare = PlanetNine.firstLiveFlare(gameTime); flare <= PlanetNine.lastFlare(gameTime); flare++) {
            double age = time - PlanetNine.flareStart(flare);
            if (age < 0 || age >= 300) continue;
            // A brief expanding flash where the flare starts.
            if (age < 30) {
                // The flash ring grows from 3 to 25 units in angular size over 30 ticks while its
                // alpha falls to 0.
                double t = age / 30;
                Vec3 at = PlanetNine.flarePoint(flare).subtract(eye);
                double range = at.length();
                Vec3 direction = at.scale(1 / range);
                Vec3[] frame = SkyMesh.basis(direction);
                double radius = (3 + 22 * t) / range;
                float fade = (float) (1 - t);
                mesh.annulus(direction, frame[0], frame[1], radius * 0.8, radius,
                        SkyMesh.argb(0xE8DCFF, 0), SkyMesh.argb(0xE8DCFF, 0.6F * fade), 24);
                mesh.annulus(direction, frame[0], frame[1], 0, Math.max(radius * 0.35, 0.001745329238474369),
                        SkyMesh.argb(0xFFFFFF, 0.9F * fade), SkyMesh.argb(0xC8A8FF, 0), 16);
            }
            for (int index = 0; index < PlanetNine.sparkCount(flare); index++) {
                Vec3 head = PlanetNine.spark(flare, index, age);
                // A spark the hole has caught is not drawn.
                if (AnomalyClient.caught(head, gameTime)) continue;
                // The tail is where the spark was 7 ticks earlier, held at age 0 while the spark
                // is young.
                Vec3 tail = PlanetNine.spark(flare, index, Math.max(0, age - 7));
                Vec3 toHead = head.subtract(eye);
                double range = toHead.length();
                if (range < 1.5) continue;
                Vec3 direction = toHead.scale(1 / range);
                Vec3[] frame = SkyMesh.basis(direction);
                // life stays 1 until age 260, then falls to 0 at 300: age 280 gives 0.5.
                float life = (float) Mth.clamp((300 - age) / 40.0, 0, 1);
                float blink = (float) (0.8 + 0.2 * Math.sin(time * 0.9 + index * 2.1));
                // A dot of 0.5 units, never smaller than a fixed minimum angle.
                double dot = Math.max(0.5 / range, 0.000785398157313466);
                mesh.dot(direction, frame[0], frame[1], dot, SkyMesh.argb(0xFFFFFF, life * blink));
                mesh.annulus(direction, frame[0], frame[1], dot, dot * 4,
                        SkyMesh.argb(0xD8C0FF, 0.6F * life), SkyMesh.argb(0x9060FF, 0), 12);
                if (Quality.glow()) mesh.cross(direction, up, left, dot * 7, dot * 0.35,
                        SkyMesh.argb(0xF0E8FF, 0.5F * life * blink), SkyMesh.argb(0xF0E8FF, 0));
                // The tail ribbon is skipped when the tail point lies within 1 unit of the eye.
                if (tail.subtract(eye).lengthSqr() > 1) {
                    ribbon(mesh, eye, tail, head, head.subtract(tail).cross(direction).normalize().scale(0.25),
                            SkyMesh.argb(0x9060FF, 0), SkyMesh.argb(0xE0D0FF, 0.6F * life));
                }
            }
        }
        end(mesh);
    }

    /** Loops of the solar corona rising from the limb, seen when close to the Sun. */
    private static void corona(SkyMesh mesh, Vec3 eye, double time) {
        // Drawn within 5000 units of the solar surface; visibility is 0 at 5000 and reaches 1 at
        // 3500 or closer.
        Vec3 sun = SpaceMap.SUN.center();
        double radius = SpaceMap.SUN.radius();
        Vec3 toSun = eye.subtract(sun);
        double airDistance = toSun.length() - radius;
        if (airDistance > 5000) return;
        Vec3 axis = toSun.normalize();
        Vec3[] frame = SkyMesh.basis(axis);
        float visibility = (float) Mth.clamp((5000 - airDistance) / 1500.0, 0, 1);
        int plumes = Quality.high() ? 9 : Quality.low() ? 4 : 6;
        begin(mesh, true);
        for (int i = 0; i < plumes; i++) {
            double spin = PlanetNine.hash(i, 81) * Math.TAU;
            double tilt = 0.04 + 0.42 * PlanetNine.hash(i, 82);
            double span = 0.05 + 0.12 * PlanetNine.hash(i, 83);
            // Plume heights range from 140 to 660 units above the surface and breathe slightly
            // over time.
            double reach = 140 + 520 * PlanetNine.hash(i, 84) * (0.85 + 0.15 * Math.sin(time * 0.2 + i));
            double twist = PlanetNine.hash(i, 85) * Math.PI;
            // axis points from the Sun toward the eye, so plume footpoints cluster around the limb
            // on the camera's side, tilted up to about 0.46 rad from it.
            Vec3 head = SkyMesh.aside(axis, frame[0], frame[1], tilt, spin);
            Vec3[] plane = SkyMesh.basis(head);
            Vec3 arc = plane[0].scale(Math.cos(twist)).add(plane[1].scale(Math.sin(twist)));
            int steps = 18;
            Vec3 previous = null;
            for (int s = 0; s <= steps; s++) {
                double u = (double) s / steps;
                // pos sweeps from -span to +span about arc, and the height follows a sine so the
                // loop rises and returns to the surface.
                Vec3 pos = SkyMesh.rotate(head, arc, -span + 2 * span * u);
                Vec3 point = sun.add(pos.scale(radius + reach * Math.sin(Math.PI * u)));
                if (previous != null) {
                    float alpha = (float) (0.75 * (0.65 + 0.35 * Math.sin(u * 14 - time * 2.4 + i)) * visibility);
                    // The width is perpendicular to both the radial direction and the segment, 16
                    // at the feet and 26 at the top.
                    Vec3 width = pos.cross(point.subtract(previous)).normalize().scale(16 + 10 * Math.sin(Math.PI * u));
                    ribbon(mesh, eye, previous, point, width.scale(1.8), SkyMesh.argb(0xFF7A30, alpha * 0.35F), SkyMesh.argb(0xFF7A30, alpha * 0.35F));
                    ribbon(mesh, eye, previous, point, width.scale(0.55), SkyMesh.argb(0xFFE8A8, alpha), SkyMesh.argb(0xFFD070, alpha));
                }
                previous = point;
            }
        }
        end(mesh);
    }

    /** A solar storm: the flare on the Sun, the expanding front of the ejection, and auroras on magnetic worlds. */
    private static void storm(SkyMesh mesh, Vec3 eye, ClientLevel level, double time) {
        // No active solar_cme event means no storm is drawn.
        Events.Active storm = Events.find(level, "solar_cme");
        if (storm == null) return;
        long start = storm.start();
        long tick = level.getGameTime();
        Vec3 sun = SpaceMap.SUN.center();
        Vec3 toSun = sun.subtract(eye);
        double distance = toSun.length();
        Vec3 axis = toSun.scale(1 / distance);
        Vec3[] frame = SkyMesh.basis(axis);
        double age = time - start;
        begin(mesh, true);
        // The flare builds for 1200 ticks, flashes at the eruption, then fades over 400.
        if (age < 1200 + 400) {
            Vec3 at = sun.add(SolarStorm.flare(start).scale(SpaceMap.SUN.radius())).subtract(eye);
            Vec3 axisFlare = at.normalize();
            Vec3[] flareFrame = SkyMesh.basis(axisFlare);
            // inflation climbs from 0 to 1 over the first 1200 ticks.
            double inflation = Math.min(1, age / 1200.0);
            // The flicker speeds up as the flare builds.
            float heat = (float) (0.82 + 0.18 * Math.sin(age * (0.12 + 0.5 * inflation * inflation)));
            // fade rises over the first 20 ticks and drops over the 400 after eruption: age 10
            // gives 0.5, age 1400 gives 0.5.
            float fade = (float) (Math.min(1, age / 20) * Math.max(0, 1 - Math.max(0, age - 1200) / 400.0)) * heat;
            // The flash at the moment of eruption.
            float link = (float) Mth.clamp(1 - Math.abs(age - 1200 - 8) / 40.0, 0, 1);
            // The flare's angular size grows with inflation and the eruption flash, but never
            // falls below a fixed minimum angle.
            double brush = Math.max(0.010471975430846214, 600.0 / at.length()) * (1 + 0.5 * inflation + 2.0 * link);
            // Angular radius of the solar disc, capped near 90 degrees when very close.
            double limb = Math.asin(Math.min(0.999, SpaceMap.SUN.radius() / distance));
            mesh.annulus(axis, frame[0], frame[1], limb * 0.97, limb * (1.2 + 0.55 * inflation + 0.8 * link),
                    SkyMesh.argb(0xFFD890, (float) (0.5 * inflation) * fade + 0.5F * link),
                    SkyMesh.argb(0xFF7A30, 0), 64);
            mesh.annulus(axisFlare, flareFrame[0], flareFrame[1], 0, brush * 0.3, SkyMesh.argb(0xFFFFFF, fade), SkyMesh.argb(0xFFF0B0, 0.7F * fade), 24);
            mesh.annulus(axisFlare, flareFrame[0], flareFrame[1], brush * 0.3, brush * 1.6, SkyMesh.argb(0xFFD070, 0.6F * fade), SkyMesh.argb(0xFF8A3C, 0), 32);
            for (int i = 0; i < 6; i++) {
                double t = i * Math.PI / 3 + age * 0.004;
                mesh.ray(axisFlare, flareFrame[0], flareFrame[1], t, brush * 0.2, brush * 4.0, brush * 0.08, 0,
                        SkyMesh.argb(0xFFF4D0, 0.5F * fade), SkyMesh.argb(0xFFF4D0, 0));
            }
        }
        // The expanding front of the ejection, while it is still between the Sun and the camera.
        double crestRange = SolarStorm.front(tick, start) + 30 * (time - tick);
        if (crestRange > 0 && crestRange < distance) {
            double crestAngle = Math.asin(Math.min(0.999, crestRange / distance));
            double glare = Math.max(0.0026179938577115536, Math.asin(Math.min(0.999, 900.0 / distance)));
            // The crest dims with its distance from the eye: 20,000 units away gives 0.5, with
            // 0.25 as the floor.
            float falloff = (float) Mth.clamp(1 - (distance - crestRange) / 40_000.0, 0.25, 1);
            // Four segments per degree of crest radius, clamped to 48..160.
            int detail = Mth.clamp((int) Math.round(Math.toDegrees(crestAngle) * 4), 48, 160);
            mesh.annulus(axis, frame[0], frame[1],
                    Math.max(0, crestAngle - glare * 3), crestAngle,
                    SkyMesh.argb(0xFF6A28, 0), SkyMesh.argb(0xFFA048, 0.55F * falloff), detail);
            mesh.annulus(axis, frame[0], frame[1], crestAngle, crestAngle + glare * 0.6,
                    SkyMesh.argb(0xFFE6B0, 0.75F * falloff), SkyMesh.argb(0xFF8A3C, 0), detail);
        }
        for (SpaceMap.Body magnet : SolarStorm.MAGNETIC) {
            float oval = SolarStorm.aurora(magnet, tick, start);
            // Ovals weaker than 0.01 are skipped.
            if (oval > 0.01F) aurora(mesh, eye, magnet, oval, time / 20.0);
        }
        end(mesh);
    }

    /** Auroral ovals around both poles of a body, on the side facing the camera. */
    private static void aurora(SkyMesh mesh, Vec3 eye, SpaceMap.Body magnet, float strength, double time) {
        // across and east span the plane perpendicular to the magnetic axis; when the axis is
        // almost along z the cross product vanishes and x is used instead.
        Vec3 center = magnet.center();
        Vec3 axis = magnet.axis();
        Vec3 cross = axis.cross(new Vec3(0, 0, 1));
        Vec3 across = cross.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : cross.normalize();
        Vec3 east = axis.cross(across).normalize();
        Vec3 toEye = eye.subtract(center).normalize();
        double radius = magnet.radius();
        int sweep = 48;
        for (int pole = -1; pole <= 1; pole += 2) {
            // Each oval sits 17 degrees from its pole; pole -1 mirrors it to the other hemisphere.
            double colatitude = Math.toRadians(17.0);
            for (int index = 0; index < sweep; index++) {
                double arc = Math.TAU * index / sweep, arcNext = Math.TAU * (index + 1) / sweep;
                Vec3 directionA = axis.scale(pole * Math.cos(colatitude)).add(across.scale(Math.sin(colatitude) * Math.cos(arc)))
                        .add(east.scale(Math.sin(colatitude) * Math.sin(arc)));
                Vec3 directionB = axis.scale(pole * Math.cos(colatitude)).add(across.scale(Math.sin(colatitude) * Math.cos(arcNext)))
                        .add(east.scale(Math.sin(colatitude) * Math.sin(arcNext)));
                // Only the part of the oval on the side facing the camera.
                if (directionA.add(directionB).dot(toEye) <= 0.05) continue;
                float alpha = (float) (0.55 * strength * (0.7 + 0.3 * Math.sin(time * 2.0 + index * 0.9 + pole)));
                // Each quad rises from 1.01 to 1.07 planetary radii, green at the foot fading to a
                // clear violet at the crown.
                Vec3 footA = center.add(directionA.scale(radius * 1.01));
                Vec3 footB = center.add(directionB.scale(radius * 1.01));
                Vec3 crownA = center.add(directionA.scale(radius * 1.07));
                Vec3 crownB = center.add(directionB.scale(radius * 1.07));
                Vec3 a = footA.subtract(eye).normalize();
                Vec3 b = footB.subtract(eye).normalize();
                Vec3 c = crownB.subtract(eye).normalize();
                Vec3 d = crownA.subtract(eye).normalize();
                mesh.vertex(a.x, a.y, a.z, SkyMesh.argb(0x6CFF9A, alpha));
                mesh.vertex(b.x, b.y, b.z, SkyMesh.argb(0x6CFF9A, alpha));
                mesh.vertex(c.x, c.y, c.z, SkyMesh.argb(0xB070FF, 0.0F));
                mesh.vertex(d.x, d.y, d.z, SkyMesh.argb(0xB070FF, 0.0F));
                mesh.quads++;
            }
        }
    }

    /** The supernova remnant: a bright star with spikes from afar, filaments, core and jets up close. */
    private static void supernova(SkyMesh mesh, Vec3 eye, ClientLevel level, double time) {
        // A missing event or a strength of 0 or less draws nothing.
        Events.Active boom = Events.find(level, "supernova_remnant");
        if (boom == null) return;
        float strength = boom.strength(level.getGameTime());
        if (strength <= 0) return;
        Vec3 star = Supernova.CENTER;
        Vec3 toStar = star.subtract(eye);
        double distance = toStar.length();
        Vec3 axis = toStar.scale(1 / distance);
        Vec3[] frame = SkyMesh.basis(axis);
        // Spikes are aligned with the camera.
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3f upRaw = SpaceEye.toSpace(new Vector3f(camera.upVector()));
        Vector3f leftRaw = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
        Vec3 up = new Vec3(upRaw.x(), upRaw.y(), upRaw.z());
        Vec3 left = new Vec3(leftRaw.x(), leftRaw.y(), leftRaw.z());
        float progress = boom.progress(level.getGameTime());
        double watch = time / 20.0;
        // Beyond 1800 units the whole remnant becomes a far part. The flag is set before begin and
        // cleared only after end, because end() reads it.
        if (distance > 1800) partFar = true;
        begin(mesh, true);

        // Far out it is one brilliant point of light with diffraction spikes and a faint expanding shell.
        if (distance > 1800) {
            float blink = (float) (0.9 + 0.1 * Math.sin(watch * 1.7));
            // Brightness falls to 0.45 of strength as progress reaches 1, while the colour warms
            // from blue-white to orange.
            float bright = strength * (1 - 0.55F * progress);
            int color = mix(0xE8F0FF, 0xFFE0B0, progress);
            double span = Mth.DEG_TO_RAD;
            mesh.annulus(axis, frame[0], frame[1], 0, span,
                    SkyMesh.argb(0xFFFFFF, bright * blink), SkyMesh.argb(color, 0.95F * bright), 20);
            mesh.annulus(axis, frame[0], frame[1], span, span * 5,
                    SkyMesh.argb(color, 0.7F * bright), SkyMesh.argb(0x9DB8FF, 0), 40);
            mesh.cross(axis, up, left, 0.5235987715423107, span * 0.42,
                    SkyMesh.argb(0xF0F4FF, 0.9F * bright * blink), SkyMesh.argb(0xF0F4FF, 0));
            if (Quality.glow()) {
                mesh.annulus(axis, frame[0], frame[1], span * 5, span * 16,
                        SkyMesh.argb(0x6C90FF, 0.32F * bright), SkyMesh.argb(0x4060E0, 0), 40);
                mesh.cross(axis, up, left, 0.8028514496982098, span * 0.2,
                        SkyMesh.argb(0xC8D8FF, 0.4F * bright * blink), SkyMesh.argb(0xC8D8FF, 0));
                mesh.cross(axis, up.add(left).normalize(), up.subtract(left).normalize(), 0.26179938577115536, span * 0.3,
                        SkyMesh.argb(0xC8D8FF, 0.5F * bright), SkyMesh.argb(0xC8D8FF, 0));
                // Slowly turning secondary spikes.
                for (int i = 0; i < 3; i++) {
                    double t = watch * 0.05 + (i + 0.5) * Math.PI / 6.0;
                    mesh.cross(axis, up.scale(Math.cos(t)).add(left.scale(Math.sin(t))).normalize(),
                            up.scale(-Math.sin(t)).add(left.scale(Math.cos(t))).normalize(),
                            (7.0 + 2.5 * i) * Mth.DEG_TO_RAD, span * 0.14,
                            SkyMesh.argb(0xE0E8FF, 0.38F * bright * blink), SkyMesh.argb(0xE0E8FF, 0));
                }
            }
            // The expanding shell.
            for (int i = 0; i < 1; i++) {
                // The shell's angular radius grows from 7 to 13 degrees with progress.
                double shellRadius = (7.0 + 6.0 * progress) * Mth.DEG_TO_RAD;
                float shell = (float) (0.1 * bright);
                mesh.annulus(axis, frame[0], frame[1], shellRadius * 0.96, shellRadius,
                        SkyMesh.argb(0xA8C0FF, 0), SkyMesh.argb(0xA8C0FF, shell), 64);
                mesh.annulus(axis, frame[0], frame[1], shellRadius, shellRadius * 1.03,
                        SkyMesh.argb(0xA8C0FF, shell), SkyMesh.argb(0xA8C0FF, 0), 64);
            }
            end(mesh);
            partFar = false;
            return;
        }

        // The glowing nebula around the remnant.
        double outer = Math.asin(Math.min(0.999, 360.0 / Math.max(distance, 1)));
        mesh.annulus(axis, frame[0], frame[1], 0, outer, SkyMesh.argb(0x7CA8FF, 0.32F * strength), SkyMesh.argb(0x3050C0, 0), 48);
        mesh.annulus(axis, frame[0], frame[1], 0, outer * 0.4, SkyMesh.argb(0xC8DCFF, 0.3F * strength), SkyMesh.argb(0x7CA8FF, 0), 32);
        // Filaments curving over the remnant's shell.
        int filaments = Quality.high() ? 120 : Quality.low() ? 40 : 80;
        for (int i = 0; i < filaments; i++) {
            // Start directions are spread over the sphere by unit(); each filament curves through
            // 0.2 to 0.8 rad about turn.
            Vec3 start = unit(PlanetNine.hash(i, 101), PlanetNine.hash(i, 102));
            Vec3 turn = start.cross(unit(PlanetNine.hash(i, 103), PlanetNine.hash(i, 104))).normalize();
            double reach = 0.2 + 0.6 * PlanetNine.hash(i, 105);
            // Filaments lie on shells 450 to 630 units from the star, rippled by up to 8 percent.
            double shellRadius = 600.0 * (0.75 + 0.3 * PlanetNine.hash(i, 106));
            double hue = PlanetNine.hash(i, 107);
            // Hue picks red below 0.5, orange below 0.78 and pink otherwise; hot is that colour
            // mixed 30 percent toward white.
            int recombined = hue < 0.5 ? 0xFF5A3C : hue < 0.78 ? 0xFF8A50 : 0xFFB0D8;
            int hot = mix(recombined, 0xFFFFFF, 0.3F);
            int segments = 14;
            Vec3 previous = null;
            for (int s = 0; s <= segments; s++) {
                double along = (double) s / segments;
                Vec3 direction = SkyMesh.rotate(start, turn, reach * along);
                Vec3 pos = star.add(direction.scale(shellRadius * (1 + 0.05 * Math.sin(along * 9 + i) + 0.03 * Math.sin(along * 23 + 2 * i))));
                if (previous != null) {
                    double brightness = 0.45 + 0.55 * Math.max(0, Math.sin(along * 7 + i * 1.3));
                    // Alpha tapers to 0 at both filament ends and fades in from 10 to 50 units
                    // from the eye.
                    float alpha = (float) (Math.sin(Math.PI * along) * brightness * strength) * near(pos.distanceTo(eye), 10, 40);
                    Vec3 width = direction.cross(pos.subtract(previous)).normalize().scale(1.0 + 1.2 * Math.sin(Math.PI * along));
                    if (Quality.glow()) ribbon(mesh, eye, previous, pos, width.scale(3.5), SkyMesh.argb(recombined, 0.12F * alpha), SkyMesh.argb(recombined, 0.12F * alpha));
                    ribbon(mesh, eye, previous, pos, width, SkyMesh.argb(hot, 0.9F * alpha), SkyMesh.argb(hot, 0.9F * alpha));
                }
                previous = pos;
            }
        }

        // The neutron star at the centre.
        double core = Math.max(1.5 / Math.max(distance, 1), 0.0013962633907794954);
        mesh.annulus(axis, frame[0], frame[1], 0, core, SkyMesh.argb(0xFFFFFF, 1), SkyMesh.argb(0xC8DCFF, 0.9F), 16);
        mesh.annulus(axis, frame[0], frame[1], core, core * 8, SkyMesh.argb(0xC8DCFF, 0.5F), SkyMesh.argb(0x7090FF, 0), 24);

        // Jets along the spin axis, fading towards their tips.
        Vec3 beam = Supernova.beam(time);
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 apex = star.add(beam.scale(sign * 420.0));
            Vec3 across = beam.cross(axis);
            // When the beam lies along the sight line the cross product vanishes, so the frame's
            // first axis is used as the side.
            Vec3 side = across.lengthSqr() < 1e-6 ? frame[0] : across.normalize();
            int segments = 12;
            for (int s = 0; s < segments; s++) {
                Vec3 a = star.add(apex.subtract(star).scale((double) s / segments));
                Vec3 b = star.add(apex.subtract(star).scale((double) (s + 1) / segments));
                // Alpha falls linearly from 1 at the star to 0 at the jet tip 420 units out.
                float alphaA = (float) (1.0 - (double) s / segments);
                float alphaB = (float) (1.0 - (double) (s + 1) / segments);
                double width = 7.0;
                ribbon(mesh, eye, a, b, side.scale(width), SkyMesh.argb(0xA8C8FF, 0.25F * alphaA), SkyMesh.argb(0xA8C8FF, 0.25F * alphaB));
                ribbon(mesh, eye, a, b, side.scale(width * 0.3), SkyMesh.argb(0xFFFFFF, 0.7F * alphaA), SkyMesh.argb(0xE0ECFF, 0.7F * alphaB));
            }
        }
        end(mesh);
    }

    /** A gamma-ray burst: a growing flare with rays, a bright peak, then a fading afterglow. */
    private static void burst(SkyMesh mesh, ClientLevel level, double time) {
        // Three phases by age: a rise of 1200 ticks, a peak of 600 and then an afterglow.
        Long start = GammaBurst.start(level);
        if (start == null) return;
        Vec3 axis = GammaBurst.source(start);
        Vec3[] frame = SkyMesh.basis(axis);
        double age = time - start.longValue();
        int rise = 1200;
        int peak = 600;
        begin(mesh, true);
        if (age < rise) {
            double t = age / rise;
            float flicker = (float) (0.55 + 0.45 * Math.abs(Math.sin(time * 0.9) * Math.sin(time * 0.37 + 1.3)));
            // The core grows from 0.12 to 0.47 degrees during the rise, and the rays lengthen from
            // 8 to 16 core radii.
            double radius = (0.12 + 0.35 * t) * Mth.DEG_TO_RAD;
            mesh.annulus(axis, frame[0], frame[1], 0, radius, SkyMesh.argb(0xFFFFFF, flicker), SkyMesh.argb(0xD8F4FF, 0.7F * flicker), 16);
            mesh.annulus(axis, frame[0], frame[1], radius, radius * 6, SkyMesh.argb(0xC8F0FF, 0.4F * flicker), SkyMesh.argb(0x80C8FF, 0), 24);
            for (int i = 0; i < 4; i++) {
                mesh.ray(axis, frame[0], frame[1], i * Math.PI / 2.0 + 0.4, radius, radius * (8.0 + 8.0 * t), radius * 0.3, 0,
                        SkyMesh.argb(0xE8F8FF, 0.7F * flicker), SkyMesh.argb(0xE8F8FF, 0));
            }
            // A ring closing in on the source as the burst builds.
            double ring = (0.6 + 5.0 * (1.0 - t)) * Mth.DEG_TO_RAD;
            mesh.annulus(axis, frame[0], frame[1], ring * 0.94, ring, SkyMesh.argb(0xB8A0FF, 0), SkyMesh.argb(0xB8A0FF, 0.3F * flicker), 48);
            mesh.annulus(axis, frame[0], frame[1], ring, ring * 1.06, SkyMesh.argb(0xB8A0FF, 0.3F * flicker), SkyMesh.argb(0xB8A0FF, 0), 48);
        } else if (age < rise + peak) {
            float flicker = (float) (0.85 + 0.15 * Math.sin(time * 1.3));
            double radius = 0.01919862162321806;
            mesh.annulus(axis, frame[0], frame[1], 0, radius, SkyMesh.argb(0xFFFFFF, flicker), SkyMesh.argb(0xE0F6FF, 0.9F * flicker), 24);
            mesh.annulus(axis, frame[0], frame[1], radius, radius * 9, SkyMesh.argb(0xC8F0FF, 0.55F * flicker), SkyMesh.argb(0x80C8FF, 0), 48);
            for (int i = 0; i < 6; i++) {
                mesh.ray(axis, frame[0], frame[1], i * Math.PI / 3.0 + time * 0.002, radius * 0.5, radius * 26, radius * 0.18, 0,
                        SkyMesh.argb(0xF0FAFF, 0.6F * flicker), SkyMesh.argb(0xF0FAFF, 0));
            }
        } else {
            // The afterglow shrinks from 0.25 to 0.1 degrees and fades to 0 at age 3000; beyond
            // that t stays 1 and alpha stays 0.
            double t = Mth.clamp((age - rise - peak) / 1200.0, 0.0, 1.0);
            float fade = (float) (1.0 - t);
            double radius = (0.25 - 0.15 * t) * Mth.DEG_TO_RAD;
            mesh.annulus(axis, frame[0], frame[1], 0, radius, SkyMesh.argb(0xFFE0C0, 0.8F * fade), SkyMesh.argb(0xFF9A50, 0.4F * fade), 16);
            mesh.annulus(axis, frame[0], frame[1], radius, radius * 4, SkyMesh.argb(0xFF9A50, 0.25F * fade), SkyMesh.argb(0xFF6A30, 0), 24);
        }
        end(mesh);
    }

    /** A direction at the given angular radius and phase around {@code center}, on an orbit flattened by the tilt. */
    private static Vec3 orbit(Vec3 center, Vec3[] frame, double radius, double phase) {
        // Traces an ellipse, full size along the first frame axis and half size along the second:
        // phase π/2 gives half the radius at angle π/2.
        double cos = Math.cos(phase);
        double sin = Math.sin(phase) * ORBIT_TILT;
        return SkyMesh.aside(center, frame[0], frame[1], radius * Math.sqrt(cos * cos + sin * sin), Math.atan2(sin, cos)).normalize();
    }

    /** Two black holes spiralling together with their wave crests sweeping outward, then the merged hole and its flash. */
    private static void merger(SkyMesh mesh, ClientLevel level, double time) {
        Long start = Merger.start(level);
        if (start == null) return;
        Vec3 axis = Merger.source(start);
        Vec3[] frame = SkyMesh.basis(axis);
        double age = time - start.longValue();
        double merge = Merger.merge();
        // The whole merger fades in over its first 100 ticks.
        float fade = (float) Mth.clamp(age / 100.0, 0.0, 1.0);
        double degree = Mth.DEG_TO_RAD;
        boolean merged = age >= merge;
        double progress = Mth.clamp(age / merge, 0.0, 1.0);
        double holeSize = 1.1 * degree;
        // Separation shrinks from 8.4 degrees at start to 1.2 at the merge, fastest near the end.
        double separation = (1.2 + 7.2 * Math.pow(1.0 - progress, 0.45)) * degree;
        // The orbital phase in radians reaches 90 at the merge, about 14.3 turns.
        double phase = 90.0 * (1.0 - Math.pow(1.0 - progress, 0.625));
        Vec3[] holes = merged ? new Vec3[]{axis}
                : new Vec3[]{orbit(axis, frame, separation, phase), orbit(axis, frame, separation, phase + Math.PI)};
        // After the merge a single hole 1.45 times larger sits on the axis.
        double size = merged ? holeSize * 1.45 : holeSize;
        begin(mesh, true);
        // The newest wave crests, expanding rings.
        int maxCrests = Quality.low() ? 2 : 4;
        int crests = Merger.crests();
        int drawn = 0;
        // Walks from the newest crest down, drawing at most 2 or 4 that are 0 to 240 ticks old.
        for (int crest = crests - 1; crest >= 0 && drawn < maxCrests; crest--) {
            double crestAge = age - Merger.crest(crest);
            if (crestAge < 0.0 || crestAge > 240.0) continue;
            drawn++;
            double t = crestAge / 240.0;
            // A crest ring grows from 3 to 65 degrees and widens from 0.7 to 3.7 degrees.
            double radius = (3.0 + 62.0 * t) * degree;
            // Older crests are dimmer and all fade quadratically: crest 3 of 4 at t 0.5 gives
            // (0.5+0.375)*0.25, about 0.22.
            float alpha = (float) ((0.5 + 0.5 * crest / crests) * (1.0 - t) * (1.0 - t));
            double width = (0.7 + 3.0 * t) * degree;
            mesh.annulus(axis, frame[0], frame[1], Math.max(0.0, radius - width), radius,
                    SkyMesh.argb(0x8060F0, 0.0F), SkyMesh.argb(0xD8C8FF, alpha), 72);
            mesh.annulus(axis, frame[0], frame[1], radius, radius + width * 0.5,
                    SkyMesh.argb(0xD8C8FF, alpha), SkyMesh.argb(0x8060F0, 0.0F), 72);
        }
        // Trails behind the orbiting holes.
        if (!merged) {
            int steps = Quality.low() ? 10 : 20;
            double length = 0.6 + 2.0 * progress;
            for (int hole = 0; hole < 2; hole++) {
                Vec3 previous = holes[hole];
                for (int step = 1; step <= steps; step++) {
                    double lag = length * step / steps;
                    // Each trail point lags the hole in phase and sits slightly further out, up to
                    // 14 percent per radian of lag.
                    Vec3 next = orbit(axis, frame, separation * (1.0 + 0.14 * lag), phase + hole * Math.PI - lag);
                    float alphaA = (float) Math.pow(1.0 - (double) (step - 1) / steps, 1.5) * fade;
                    float alphaB = (float) Math.pow(1.0 - (double) step / steps, 1.5) * fade;
                    Vec3 side = axis.cross(next.subtract(previous)).normalize();
                    double width = holeSize * (0.8 - 0.6 * step / steps);
                    if (Quality.glow()) {
                        // The trail quads are built directly in direction space without
                        // normalising; at these small angles the corners stay near the unit
                        // sphere.
                        quad(mesh, previous, next, side.scale(width * 2.2),
                                SkyMesh.argb(0x7050E0, 0.22F * alphaA), SkyMesh.argb(0x7050E0, 0.22F * alphaB));
                    }
                    quad(mesh, previous, next, side.scale(width * 0.7),
                            SkyMesh.argb(0xE0D4FF, 0.8F * alphaA), SkyMesh.argb(0xA088FF, 0.8F * alphaB));
                    previous = next;
                }
            }
        }
        end(mesh);
        // The black discs of the holes.
        begin(mesh, false);
        for (Vec3 hole : holes) {
            Vec3[] local = SkyMesh.basis(hole);
            mesh.annulus(hole, local[0], local[1], 0.0, size, SkyMesh.argb(0, fade), SkyMesh.argb(0, fade), 28);
        }
        end(mesh);
        begin(mesh, true);
        float pulse = (float) (0.9 + 0.1 * Math.sin(time * 0.8));
        for (Vec3 hole : holes) {
            Vec3[] local = SkyMesh.basis(hole);
            mesh.annulus(hole, local[0], local[1], size * 0.86, size * 1.06,
                    SkyMesh.argb(0xFFFFFF, 0.0F), SkyMesh.argb(0xFFFFFF, fade * pulse), 32);
            mesh.annulus(hole, local[0], local[1], size * 1.06, size * 1.4,
                    SkyMesh.argb(0xFFFFFF, fade * pulse), SkyMesh.argb(0xC8B8FF, 0.5F * fade), 32);
            mesh.annulus(hole, local[0], local[1], size * 1.4, size * 3.6,
                    SkyMesh.argb(0xA890FF, 0.45F * fade), SkyMesh.argb(0x6040D8, 0.0F), 32);
        }
        // After the merger: a decaying flash with rays, and ringdown waves.
        if (merged) {
            double since = age - merge;
            // The flash decays with a time constant of 50 ticks and is skipped once under 0.01,
            // about 230 ticks after the merge.
            float flash = (float) Math.exp(-since / 50.0);
            if (flash > 0.01F) {
                double outer = size * (1.3 + 3.2 * flash);
                mesh.annulus(axis, frame[0], frame[1], size * 1.06, outer,
                        SkyMesh.argb(0xFFFFFF, flash), SkyMesh.argb(0xECE4FF, 0.8F * flash), 40);
                mesh.annulus(axis, frame[0], frame[1], outer, outer * 4.5,
                        SkyMesh.argb(0xD0C0FF, 0.7F * flash), SkyMesh.argb(0x6040D8, 0.0F), 56);
                int rays = Quality.low() ? 8 : 14;
                for (int index = 0; index < rays; index++) {
                    // Ray length varies per index and is capped at 1.3 rad.
                    double reach = Math.min(1.3, outer * (3.5 + 5.0 * PlanetNine.hash(index, 133)));
                    mesh.ray(axis, frame[0], frame[1], index * Math.PI * 2.0 / rays + 0.3, size * 1.1, reach, outer * 0.2,
                            0.0, SkyMesh.argb(0xF4F0FF, 0.75F * flash), SkyMesh.argb(0xF4F0FF, 0.0F));
                }
            }
            for (int wave = 0; wave < 3; wave++) {
                // Three waves repeat every 16 ticks, spaced a third of a cycle apart, and fade
                // overall with a time constant of 160 ticks.
                double t = (since / 16.0 + wave / 3.0) % 1.0;
                float alpha = (float) ((1.0 - t) * Math.exp(-since / 160.0) * 0.7);
                double radius = size * (1.5 + 4.5 * t);
                mesh.annulus(axis, frame[0], frame[1], radius * 0.94, radius,
                        SkyMesh.argb(0xE8E0FF, 0.0F), SkyMesh.argb(0xE8E0FF, alpha), 48);
                mesh.annulus(axis, frame[0], frame[1], radius, radius * 1.04,
                        SkyMesh.argb(0xE8E0FF, alpha), SkyMesh.argb(0x8870FF, 0.0F), 48);
            }
        }
        end(mesh);
    }

    /** A flat quad from {@code a} to {@code b} in direction space, {@code half} wide to each side. */
    static void quad(SkyMesh mesh, Vec3 a, Vec3 b, Vec3 half, int aColor, int bColor) {
        // Corner order is a-, b-, b+, a+, so a runs along one edge and b along the other.
        mesh.vertex(a.x - half.x, a.y - half.y, a.z - half.z, aColor);
        mesh.vertex(b.x - half.x, b.y - half.y, b.z - half.z, bColor);
        mesh.vertex(b.x + half.x, b.y + half.y, b.z + half.z, bColor);
        mesh.vertex(a.x + half.x, a.y + half.y, a.z + half.z, aColor);
        mesh.quads++;
    }

    /** A unit vector spread evenly over the sphere from two uniform values in 0..1. */
    private static Vec3 unit(double uniformU, double uniformV) {
        // Taking the cosine uniform on -1..1 and the angle uniform gives points spread evenly over
        // the sphere, with y as the polar axis.
        double cos = 2 * uniformU - 1, phi = uniformV * Math.PI * 2;
        double lateral = Math.sqrt(Math.max(0, 1 - cos * cos));
        return new Vec3(lateral * Math.cos(phi), cos, lateral * Math.sin(phi));
    }

    /** Blends two RGB colours, {@code t} clamped to 0..1. */
    static int mix(int from, int to, float t) {
        // Works on the RGB bytes only and drops alpha. Example: mix(0x000000, 0xFFFFFF, 0.5) gives
        // 127.5, rounded to 128 in each channel, so 0x808080.
        float clamped = Mth.clamp(t, 0.0F, 1.0F);
        return Math.round(Mth.lerp(clamped, from >> 16 & 0xFF, to >> 16 & 0xFF)) << 16
                | Math.round(Mth.lerp(clamped, from >> 8 & 0xFF, to >> 8 & 0xFF)) << 8
                | Math.round(Mth.lerp(clamped, from & 0xFF, to & 0xFF));
    }

    /** Scales each RGB channel, capped at 255. */
    private static int scale(int rgb, float factor) {
        // Drops alpha; each channel is rounded and capped at 255, never wrapped. Example: 0xFF8000
        // times 1.1 gives 255, 141, 0.
        return Math.min(255, Math.round((rgb >> 16 & 0xFF) * factor)) << 16
                | Math.min(255, Math.round((rgb >> 8 & 0xFF) * factor)) << 8
                | Math.min(255, Math.round((rgb & 0xFF) * factor));
    }

    /**
     * Releases the GPU buffer and clears the parts together, so the draw methods see either both
     * or neither; the staging bytes are kept for the next rebuild.
     */
    private static void closeMesh() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        PARTS.clear();
    }

    /**
     * Releases the current mesh buffer and part list.
     */
    public static void close() {
        closeMesh();
    }
}
