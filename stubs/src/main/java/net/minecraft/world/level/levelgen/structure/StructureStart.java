// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one generated structure and its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            BoundingBox box = pieceContainer.calculateBoundingBox();
            // Minecraft's start passes the computed box through the structure's adjustBoundingBox
            // and throws IllegalStateException when there are no pieces, while this stub keeps the
            // pieces' box unadjusted and gives a one-block box at the chunk's world position when
            // there are none.
            cachedBoundingBox = box == null ? new BoundingBox(chunkPos.getWorldPosition()) : box;
        }
        return cachedBoundingBox;
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public void addReference() {
        references++;
    }

    /** Has each piece reaching into the chunk's box place itself, then lets the structure finish. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk) {
        List<StructurePiece> pieces = getPieces();
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BlockPos center = first.getCenter();
        BlockPos origin = new BlockPos(center.getX(), first.minY(), center.getZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunk, origin);
            }
        }
        structure.afterPlace(level, structureManager, generator, random, chunkBox, chunk, pieceContainer);
    }
}
