// Stand-in for the host type net.minecraft.world.level.chunk.ProtoChunk (skeleton; members come from the callers).
package net.minecraft.world.level.chunk;

public class ProtoChunk {
}
