package me.welbevik.unbound.mc.world;

import net.minecraft.world.level.ChunkPos;

/**
 * Chunk position accessors, so callers read a chunk's coordinates the same way on every host
 * version.
 */
public final class Chunks {
    private Chunks() {}

    /** The chunk's X, in chunk coordinates. */
    public static int x(ChunkPos chunk) {
        return chunk.x();
    }

    /** The chunk's Z, in chunk coordinates. */
    public static int z(ChunkPos chunk) {
        return chunk.z();
    }

    /** The chunk packed into one long, the form structure references use. */
    public static long pack(ChunkPos chunk) {
        return chunk.pack();
    }
}
