// Stand-in for Minecraft's RenderSystem: the shared render state (model-view stack, fog slice) and a device that draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new HashMap<>();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static @Nullable GpuBufferSlice shaderFog;

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    public static @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        // Never null here; Minecraft returns null when the pipeline failed to compile.
        return getCompiledPipeline(pipeline);
    }

    /**
     * Binds nothing; Minecraft binds its shared uniform buffers, such as projection and fog, to
     * the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static @Nullable GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static ProjectionType getProjectionType() {
        // Always perspective; Minecraft reports the projection currently set.
        return ProjectionType.PERSPECTIVE;
    }

    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
            // Both arguments are ignored, and each call gives a new empty buffer.
            return new GpuBuffer(() -> "Dynamic transform", 0, 96L).slice();
        }
    }

    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter, false);
        }

        public GpuSampler getRepeat(FilterMode filter) {
            return new GpuSampler(filter, true);
        }
    }

    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private @Nullable GpuBuffer buffer;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < (long) indexCount * type().bytes) {
                buffer = new GpuBuffer(() -> "Sequential " + topology + " indices", 0, (long) indexCount * type().bytes);
            }
            return buffer;
        }

        public IndexType type() {
            // Always INT; Minecraft picks SHORT while the indices fit.
            return IndexType.INT;
        }
    }

    public enum ProjectionType {
        PERSPECTIVE,
        ORTHOGRAPHIC;

        public void applyLayeringTransform(Matrix4f matrix, float distance) {
        }
    }
}
