package me.welbevik.unbound.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;

/** Chunk residency checks. */
public final class Loaded {
    private Loaded() {}

    /** Is the column holding the block at {@code (x, z)} currently loaded? */
    public static boolean chunkAt(LevelAccessor level, int x, int z) {
        // Only x and z are checked, and y is ignored. The shift floors negative coordinates, so
        // block -1 falls in chunk -1, not chunk 0.
        return level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
    }

    public static boolean chunkAt(LevelAccessor level, BlockPos pos) {
        return chunkAt(level, pos.getX(), pos.getZ());
    }
}
