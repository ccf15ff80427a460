// Stand-in for the renderpearl GpuTextureView: a labelled view of a texture of a size; no GPU memory exists.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuTextureView implements UncheckedAutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTextureView(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String label() {
        return label;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
