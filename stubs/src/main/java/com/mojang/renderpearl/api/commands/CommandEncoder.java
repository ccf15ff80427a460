// Stand-in for the renderpearl command encoder: opens render passes and takes writes; nothing reaches a GPU.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                                       @Nullable GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {
    }

    public void writeTimestamp(GpuQueryPool pool, int index) {
    }
}
