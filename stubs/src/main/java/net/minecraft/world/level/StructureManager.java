// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: the structure starts a level was given, found by position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * This stub knows only the starts passed to addReference, kept in one list, whereas Minecraft's
 * manager reads structure starts and references from the level's chunks.
 */
public class StructureManager {
    private final Level level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(Level level) {
        this.level = level;
    }

    /** The structure as the level's structure registry holds it, with its id and tags. */
    private Holder<Structure> holder(Structure structure) {
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE).wrapAsHolder(structure);
    }

    public void addReference(StructureStart start) {
        start.addReference();
        if (!starts.contains(start)) {
            starts.add(start);
        }
    }

    /** The structures whose bounds hold the position, each with the chunk its start is in. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        // This stub keeps the starts whose bounds contain pos, whereas Minecraft returns every
        // reference recorded in the chunk that holds pos, with no bounds test.
        Map<Structure, LongSet> found = new HashMap<>();
        for (StructureStart start : starts) {
            if (start.isValid() && start.getBoundingBox().isInside(pos)) {
                found.computeIfAbsent(start.getStructure(), key -> new LongOpenHashSet()).add(start.getChunkPos().pack());
            }
        }
        return found;
    }

    /** The valid starts in a chunk whose structure passes the test. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> test) {
        List<StructureStart> found = new ArrayList<>();
        for (StructureStart start : starts) {
            ChunkPos pos = start.getChunkPos();
            boolean covers = start.getBoundingBox().intersects(chunkX << 4, chunkZ << 4, (chunkX << 4) + 15, (chunkZ << 4) + 15);
            if (start.isValid() && (covers || (pos.x() == chunkX && pos.z() == chunkZ)) && test.test(start.getStructure())) {
                found.add(start);
            }
        }
        return found;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        for (StructureStart start : starts) {
            if (start.isValid() && test.test(holder(start.getStructure()))) {
                for (StructurePiece piece : start.getPieces()) {
                    if (piece.getBoundingBox().isInside(pos)) {
                        return start;
                    }
                }
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, holder -> holder.is(tag));
    }
}
