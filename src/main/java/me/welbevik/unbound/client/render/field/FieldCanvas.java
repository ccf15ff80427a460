/*
 * Each frame add queues a field, copies the camera rotation and rebuilds the field's meshes only
 * when needed. Then drawInWorld or drawOverOit draws the whole queue and clears it. The two draw
 * methods stamp hookedAt, and usable reports whether one of them ran recently, so callers can tell
 * whether a draw hook is live. All state is static and shared: the queue, the rotation, the atlas
 * and one staging allocation reused by every mesh build.
 */
package me.welbevik.unbound.client.render.field;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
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
import me.welbevik.unbound.client.RenderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Collects the fields queued in a frame, keeps their meshes in GPU buffers and draws them
 * in one pass, either inside the world pass or over the finished frame.
 */
public final class FieldCanvas {
    /**
     * Looked up again on every add and kept in atlas for the draw.
     */
    private static final Identifier ATLAS = ModCommon.id("textures/machine/fields.png");

    /** Lightning blending for the glowing shell, lines and particles. */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/field_glow_stored"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Translucent blending for the daylight haze. */
    private static final RenderPipeline TINT = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/field_tint_stored"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /** Milliseconds between rebuilds of the lines and particles. */
    private static final long EXTRAS_EVERY = 16;

    /**
     * usable turns false once this many milliseconds pass without a draw call.
     */
    private static final long ALIVE = 500L;
    /**
     * Half of Long.MIN_VALUE, so that now minus hookedAt cannot overflow. It stays a large
     * positive number, and usable is false until the first draw.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;


    /**
     * Fields queued since the last draw; draw reads the GPU buffers each one holds.
     */
    private static final List<FieldState> FRAME = new ArrayList<>();

    /** The camera's view rotation, applied at draw time. */
    private static final Matrix4f ROTATION = new Matrix4f();

    /**
     * While null, draw returns without drawing anything.
     */
    private static @Nullable AbstractTexture atlas;

    /** Neutral color passed with every transform. */
    private static final Vector4f WHITE = new Vector4f(1f, 1f, 1f, 1f);
    /** The meshes are built untransformed; the draw applies the view rotation and eye offset. */
    private static final PoseStack.Pose IDENTITY = new PoseStack().last();

    /**
     * One 256 KiB staging allocation, made on first need and shared by every BufferBuilder here.
     * Each mesh is uploaded and its MeshData closed before the next builder is made on it.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * Set at the start of each draw method, even when the queue is empty.
     */
    private static long hookedAt = NEVER;

    public static boolean enabled = true;

    /** Counts of shell rebuilds and of draws. */
    public static long rebuilt;
    /**
     * drawn goes up once for each draw call that had an atlas, not once for each field.
     */
    public static long drawn;

    private FieldCanvas() {
    }

    /**
     * True only when enabled, a draw ran less than 500 ms ago and no shader pack is active. A draw
     * at 1000 ms gives true at 1499 and false at 1500.
     */
    public static boolean usable() {
        if (!enabled || Util.getMillis() - hookedAt >= ALIVE) return false;
        // Not used while a shader pack is active.
        return !RenderCompat.shaderPack();
    }

    /**
     * ROTATION is shared, so every queued field is drawn with the rotation from the most recent
     * add.
     */
    public static void add(FieldState field, CameraRenderState camera) {
        // Keeps the queue from growing when no draw pass drains it.
        if (FRAME.size() > 512) FRAME.clear();
        FRAME.add(field);
        ROTATION.set(camera.viewRotationMatrix);
        long started = FieldArt.profile ? System.nanoTime() : 0L;
        // The total is set from the value read before the build, so any time the build itself adds
        // to profileNanos is replaced by this outer measurement.
        long before = FieldArt.profileNanos;
        try {
            atlas = Minecraft.getInstance().getTextureManager().getTexture(ATLAS);
            refresh(field);
            extras(field);
        } catch (RuntimeException exception) {
            ModCommon.LOGGER.warn("Stored field geometry could not be built", exception);
            // After a failure the field's meshes are closed, but the field stays queued.
            field.closeMeshes();
        }
        if (FieldArt.profile) FieldArt.profileNanos = before + System.nanoTime() - started;
    }

    /** Draws the queued fields inside the world pass. */
    public static void drawInWorld(RenderPass pass) {
        // Stamped before the empty check, so usable stays true on frames that queue nothing.
        hookedAt = Util.getMillis();
        if (FRAME.isEmpty()) return;
        long started = FieldArt.profile ? System.nanoTime() : 0L;
        long before = FieldArt.profileNanos;
        try {
            draw(pass);
        } catch (RuntimeException exception) {
            ModCommon.LOGGER.warn("Stored field geometry could not be drawn", exception);
        } finally {
            // Cleared even when drawing throws.
            FRAME.clear();
        }
        if (FieldArt.profile) FieldArt.profileNanos = before + System.nanoTime() - started;
    }

    /**
     * Draws the queued fields in a pass of their own over the given color and depth targets.
     * Without both targets the queue is dropped.
     */
    public static void drawOverOit(@Nullable GpuTextureView color, @Nullable GpuTextureView depth) {
        hookedAt = Util.getMillis();
        if (FRAME.isEmpty()) return;
        // Missing targets discard the queue rather than keep it for the next frame.
        if (color == null || depth == null) {
            FRAME.clear();
            return;
        }
        long started = FieldArt.profile ? System.nanoTime() : 0L;
        long before = FieldArt.profileNanos;
        // No clear values are given, so the pass draws over the existing color and depth. It is
        // closed before the queue is cleared.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Stored field geometry",
                color, Optional.empty(),
                depth, OptionalDouble.empty())) {
            draw(pass);
        } catch (RuntimeException exception) {
            ModCommon.LOGGER.warn("Stored field geometry could not be drawn over the frame", exception);
        } finally {
            FRAME.clear();
        }
        if (FieldArt.profile) FieldArt.profileNanos = before + System.nanoTime() - started;
    }

    /**
     * Two rounds: round 0 uses GLOW for the shell and extras meshes, and round 1 uses TINT for the
     * haze. Pipeline, uniforms and atlas are bound once per round, at the first field with
     * something to draw. Each field then gets its own transform: the view rotation followed by a
     * shift by its negated eye position. Each quad takes six indices from the shared sequential
     * buffer, so 10 quads draw 60 indices.
     */
    private static void draw(RenderPass pass) {
        AbstractTexture tex = atlas;
        if (tex == null) return;
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.pushDebugGroup(() -> "Stored field geometry");
        for (int pipe = 0; pipe < 2; pipe++) {
            boolean boundOnce = false;
            for (FieldState field : FRAME) {
                GpuBuffer buffer = pipe == 0 ? field.glowMesh : field.tintMesh;
                int count = pipe == 0 ? field.glowQuads : field.tintQuads;
                // The lines and particles ride the glow pipeline and wait their turn at pipeline 0.
                boolean extras = pipe == 0 && field.extrasMesh != null && field.extrasQuads > 0;
                // Fields with nothing for this round are skipped and cause no binding.
                if ((buffer == null || count <= 0) && !extras) continue;
                if (!boundOnce) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(pipe == 0 ? GLOW : TINT));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("Sampler0", tex.getTextureView(), tex.getSampler());
                    boundOnce = true;
                }
                var writer = RenderSystem.getDynamicUniforms();
                pass.setUniform("DynamicTransforms", writer.writeTransform(
                        new Matrix4f(ROTATION).translate(
                                -field.eyeX, -field.eyeY, -field.eyeZ),
                        WHITE));
                if (buffer != null && count > 0) {
                    pass.setVertexBuffer(0, buffer.slice());
                    pass.setIndexBuffer(sequential.getBuffer(count * 6), sequential.type());
                    pass.drawIndexed(count * 6, 1, 0, 0, 0);
                }
                if (extras) {
                    pass.setVertexBuffer(0, field.extrasMesh.slice());
                    pass.setIndexBuffer(sequential.getBuffer(field.extrasQuads * 6), sequential.type());
                    pass.drawIndexed(field.extrasQuads * 6, 1, 0, 0, 0);
                }
            }
        }
        pass.popDebugGroup();
        drawn++;
    }

    /**
     * Rebuilds the lines and particles mesh at most every {@link #EXTRAS_EVERY} milliseconds.
     */
    private static void extras(FieldState field) {
        long now = Util.getMillis();
        // The rebuild is skipped only if the mesh was built, less than 16 ms have passed and the
        // clock has not gone back. Built at 1000, it skips at 1010 and rebuilds at 1016, or at
        // 990.
        if (field.extrasBuilt && now - field.extrasAt < EXTRAS_EVERY && now >= field.extrasAt) return;
        // Stamped before the level check, so a field without a level also waits out the interval.
        field.extrasBuilt = true;
        field.extrasAt = now;

        // The old mesh is closed first, so a build with fewer than four vertices leaves no new
        // extras mesh.
        field.closeExtras();
        if (field.level == null) return;
        if (bytes == null) bytes = new ByteBufferBuilder(256 * 1024);

        FieldArt.Detail detail = field.detail;
        // detail belongs to the field and refresh uses it too, so parts is restored in the finally
        // even when painting throws.
        int saved = detail.parts;
        // Only the lines and particles.
        detail.parts = 2;
        try {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            FieldArt.paint(IDENTITY, builder, field, field.level,
                    field.eyeX, field.eyeY, field.eyeZ, field.facing, field.frame, detail);
            try (MeshData mesh = builder.build()) {
                if (mesh == null || mesh.drawState().vertexCount() < 4) return;
                field.extrasMesh = RenderSystem.getDevice().createBuffer(
                        () -> "Field particles and lines", 32, mesh.vertexBuffer());
                // Four vertices per quad: 40 vertices give 10 quads.
                field.extrasQuads = mesh.drawState().vertexCount() / 4;
            }
        } finally {
            detail.parts = saved;
        }
    }

    /**
     * Compares the current animated values with the snapshot from the last build and repaints the
     * shell and haze only when something moved. Whole-number ticks come from the floor of the
     * frame, so 41.7 gives 41; crossing to 42.0 forces a restyle, which means at least one rebuild
     * per whole tick.
     */
    private static void refresh(FieldState field) {
        if (field.level == null) return;
        double now = field.frame;
        long tick = (long) Math.floor(now);

        FieldArt.Detail detail = field.detail;
        float visible = field.visible(now), span = field.span(now), radius = field.radius(now);
        float power = field.power(now);
        float idle = field.sinceIdle(now);
        // True while nothing animated has changed since the last build.
        boolean still = !field.rippling(now) && !(field.flash(now) > 0) && visible == field.builtVisible
                && span == field.builtSpan && radius == field.builtRadius
                && !(Math.abs(power - field.builtPower) > 0.002f)
                && !(idle >= 0 && idle < 18);
        // False for a while after the field was shown or hidden.
        boolean settled = (field.shown || !(now - field.hiddenAt() < 12))
                && (!field.shown || !(now - field.shownAt() < 26));
        boolean restyle = tick != field.builtTick || detail.frequency != field.builtFrequency
                || detail.glow != field.builtGlow || Math.abs(detail.fade - field.builtFade) > 0.01f
                || field.shown != field.builtShown;
        if (still && settled && !restyle) return;
        // The snapshot is written before building, so a build that throws still counts as done for
        // these values.
        field.builtTick = tick;
        field.builtVisible = visible;
        field.builtSpan = span;
        field.builtRadius = radius;
        field.builtPower = power;
        field.builtFrequency = detail.frequency;
        field.builtGlow = detail.glow;
        field.builtFade = detail.fade;
        field.builtShown = field.shown;

        // rebuilt counts every pass that gets this far, including ones that produce no mesh.
        rebuilt++;
        if (bytes == null) bytes = new ByteBufferBuilder(256 * 1024);
        // Closed before painting, so a shell under four vertices leaves no new glow mesh.
        field.closeShell();
        // Only the shell here; the lines and particles are built by extras.
        int saved = detail.parts;
        detail.parts = 1;
        try {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            FieldArt.paint(IDENTITY, builder, field, field.level,
                    field.eyeX, field.eyeY, field.eyeZ, field.facing, now, detail);
            try (MeshData mesh = builder.build()) {
                if (mesh != null && mesh.drawState().vertexCount() >= 4) {
                    field.glowMesh = RenderSystem.getDevice().createBuffer(
                            () -> "Field shell", 32, mesh.vertexBuffer());
                    field.glowQuads = mesh.drawState().vertexCount() / 4;
                }
            }
            // The haze is built only when daylight exceeds 0.05 and the field is visible or
            // rippling; otherwise no new tint mesh is made on this rebuild.
            if (field.daylight > 0.05f && (visible > 0 || field.rippling(now))) {
                // A fresh builder on the same staging bytes, made after the shell's MeshData was
                // closed.
                builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                FieldArt.tint(IDENTITY, builder, field, field.level,
                        field.eyeX, field.eyeY, field.eyeZ, now, detail);
                try (MeshData mesh = builder.build()) {
                    if (mesh != null && mesh.drawState().vertexCount() >= 4) {
                        field.tintMesh = RenderSystem.getDevice().createBuffer(
                                () -> "Field day haze", 32, mesh.vertexBuffer());
                        field.tintQuads = mesh.drawState().vertexCount() / 4;
                    }
                }
            }
        } finally {
            detail.parts = saved;
        }
    }
}
