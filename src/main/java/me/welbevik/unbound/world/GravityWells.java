package me.welbevik.unbound.world;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.machine.device.GravityGeneratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The running gravity generators of a level: a set the blocks keep
 * honest, nothing more. The generator stays the whole truth of the field
 * it makes; this is an index for finding it fast.
 */
public final class GravityWells {
    /**
     * Weak keys let an unloaded level's entry be collected. WeakHashMap is not thread-safe, so
     * every access goes through its lock.
     */
    private static final Map<Level, GravityWells> ALL = new WeakHashMap<>();
    /**
     * Counts wells across all levels; volatile so none() can read it without the lock.
     */
    private static volatile int total;

    private final Set<BlockPos> wells = new HashSet<>();

    private GravityWells() {
    }

    public static GravityWells of(Level level) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(level, l -> new GravityWells());
        }
    }

    /** Whether no generator anywhere is registered. */
    public static boolean none() {
        return total == 0;
    }

    public void add(BlockPos pos) {
        synchronized (ALL) {
            // Counted only on a real insertion, so a repeated add does not inflate total. Stored
            // immutable because the caller's position may change later.
            if (wells.add(pos.immutable())) total++;
        }
    }

    public void remove(BlockPos pos) {
        synchronized (ALL) {
            // Decrements only when the position was present, so total stays non-negative.
            if (wells.remove(pos)) total--;
        }
    }

    /**
     * The factor the first well covering pos pulls with, asked of the well
     * itself. NaN where none reaches.
     */
    public float strength(Level level, Vec3 pos) {
        if (wells.isEmpty()) return Float.NaN;
        // Positions whose block entity is no longer a generator are skipped. Where wells overlap,
        // set iteration order decides which one answers.
        for (BlockPos at : wells) {
            if (level.getBlockEntity(at) instanceof GravityGeneratorBlockEntity well
                    && well.covers(pos)) {
                return well.strength();
            }
        }
        return Float.NaN;
    }
}
