// Stand-in for the renderpearl GpuSampler: how a texture is sampled.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
