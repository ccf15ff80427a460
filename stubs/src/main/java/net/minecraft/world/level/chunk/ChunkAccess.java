// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: one 16-wide column of a level, by sections.
package net.minecraft.world.level.chunk;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            int sectionY = levelHeightAccessor.getSectionYFromSectionIndex(i);
            sections[i] = new LevelChunkSection(this, chunkPos.getMinBlockX(), sectionY << 4, chunkPos.getMinBlockZ());
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    public abstract Set<BlockPos> getBlockEntitiesPos();

    /** The non-air states held in one section, or null when the chunk can only answer block by block. */
    java.util.List<BlockState> nonAirStatesInSection(int sectionY) {
        return null;
    }

    /** The first y above the highest block in the column that the heightmap counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) {
                return y;
            }
        }
        return getMinY() - 1;
    }

    public void markUnsaved() {
        this.unsaved = true;
    }

    /** Clears the unsaved mark; true when there was something to save. */
    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }
}
