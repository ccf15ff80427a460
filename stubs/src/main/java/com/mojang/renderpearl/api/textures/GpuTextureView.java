// Stand-in for the renderpearl GpuTextureView: a labelled view of a texture; no GPU memory exists.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuTextureView implements UncheckedAutoCloseable {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return label;
    }
}
