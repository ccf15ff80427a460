// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: the x/z of a 16x16 column of blocks.
package net.minecraft.world.level;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

/**
 * Chunk column coordinates, with packing into one long and block bounds.
 */
public record ChunkPos(int x, int z) {
    private static final int COORD_LIMIT = 1875066;

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long pack() {
        return pack(x, z);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos(getX(packed), getZ(packed));
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public static boolean isValid(int x, int z) {
        return Math.abs(x) <= COORD_LIMIT && Math.abs(z) <= COORD_LIMIT;
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public int getMiddleBlockX() {
        return (x << 4) + 7;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 7;
    }

    public BlockPos getWorldPosition() {
        return new BlockPos(getMinBlockX(), 0, getMinBlockZ());
    }

    /**
     * Always runs from the smaller to the larger coordinates, z outer and x inner, unlike
     * Minecraft's, which steps from from toward to, so swapped bounds give the reverse order
     * there.
     */
    public static Stream<ChunkPos> rangeClosed(ChunkPos from, ChunkPos to) {
        int minX = Math.min(from.x, to.x), maxX = Math.max(from.x, to.x);
        int minZ = Math.min(from.z, to.z), maxZ = Math.max(from.z, to.z);
        return Stream.iterate(minZ, z -> z <= maxZ, z -> z + 1)
                .flatMap(z -> Stream.iterate(minX, x -> x <= maxX, x -> x + 1).map(x -> new ChunkPos(x, z)));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
