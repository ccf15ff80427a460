// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage the caller paints; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

/**
 * Holds a caller-painted NativeImage; close frees it, then the view.
 */
public class DynamicTexture extends AbstractTexture {
    private @Nullable NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.textureView = new GpuTextureView(label.get());
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    /**
     * Does nothing here, unlike Minecraft, which copies the pixels to the GPU texture.
     */
    public void upload() {
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
