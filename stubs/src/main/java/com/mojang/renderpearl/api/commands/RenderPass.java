// Stand-in for the renderpearl RenderPass: keeps its pipeline and bindings; draws nothing, as no GPU exists.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class RenderPass implements UncheckedAutoCloseable {
    private final String label;
    private final Map<String, Object> uniforms = new HashMap<>();
    private @Nullable CompiledRenderPipeline pipeline;

    public RenderPass(Supplier<String> label) {
        this.label = label.get();
    }

    public String label() {
        return label;
    }

    public @Nullable CompiledRenderPipeline pipeline() {
        return pipeline;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        uniforms.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice vertices) {
    }

    public void setIndexBuffer(GpuBuffer indices, IndexType type) {
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void disableScissor() {
    }

    public void pushDebugGroup(Supplier<String> label) {
    }

    public void popDebugGroup() {
    }

    public void draw(int firstVertex, int vertexCount, int firstInstance, int instanceCount) {
    }

    public void drawIndexed(int firstIndex, int indexCount, int baseVertex, int firstInstance, int instanceCount) {
    }

    @Override
    public void close() {
    }
}
