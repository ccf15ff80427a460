/*
 * Finds which kind of puzzle a sealed group belongs to by scanning loaded chunks near a position
 * for puzzle entities of that group. The first match whose block is a ringing anvil, casting spout
 * or quench trough decides the hint. If none is found, the well group still gets its own hint, and
 * any other group gets null.
 */
package me.welbevik.unbound.block.crucible;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** Hints for sealed groups, based on the kind of puzzle block found nearby. */
public final class CruciblePuzzles {

    /**
     * Horizontal search distance in blocks each way; there is no vertical limit.
     */
    private static final int REACH = 48;

    private CruciblePuzzles() {
    }

    /** A hint naming the kind of puzzle the group belongs to, or null if none is found nearby. */
    public static @Nullable Component hint(ServerLevel level, BlockPos near, String group) {
        // A group with no name returns null before any chunk is scanned.
        if (group.isEmpty()) return null;
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives as well: near x 100 covers chunks 3 to 9, near x -10 covers chunks -4 to 2.
        for (int cx = (near.getX() - REACH) >> 4; cx <= (near.getX() + REACH) >> 4; cx++) {
            for (int cz = (near.getZ() - REACH) >> 4; cz <= (near.getZ() + REACH) >> 4; cz++) {
                // getChunkNow returns only chunks already loaded, so the scan never loads any;
                // unloaded chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // The scan covers whole chunks, so a matching entity up to 15 blocks beyond
                    // REACH can still be found.
                    if (!(be instanceof CruciblePuzzleBlockEntity pattern) || !group.equals(pattern.group())) continue;
                    Block block = pattern.getBlockState().getBlock();
                    // A match on any other block kind keeps the search going.
                    if (block instanceof RingingAnvilBlock) return Crucible.text("sealed.anvils");
                    if (block instanceof Casting.Spout) return Crucible.text("sealed.cast");
                    if (block instanceof Quench.Trough) return Crucible.text("sealed.quench");
                }
            }
        }
        // Used only when no matching puzzle block was found nearby.
        if ("crucible_well".equals(group)) return Crucible.text("sealed.well");
        return null;
    }

}
