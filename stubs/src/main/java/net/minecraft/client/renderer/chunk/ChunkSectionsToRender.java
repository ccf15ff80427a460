// Stand-in for Minecraft's ChunkSectionsToRender: the chunk sections prepared for one frame.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
