package me.welbevik.unbound.mc.worldgen;

import java.util.Arrays;

/**
 * A per-thread memo for a density that does not vary along Y: it caches {@code f(x, z)} in a
 * small direct-mapped table keyed by the exact coordinates, so a hit is always the value for those
 * coordinates and a miss is computed exactly.
 */
public final class ColumnMemo {
    /** The column function being memoised: the density at {@code (x, z)}. */
    public interface Column {
        double at(int blockX, int blockZ);
    }

    /**
     * 256 slots make a 16 by 16 grid, with one slot per low-four-bit (x, z) pair.
     */
    private static final int SIZE = 256;

    /** One thread's table; {@link Long#MIN_VALUE} marks an empty slot. */
    private static final class Table {
        final long[] keys = new long[SIZE];
        final double[] values = new double[SIZE];

        Table() {
            Arrays.fill(keys, Long.MIN_VALUE);
        }
    }

    // One table per thread, so lookups need no locking.
    private final PerThread<Table> tables = new PerThread<>(Table::new);

    /** The column value at {@code (x, z)}, evaluated by {@code column} on a miss and answered
     *  from this thread's memo otherwise. */
    public double get(int x, int z, Column column) {
        // Slot from the low four bits of x and z; the tag is the full packed coordinate pair.
        Table table = tables.get();
        // z is masked to its unsigned low 32 bits so a negative z cannot spill into x's half. For
        // example, x=1 and z=-1 pack to 0x00000001_FFFFFFFF.
        long key = (long) x << 32 | z & 0xffffffffL;
        // Columns 16 apart share a slot and evict each other. The full-key check above keeps every
        // hit exact.
        int index = x & 15 | (z & 15) << 4;
        if (table.keys[index] != key) {
            table.values[index] = column.at(x, z);
            table.keys[index] = key;
        }
        return table.values[index];
    }
}
