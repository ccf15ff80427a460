package me.welbevik.unbound.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.CloudBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * A fullscreen pass that draws cloud fog over the finished frame, using the frame's
 * depth and the current fog colour and distances.
 * <p>It runs only while a shader pack is active, no other fog type is in effect and
 * the camera's eye is inside a cloud block. Any failure turns the pass off for the
 * rest of the session.
 */
public final class CloudVeil {

    /** Light term handed to the shader; zero on low quality. */
    private static final float LIGHT = 0.08F;

    private static @Nullable RenderPipeline pipeline;
    /**
     * Three buffers are used in turn, so consecutive frames write to different buffers.
     */
    private static final GpuBuffer[] PARAMS = new GpuBuffer[3];
    private static int paramIndex;
    /**
     * Nothing in this class resets this, so once set it stays set.
     */
    private static boolean broken;

    /** Set from outside to keep the pass from drawing. */
    public static boolean disabled;
    /** Whether the pass drew this frame. */
    public static boolean drawn;
    private static int lastColour;
    private static float lastEnd;

    private CloudVeil() {}

    /** Draws the veil over {@code target} when the camera is in a cloud and there
     *  is a colour and depth texture to work with. */
    public static void draw(RenderTarget target, CameraRenderState state) {
        // Cleared first so that every early return leaves it false.
        drawn = false;
        // Only without other fog, only under a shader pack, only inside a cloud.
        if (broken || disabled || state.fogType != FogType.NONE
                || !RenderCompat.shaderPack() || !inCloud()) return;
        FogData fog = state.fogData;
        // A negative start, such as a spectator's -8, is clamped to 0.
        float start = Math.max(0f, fog.environmentalStart);
        float end = fog.environmentalEnd;
        GpuTextureView color = target.getColorTextureView();
        GpuTextureView depth = target.getDepthTextureView();
        // The pass is skipped unless end exceeds start by more than 0.01.
        if (color == null || depth == null || end <= start + 0.01F) return;

        try {
            // The pipeline is built lazily on the first qualifying frame and then reused.
            if (pipeline == null) {
                BindGroupLayout layout = BindGroupLayout.builder()
                        .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                        .withUniform("VeilParams", UniformType.UNIFORM_BUFFER)
                        .build();
                pipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(ModCommon.id("pipeline/cloud_veil"))
                        .withFragmentShader(ModCommon.id("post/cloud_veil"))
                        .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                        .withBindGroupLayout(layout)
                        // Premultiplied blend over the existing image.
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                        .build();
            }
            // A pipeline that will not compile is caught here rather than inside the pass.
            if (RenderSystem.getCompiledPipelineNullable(pipeline) == null)
                throw new IllegalStateException("cloud veil pipeline did not compile");

            // Inverse projection scale, so the shader can rebuild view-space
            // positions from depth.
            float invX = 1f / state.projectionMatrix.m00();
            // For a perspective projection with a 90° vertical field of view, m11 is 1, so invY is
            // 1.
            float invY = 1f / state.projectionMatrix.m11();
            // World up in view space.
            Vector3f up = state.viewRotationMatrix.transformDirection(0f, 1f, 0f, new Vector3f());
            // LIGHT is 0.08, and 0 on low quality.
            float light = Quality.low() ? 0f : LIGHT;
            // Written before the render pass is opened.
            GpuBuffer params = upload(fog.color.x(), fog.color.y(), fog.color.z(),
                    start, end, invX, invY, up, light);

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Cloud veil", color, Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                RenderSystem.bindDefaultUniforms(pass);
                // Nearest, clamp: depth sampled exactly.
                pass.setUniform("DepthSampler", depth,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.setUniform("VeilParams", params);
                // Three vertices, one instance, no offsets.
                pass.draw(3, 1, 0, 0);   // one fullscreen triangle
            }
            drawn = true;
            // Stored for describe() as opaque ARGB. Each channel is clamped to 0..1 and scaled, so
            // 0.5 becomes 128.
            lastColour = 0xFF000000
                    | channel(fog.color.x()) << 16
                    | channel(fog.color.y()) << 8
                    | channel(fog.color.z());
            lastEnd = end;
        } catch (RuntimeException e) {
            // Disabled, not retried: a failure would repeat every frame.
            broken = true;
            // Any RuntimeException from building, uploading or drawing sets broken, and the pass
            // stays off for the session.
            ModCommon.LOGGER.warn(
                    "Cloud veil under shader packs is off: its pass could not be drawn", e);
        }
    }

    /** Whether the camera entity's eye is inside a cloud block. */
    private static boolean inCloud() {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        return mc.level != null && camera != null
                && camera.level().getBlockState(BlockPos.containing(camera.getEyePosition()))
                .getBlock() instanceof CloudBlock;
    }

    private static GpuBuffer upload(float fr, float fg, float fb, float start, float end,
                                    float invX, float invY, Vector3f up, float light) {
        // Rotates through three parameter buffers.
        paramIndex = (paramIndex + 1) % PARAMS.length;
        // Each slot is created on first use. 48 bytes holds three std140 vec4s (3 × 16).
        if (PARAMS[paramIndex] == null)
            PARAMS[paramIndex] = RenderSystem.getDevice().createBuffer(
                    () -> "Cloud veil params", 136, 48);
        GpuBuffer buffer = PARAMS[paramIndex];
        try (MemoryStack mem = MemoryStack.stackPush()) {
            // This order must match VeilParams in the shader: colour with alpha 1, then
            // start/end/invX/invY, then up with light.
            ByteBuffer data = Std140Builder.onStack(mem, 48)
                    .putVec4(fr, fg, fb, 1f)
                    .putVec4(start, end, invX, invY)
                    .putVec4(up.x(), up.y(), up.z(), light)
                    .get();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(0, data.remaining()), data);
        }
        return buffer;
    }

    private static int channel(float v) {
        return Math.round(Math.clamp(v, 0f, 1f) * 255f);
    }

    /** A debug summary of the last draw. */
    public static String describe() {
        // Masked to the low 24 bits so the alpha byte is not printed.
        return String.format(Locale.ROOT, "drawn=%s colour=%06X end=%.1f pack=%s broken=%s",
                drawn, lastColour & 0xFFFFFF, lastEnd,
                RenderCompat.shaderPack(), broken);
    }
}
