// Stand-in for the host type net.minecraft.world.level.chunk.ChunkGenerator (skeleton; members come from the callers).
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
