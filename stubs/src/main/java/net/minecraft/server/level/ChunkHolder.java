// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: a loaded chunk's holder on the server; nothing to do here.
package net.minecraft.server.level;

public class ChunkHolder {
}
