// Stand-in for the host type com.mojang.renderpearl.api.textures.GpuTextureView (skeleton; members come from the callers).
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
