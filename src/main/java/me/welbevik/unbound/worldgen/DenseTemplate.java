package me.welbevik.unbound.worldgen;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Expands structure templates authored as dense voxel grids into the sparse block list
 * Minecraft loads. Templates without the grid key are left untouched.
 */
public final class DenseTemplate {
    /**
     * Key of the dense grid, a {@code byte[]} or {@code int[]}: each voxel holds its palette
     * index + 1, so {@code 0} stays empty.
     */
    public static final String GRID = "grid";

    private DenseTemplate() {}

    /**
     * Rewrites the template in place. Without a byte or int grid, the template is left unchanged.
     */
    public static void expand(CompoundTag template) {
        Tag grid = template.get(GRID);
        byte[] bytes = grid instanceof ByteArrayTag array ? array.getAsByteArray() : null;
        int[] ints = grid instanceof IntArrayTag array ? array.getAsIntArray() : null;
        if (bytes == null && ints == null) {
            return;
        }
        ListTag size = template.getListOrEmpty("size");
        // size is [x, y, z]. Height is not needed, since positions come from width and depth
        // alone.
        int width = size.getIntOr(0, 0);
        int depth = size.getIntOr(2, 0);
        int volume = bytes != null ? bytes.length : ints.length;

        // Listed blocks are appended after the ones expanded from the grid.
        ListTag expanded = new ListTag();
        // With a missing or zero width or depth, no grid blocks are produced, but the grid is
        // still removed.
        if (width > 0 && depth > 0) {
            for (int i = 0; i < volume; i++) {
                // The mask reads bytes as 0..255, so a byte of -1 means index 255, not a negative
                // one.
                int paletteIndex = bytes != null ? bytes[i] & 0xFF : ints[i];
                if (paletteIndex == 0) {
                    continue;
                }
                ListTag position = new ListTag();
                // x varies fastest, then z, then y. Example: width 4 and depth 3 put i 17 at x 1,
                // y 1, z 1.
                position.add(IntTag.valueOf(i % width));
                position.add(IntTag.valueOf(i / (width * depth)));
                position.add(IntTag.valueOf(i / width % depth));

                CompoundTag block = new CompoundTag();
                block.put("pos", position);
                block.putInt("state", paletteIndex - 1);
                expanded.add(block);
            }
        }
        expanded.addAll(template.getListOrEmpty("blocks"));

        template.put("blocks", expanded);
        // Once the grid is removed, a second expand returns early and leaves the blocks unchanged.
        template.remove(GRID);
    }
}
