// Stand-in for the host type net.minecraft.world.level.ChunkPos (skeleton; members come from the callers).
package net.minecraft.world.level;

public class ChunkPos {
}
