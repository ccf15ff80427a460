package me.welbevik.unbound.client.observe;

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
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.mixin.client.GameRendererAccessor;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The telescope sky drawn as geometry: a dome of coloured bands around the aim,
 * plus the nebulae and the stars.
 */
public final class SkyCanvas {

    /**
     * Unit directions are scaled by this in vertex(), and drawOver divides by it to scale the dome
     * out behind the world.
     */
    private static final float RADIUS = 100f;

    /** Meridians around the dome. */
    private static final int AROUND = 64;
    /** Degrees between parallels. */
    private static final float STEP = 6f;

    /**
     * One sky's colours.
     *
     * @param zenith overhead.
     * @param horizon at the horizon, where the upper and lower colours meet.
     * @param below beneath the horizon.
     * @param edge the line at the telescope's reach.
     * @param edgeFaint the inner, transparent side of that line.
     * @param sink how quickly the colour below the horizon turns into {@code below}.
     */
    private record Palette(int zenith, int horizon, int below, int edge, int edgeFaint, float sink) {}

    /**
     * With sink 4 the colour below the horizon reaches its below colour at elevation -0.25;
     * MAGMA's 1.15 only gets there near -0.87.
     */
    private static final Palette NIGHT = new Palette(0xFF040614, 0xFF0C1438, 0xFF03040C,
            0xFFE0FFFF, Ui.CYAN, 4.0f);
    private static final Palette VOID = new Palette(0xFF06261C, 0xFF12503E, 0xFF030C0A,
            0xFFC8FFE8, 0xFF4FE0A8, 4.0f);
    private static final Palette MAGMA = new Palette(0xFFC2480C, 0xFF6A1C08, 0xFF1A0605,
            0xFFFFF0C0, 0xFFFF9030, 1.15f);

    /** The plain pipeline, used in the world pass and over the covered screen. */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/sky_canvas"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * The dome drawn against the world's depth, so that anything already drawn in
     * front of it hides it. Depth is tested but not written.
     */
    private static final RenderPipeline BEHIND = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/sky_canvas_behind"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Share of the given distance the dome is scaled out to when drawn behind the world. */
    private static final float BEHIND_REACH = 0.9f;

    /** How long after drawing before the sky is taken as away. */
    private static final long SILENCE = 500;

    private static @Nullable GpuBuffer buffer;
    private static int indices;
    private static @Nullable GpuBuffer stars;
    private static @Nullable ByteBufferBuilder starBytes;
    private static int starIndices;
    private static long drawnAt;
    private static float builtAngle = -1f;
    private static float builtZoom;
    private static @Nullable Observation builtFor;
    /** Frames since {@link #buffer} was built; throttles rebuilds while covering. */
    private static int framesSinceBuild;
    private static boolean broken;

    private SkyCanvas() {}

    /** Whether the sky was drawn recently and has not failed. */
    public static boolean alive() {
        // True for SILENCE ms after the last draw or drawOver call, even one that drew nothing
        // because too little was revealed.
        return !broken && Util.getMillis() - drawnAt < SILENCE;
    }

    /**
     * Whether the sky is drawn behind the world in a pass of its own: with a
     * shader pack, when the view is not covered.
     */
    private static boolean behind(Observation observation) {
        return !observation.covering() && RenderCompat.shaderPack();
    }

    /**
     * Rebuilds the sky for this frame, unless it is drawn behind the world, which
     * rebuilds it when drawing.
     */
    public static void prepare() {
        Observation observation = Observation.current();
        // drawOver rebuilds this case itself. A broken or missing observation falls through so
        // rebuild frees the buffers.
        if (observation != null && !broken && behind(observation)) {
            return;
        }
        rebuild(observation);
    }

    private static void rebuild(@Nullable Observation observation) {
        // A broken sky keeps no GPU buffers; everything is freed here until setBroken(false).
        if (observation == null || broken) {
            close();
            return;
        }
        try {
            AtlasManager atlases = Minecraft.getInstance().getAtlasManager();
            float revealed = observation.revealed();

            framesSinceBuild++;
            // Small changes are absorbed: under 0.01 degrees of reveal and under 0.02 of zoom keep
            // the old dome.
            boolean fresh = buffer == null
                    || builtFor != observation
                    || Math.abs(revealed - builtAngle) > 0.01f
                    || Math.abs(observation.zoom - builtZoom) > 0.02f
                    //  while covering the nebulae drift, so rebuild every few frames  
                    || (observation.covering() && framesSinceBuild >= Quality.skyEvery());

            // At 0.5 degrees or less nothing is built, and a stale dome is kept. render only draws
            // it while builtFor still matches.
            if (fresh && revealed > 0.5f) {
                framesSinceBuild = 0;
                closeDome();
                buffer = build(observation, atlases.getAtlasOrThrow(AtlasIds.CELESTIALS), revealed);
                builtFor = observation;
                builtAngle = revealed;
                builtZoom = observation.zoom;
            }
            //  The stars are rebuilt every frame.  
            closeStars();
            if (revealed > 0.5f) {
                stars = paint(observation, atlases.getAtlasOrThrow(AtlasIds.GUI));
            }
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** Draws the sky in the world pass, unless it is covered or drawn behind the world. */
    public static void draw(RenderPass pass, TextureAtlas celestials,
                            RenderSystem.AutoStorageIndexBuffer quads) {
        Observation observation = Observation.current();
        if (observation == null || broken) return;
        //  Those two cases are drawn by drawOver instead.  
        if (observation.covering() || behind(observation)) return;
        // Stamped before the reveal check so that alive() also covers frames with too little
        // revealed.
        drawnAt = Util.getMillis();
        if (observation.revealed() <= 0.5f) return;
        try {
            render(observation, pass, celestials, quads, RenderSystem.getModelViewMatrixCopy());
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Draws the sky over a finished frame: against {@code behind}'s depth when it
     * is drawn behind the world, otherwise straight over the frame when covered.
     */
    public static void drawOver(GpuTextureView view, @Nullable GpuTextureView behind,
                                Matrix4f tilt, float screen) {
        Observation observation = Observation.current();
        if (observation == null || broken) return;
        // Only the depth-tested path when a depth texture is given and behind() holds. Otherwise
        // it is covering, or there is nothing to do.
        boolean behindWorld = behind != null && behind(observation);
        if (!observation.covering() && !behindWorld) return;
        // prepare skips the behind case, so this is the only rebuild it gets.
        rebuild(observation);
        // rebuild may have just set broken.
        if (broken) return;
        drawnAt = Util.getMillis();
        if (observation.revealed() <= 0.5f) return;

        // The sky is drawn with fog off. The previous fog buffer is restored in the finally block,
        // and only if there was one.
        GpuBufferSlice fog = RenderSystem.getShaderFog();
        RenderSystem.setShaderFog(((GameRendererAccessor) Minecraft.getInstance().gameRenderer)
                .unbound$fogRenderer().getBuffer(FogRenderer.FogMode.NONE));
        try (RenderPass pass = behindWorld
                ? RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Telescope sky behind the world",
                view, Optional.empty(), behind, OptionalDouble.empty())
                : RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Magmascope view", view, Optional.empty())) {
            TextureAtlas celestials = Minecraft.getInstance().getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.CELESTIALS);
            //  behind the world, scaled out toward the given distance  
            Matrix4f pose = behindWorld
                    ? new Matrix4f(tilt).scale(Math.max(1f, screen * BEHIND_REACH / RADIUS))
                    : tilt;
            render(observation, pass, celestials, RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS),
                    pose, behindWorld ? BEHIND : PIPELINE);
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            if (fog != null) RenderSystem.setShaderFog(fog);
        }
    }

    /** Draws the sky over the frame with no depth to clip against. */
    public static void drawOver(GpuTextureView view, Matrix4f tilt) {
        drawOver(view, null, tilt, 0f);
    }

    private static void render(Observation observation, RenderPass pass, TextureAtlas celestials,
                               RenderSystem.AutoStorageIndexBuffer quads, Matrix4f pose) {
        render(observation, pass, celestials, quads, pose, PIPELINE);
    }

    private static void render(Observation observation, RenderPass pass, TextureAtlas celestials,
                               RenderSystem.AutoStorageIndexBuffer quads, Matrix4f pose,
                               RenderPipeline pipeline) {
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(pose, new Vector4f(1f, 1f, 1f, 1f));
        pass.pushDebugGroup(() -> "Telescope sky");
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transforms);

        //  The dome only while it was built for this observation; the stars
        //  whenever there are any.  
        if (buffer != null && builtFor == observation && indices > 0) {
            pass.setUniform("Sampler0", celestials.getTextureView(), celestials.getSampler());
            pass.setVertexBuffer(0, buffer.slice());
            pass.setIndexBuffer(quads.getBuffer(indices), quads.type());
            pass.drawIndexed(indices, 1, 0, 0, 0);
        }

        if (stars != null && starIndices > 0) {
            Minecraft client = Minecraft.getInstance();
            var gui = client.getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
            // Stars sample the GUI atlas with nearest filtering, clamped to the edge, unlike the
            // dome, which uses the celestials atlas's own sampler.
            pass.setUniform("Sampler0", gui.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setVertexBuffer(0, stars.slice());
            pass.setIndexBuffer(quads.getBuffer(starIndices), quads.type());
            pass.drawIndexed(starIndices, 1, 0, 0, 0);
        }
        pass.popDebugGroup();
    }

    private static void fail(RuntimeException e) {
        // Every entry point checks broken first, so after one failure nothing is drawn. The next
        // rebuild call frees the buffers.
        broken = true;
        ModCommon.LOGGER.warn("Telescope sky is drawn over the screen: it could not be drawn in the world", e);
    }

    public static void setBroken(boolean broken) {
        SkyCanvas.broken = broken;
    }

    /** Frees the dome and the stars. */
    public static void close() {
        closeDome();
        closeStars();
    }

    private static void closeDome() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        builtFor = null;
    }

    private static void closeStars() {
        if (stars != null) {
            stars.close();
            stars = null;
        }
        starIndices = 0;
    }

    // Builds the stars into a new GPU buffer, reusing the byte buffer between frames.
    private static @Nullable GpuBuffer paint(Observation observation, TextureAtlas gui) {
        // Allocated once and kept across frames, since the stars are rebuilt every frame.
        if (starBytes == null) starBytes = new ByteBufferBuilder(262144);
        BufferBuilder builder = new BufferBuilder(
                starBytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        SkyView view = new SkyView(Ui.view(0, 0));
        new SkyPainter(new MeshBrush(builder, view, gui, RADIUS), view, observation, false).paint();
        try (MeshData mesh = builder.build()) {
            // Nothing was painted. starIndices stays 0 from closeStars, so render skips the stars.
            if (mesh == null) return null;
            starIndices = mesh.drawState().indexCount();
            return RenderSystem.getDevice().createBuffer(() -> "Telescope stars", 32, mesh.vertexBuffer());
        }
    }

    private static GpuBuffer build(Observation observation, TextureAtlas celestials, float angle) {
        TextureAtlasSprite canvas = celestials.getSprite(ModCommon.id("canvas"));
        float u = (canvas.getU0() + canvas.getU1()) / 2;
        float v = (canvas.getV0() + canvas.getV1()) / 2;

        Vector3f aim = observation.center();
        // Crossing the aim with world up would give almost nothing when aiming nearly straight up
        // or down, so world X is used there instead.
        Vector3f right = Math.abs(aim.y) > 0.99f
                ? new Vector3f(1, 0, 0)
                : new Vector3f(0, 1, 0);
        right = new Vector3f(aim).cross(right).normalize();
        // right and up are perpendicular to the aim and to each other, which point() needs for a
        // unit result.
        Vector3f up = new Vector3f(aim).cross(right).normalize();
        //  enough bands for the whole sphere, with room to spare  
        int rings = Mth.ceil(180f / STEP) + 3;
        SkyBackdrop backdrop = SkyBackdrop.get(observation.tier.sky());

        Palette colors = switch (observation.tier.sky()) {
            case STARS -> NIGHT;
            case VOID -> VOID;
            case MAGMA -> MAGMA;
        };
        boolean under = observation.covering();
        // Room for one quad per band segment, per nebula and per edge segment, four vertices each.
        // Skipped nebulae only leave space unused.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                (rings * AROUND + backdrop.glows().length + AROUND)
                        * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(
                    bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

            // Bands from the aim out to the reach, split one step short of it so the
            // fade at the reach starts on a band edge.
            float solid = Math.min(angle, 180f);
            float solidEdge = Math.max(0f, angle - STEP);
            float top;
            for (float parallel = 0; parallel < solid; parallel = top) {
                top = Math.min(solid, parallel + STEP);
                // The split lands on angle - STEP. For angle 100 the bands run ..., 84-90, 90-94,
                // 94-100, so the fade in corner() spans exactly the last band.
                if (parallel < solidEdge && top > solidEdge) top = solidEdge;
                for (int seg = 0; seg < AROUND; seg++) {
                    float a0 = 2 * Mth.PI * seg / AROUND;
                    float a1 = 2 * Mth.PI * (seg + 1) / AROUND;
                    corner(builder, colors, aim, right, up, parallel, a0, angle, u, v);
                    corner(builder, colors, aim, right, up, top, a0, angle, u, v);
                    corner(builder, colors, aim, right, up, top, a1, angle, u, v);
                    corner(builder, colors, aim, right, up, parallel, a1, angle, u, v);
                }
            }

            // Nebulae: brighter with a better telescope, dimmer as it zooms in; while
            // covered, each slowly turns and pulses at a rate of its own.
            float zone = observation.tier.sky() == TelescopeTier.Sky.STARS
                    ? (observation.tier.ordinal() + 1) / 4f
                    : 0.9f;
            // 1 up to zoom 1.5. At zoom 3.5 it is 1 / (1 + 2 * 0.35) ≈ 0.59.
            float pulse = 1f / (1f + Math.max(0f, observation.zoom - 1.5f) * 0.35f);
            Vector3f scratch = new Vector3f();
            int gone = 0;
            for (SkyBackdrop.Glow glow : backdrop.glows()) {
                Vector3f direction = glow.direction();
                float swell = 1f;
                if (under) {
                    // Counts only while covered. gone % 5 - 2 gives spin rates from -2 to 2 steps,
                    // so one nebula in five stays still. swell ranges from 0.6 to 1.
                    float spin = observation.skyTime * (gone % 5 - 2) * 0.006f;
                    // direction now aliases scratch. This is only safe because patch uses it
                    // before the next nebula overwrites it.
                    direction = scratch.set(direction).rotateY(spin);
                    swell = 0.8f + 0.2f * Mth.sin(
                            observation.skyTime * (0.5f + gone % 7 * 0.11f) + gone);
                    gone++;
                }
                // Faded by how far its direction is revealed.
                float fade = observation.revealed(direction);
                if (fade <= 0f) continue;

                TextureAtlasSprite puff = celestials.getSprite(
                        ModCommon.id("nebula_" + glow.sprite()));
                int tint = Ui.alpha(glow.color(),
                        glow.strength() * (0.55f + 0.45f * zone) * pulse * fade * swell);
                patch(builder, direction, glow.degrees(), puff, tint);
            }

            // A thin line at the reach, fading inward, when the telescope does not
            // see the whole sky.
            if (angle < 180f) {
                // The line fades as the reach widens: at 90 degrees it has alpha 0.75, and near
                // 180 almost none.
                float t = angle / 180f;
                int opaque = Ui.alpha(colors.edge(), 1f - t * t);
                int faint = Ui.alpha(colors.edgeFaint(), 0f);
                for (int seg = 0; seg < AROUND; seg++) {
                    float a0 = 2 * Mth.PI * seg / AROUND;
                    float a1 = 2 * Mth.PI * (seg + 1) / AROUND;
                    // The band runs from 4 degrees inside the reach, clamped at the aim, out to
                    // 0.6 degrees inside it.
                    float inner = Math.max(0f, angle - 4f);
                    vertex(builder, point(aim, right, up, inner, a0), u, v, faint);
                    vertex(builder, point(aim, right, up, angle - 0.6f, a0), u, v, opaque);
                    vertex(builder, point(aim, right, up, angle - 0.6f, a1), u, v, opaque);
                    vertex(builder, point(aim, right, up, inner, a1), u, v, faint);
                }
            }
            // buildOrThrow is safe here because build is only called with more than 0.5 degrees
            // revealed, so at least one band exists.
            try (MeshData mesh = builder.buildOrThrow()) {
                indices = mesh.drawState().indexCount();
                return RenderSystem.getDevice().createBuffer(
                        () -> "Telescope sky", 32, mesh.vertexBuffer());
            }
        }
    }

    /** Point on the sky at polar distance and azimuth, from the aim. */
    private static Vector3f point(Vector3f aim, Vector3f right, Vector3f up,
                                  float degrees, float azimuth) {
        // At 0 degrees the result is the aim, at 90 degrees it lies in the right/up plane, and at
        // 180 degrees it is the opposite of the aim.
        float polar = degrees * Mth.DEG_TO_RAD;
        float cosP = Mth.cos(polar);
        float sinP = Mth.sin(polar);
        return new Vector3f(aim).mul(cosP)
                .add(right.x * Mth.cos(azimuth) * sinP + up.x * Mth.sin(azimuth) * sinP,
                        right.y * Mth.cos(azimuth) * sinP + up.y * Mth.sin(azimuth) * sinP,
                        right.z * Mth.cos(azimuth) * sinP + up.z * Mth.sin(azimuth) * sinP);
    }

    /** A corner of one of the {@link #STEP}-wide bands the dome is drawn in. */
    private static void corner(
            BufferBuilder builder, Palette colors,
            Vector3f aim, Vector3f right, Vector3f up,
            float degrees, float azimuth, float angle,
            float u, float v) {
        Vector3f point = point(aim, right, up, degrees, azimuth);

        // From the horizon colour toward the zenith above it and toward the below
        // colour under it.
        float elevation = point.y;
        // The square root lifts the zenith colour early: elevation 0.25 is already halfway from
        // horizon to zenith.
        int color = elevation >= 0
                ? Ui.mix(colors.horizon(), colors.zenith(), (float) Math.sqrt(elevation))
                : Ui.mix(colors.horizon(), colors.below(),
                Math.min(1f, -elevation * colors.sink()));
        // Fades out over the last step before the reach.
        float fade = Mth.clamp((angle - degrees) / STEP, 0f, 1f);
        vertex(builder, point, u, v, Ui.alpha(color, fade));
    }

    /** One nebula, aimed along its direction. */
    private static void patch(BufferBuilder builder, Vector3f direction, float degrees,
                              TextureAtlasSprite sprite, int color) {
        SkyFrame frame = new SkyFrame(
                SkyFrame.yaw(direction), -SkyFrame.pitch(direction), 1f);

        float half = degrees / 2f;
        vertex(builder, frame.at(-half, half), sprite.getU0(), sprite.getV1(), color);
        vertex(builder, frame.at(half, half), sprite.getU1(), sprite.getV1(), color);
        vertex(builder, frame.at(half, -half), sprite.getU1(), sprite.getV0(), color);
        vertex(builder, frame.at(-half, -half), sprite.getU0(), sprite.getV0(), color);
    }

    private static void vertex(BufferBuilder builder, Vector3f point, float u, float v, int color) {
        builder.addVertex(point.x * RADIUS, point.y * RADIUS, point.z * RADIUS)
                .setUv(u, v)
                .setColor(color);
    }
}
