/*
 * Decides on the server whether a player is warded by scanning loaded chunks around the player for
 * a boss altar whose offering matches the main-hand item. warded is the entry point: it keeps one
 * Checked per player and reuses it for the rest of the game tick, so several queries in one tick
 * cost a single scan. check does the scan, walking every chunk column that the horizontal box
 * touches and filtering each block entity against the box, the altar block type, a set boss and
 * the offering.
 */
package me.welbevik.unbound.block.dungeon;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A player is warded while holding, in the main hand, the offering of a boss altar that has a boss set
 * and lies within {@link #REACH} blocks horizontally and {@link #RISE} blocks vertically.
 */
public final class AltarWard {
    private static final int REACH = 4;
    private static final int RISE = 2;
    private AltarWard() {}

    /**
     * A result plus the game tick it was computed on; it counts only while that tick equals the
     * level's current game time.
     */
    private record Checked(long tick, boolean warded) {}

    // Server side only; the result is cached for one game tick.
    private static final Map<Player, Checked> CHECKED = new WeakHashMap<>();

    public static boolean warded(Player player) {
        Level level = player.level();
        // The client always gets false, so the cache only ever holds server results.
        if (level.isClientSide()) return false;
        long now = level.getGameTime();
        Checked memo = CHECKED.get(player);
        // A memo from an earlier tick is ignored and overwritten below, so each player has at most
        // one entry.
        if (memo != null && memo.tick() == now) return memo.warded();
        boolean warded = check(level, player);
        CHECKED.put(player, new Checked(now, warded));
        return warded;
    }

    private static boolean check(Level level, Player player) {
        ItemStack handled = player.getMainHandItem();
        if (handled.isEmpty()) return false;
        BlockPos at = player.blockPosition();
        int minX = at.getX() - REACH, maxX = at.getX() + REACH;
        int minZ = at.getZ() - REACH, maxZ = at.getZ() + REACH;
        // Shifting right by 4 gives the chunk index and floors for negatives as well. For example,
        // a player at x = -3 spans -7..1, which covers chunk columns -1 and 0.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Only chunks the chunk source already holds are scanned, so an unloaded altar
                // never wards.
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                for (BlockEntity entity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos pos = entity.getBlockPos();
                    // Each chunk yields all of its block entities, so the box is tested again
                    // here. Height counts from the player's block y, so an altar 2 below passes
                    // and one 3 below fails.
                    if (entity instanceof PuzzleBlockEntity puzzle
                            && pos.getX() >= minX && pos.getX() <= maxX
                            && pos.getZ() >= minZ && pos.getZ() <= maxZ
                            && Math.abs(pos.getY() - at.getY()) <= RISE
                            && entity.getBlockState().getBlock() instanceof BossAltarBlock
                            && !puzzle.boss().isEmpty()
                            && Puzzles.matches(handled, puzzle.offering())) return true;
                }
            }
        }
        // An empty hand returns false earlier, so only a non-empty stack reaches this scan.
        return false;
    }
}
