// Stand-in for Minecraft's RenderTarget: a colour (and optional depth) target of a size; no GPU memory exists.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.jspecify.annotations.Nullable;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected final String label;
    protected @Nullable GpuTextureView colorTextureView;
    protected @Nullable GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /**
     * Any size is taken here, zero too; Minecraft's RenderTarget throws when a size is zero or
     * above the largest texture.
     */
    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        this.colorTextureView = new GpuTextureView(label + " / Color");
        this.depthTextureView = useDepth ? new GpuTextureView(label + " / Depth") : null;
    }

    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (depthTextureView != null) depthTextureView.close();
        colorTextureView = null;
        depthTextureView = null;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
