// Stand-in for Minecraft's TextureTarget: an off-screen render target of a given size and format.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import org.jspecify.annotations.Nullable;

public class TextureTarget extends RenderTarget {
    private final GpuFormat colorFormat;
    private final @Nullable GpuFormat depthFormat;

    public TextureTarget(@Nullable String label, int width, int height, GpuFormat colorFormat,
                         @Nullable GpuFormat depthFormat) {
        super(label == null ? "Texture target" : label, depthFormat != null);
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
        resize(width, height);
    }

    public GpuFormat colorFormat() {
        return colorFormat;
    }

    public @Nullable GpuFormat depthFormat() {
        return depthFormat;
    }
}
