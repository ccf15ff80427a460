// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of a chunk's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int originX;
    private final int originY;
    private final int originZ;

    LevelChunkSection(ChunkAccess chunk, int originX, int originY, int originZ) {
        this.chunk = chunk;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    /** The state at section-local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(originX + x, originY + y, originZ + z));
    }

    public PalettedContainer<BlockState> getStates() {
        // Makes a new container on each call that reads blocks through the chunk, whereas
        // Minecraft returns the section's own stored container.
        return new PalettedContainer<>(this::getBlockState);
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        java.util.List<BlockState> stored = chunk.nonAirStatesInSection(originY >> 4);
        if (stored != null) {
            if (stored.size() < 4096 && predicate.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())) {
                return true;
            }
            for (BlockState state : stored) {
                if (predicate.test(state)) {
                    return true;
                }
            }
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (predicate.test(chunk.getBlockState(cursor.set(originX + x, originY + y, originZ + z)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasOnlyAir() {
        java.util.List<BlockState> stored = chunk.nonAirStatesInSection(originY >> 4);
        return stored != null ? stored.isEmpty() : !maybeHas(state -> !state.isAir());
    }

    public boolean isRandomlyTicking() {
        return maybeHas(BlockState::isRandomlyTicking);
    }
}
