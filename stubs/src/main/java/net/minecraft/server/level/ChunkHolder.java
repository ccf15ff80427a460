// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: holds one chunk the server has in memory.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import org.jspecify.annotations.Nullable;

public class ChunkHolder {
    private final @Nullable ChunkAccess chunk;

    public ChunkHolder(@Nullable ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public @Nullable ChunkAccess getLatestChunk() {
        return chunk;
    }
}
