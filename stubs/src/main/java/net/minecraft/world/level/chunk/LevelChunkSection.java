// Stand-in for the host type net.minecraft.world.level.chunk.LevelChunkSection (skeleton; members come from the callers).
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
