// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: the distinct values of a section, and the value at each cell.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

public class PalettedContainer<T> {
    /** Answers the value at section-local coordinates 0..15. */
    @FunctionalInterface
    public interface Cells<T> {
        T get(int x, int y, int z);
    }

    private final Cells<T> cells;

    public PalettedContainer(Cells<T> cells) {
        this.cells = cells;
    }

    /** Hands each distinct value present to the consumer once. */
    public void getAll(Consumer<T> consumer) {
        Set<T> seen = new LinkedHashSet<>();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    seen.add(cells.get(x, y, z));
                }
            }
        }
        seen.forEach(consumer);
    }
}
