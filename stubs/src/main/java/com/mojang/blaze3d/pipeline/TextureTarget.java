// Stand-in for Minecraft's TextureTarget: an off-screen render target of a given size and format.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import org.jspecify.annotations.Nullable;

public class TextureTarget extends RenderTarget {
    public TextureTarget(@Nullable String label, int width, int height, GpuFormat colorFormat,
                         @Nullable GpuFormat depthFormat) {
        super(label == null ? "Texture target" : label, depthFormat != null);
        resize(width, height);
    }
}
