// Stand-in for the renderpearl GpuFormat: the texel formats the mod names.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM
}
