// Stand-in for the renderpearl RenderPass: takes a pipeline, bindings and draw calls; draws nothing, as no GPU exists.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.util.function.Supplier;

public class RenderPass implements UncheckedAutoCloseable {
    public void setPipeline(CompiledRenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice vertices) {
    }

    public void setIndexBuffer(GpuBuffer indices, IndexType type) {
    }

    public void enableScissor(int x, int y, int width, int height) {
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
