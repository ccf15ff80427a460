// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a chunk of a live level, read through the level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    /** The block entities the level holds inside this chunk's columns. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Builds a fresh map from the level on each call, whereas Minecraft's LevelChunk hands
        // back the chunk's own live map, so puts or removes on this result change nothing.
        Map<BlockPos, BlockEntity> inside = new LinkedHashMap<>();
        for (BlockEntity blockEntity : level.blockEntitiesIn(chunkPos)) {
            inside.put(blockEntity.getBlockPos(), blockEntity);
        }
        return inside;
    }

    @Override
    java.util.List<BlockState> nonAirStatesInSection(int sectionY) {
        return level.statesInSection(chunkPos.x(), sectionY, chunkPos.z());
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return getBlockEntities().keySet();
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        markUnsaved();
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, key -> new LongOpenHashSet()).add(reference);
        markUnsaved();
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structureReferences.getOrDefault(structure, new LongOpenHashSet());
    }
}
