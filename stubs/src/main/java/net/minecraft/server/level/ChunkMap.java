// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the server's map of chunk holders; nothing to do here.
package net.minecraft.server.level;

public class ChunkMap {
}
