// Stand-in for Minecraft's AbstractTexture: a texture's view and sampler; no GPU memory exists.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.jspecify.annotations.Nullable;

/**
 * Creates its texture view on first request, named after the class; close drops it.
 */
public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);

    public GpuTextureView getTextureView() {
        if (textureView == null) {
            textureView = new GpuTextureView(getClass().getSimpleName());
        }
        return textureView;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    @Override
    public void close() {
        if (textureView != null) {
            textureView.close();
            textureView = null;
        }
    }
}
