// Stand-in for the host type net.minecraft.client.renderer.chunk.ChunkSectionsToRender (skeleton; members come from the callers).
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
