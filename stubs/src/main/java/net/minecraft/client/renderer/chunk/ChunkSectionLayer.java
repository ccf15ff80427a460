// Stand-in for Minecraft's ChunkSectionLayer: the layers chunk geometry is sorted into.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
