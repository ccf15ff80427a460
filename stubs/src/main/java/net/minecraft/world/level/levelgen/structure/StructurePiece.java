// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one boxed part of a structure.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected int genDepth;
    private final StructurePieceType type;
    private Direction orientation;
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // A missing or malformed "BB" array gives a box at the origin here, where Minecraft's
        // piece throws when the saved bounds cannot be read.
        this(type, tag.getIntOr("GD", 0), boxOf(tag.getIntArray("BB").orElse(new int[6])));
        int orientation = tag.getIntOr("O", -1);
        setOrientation(orientation < 0 ? null : Direction.from2DDataValue(orientation));
    }

    private static BoundingBox boxOf(int[] bounds) {
        return bounds.length == 6 ? new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5])
                : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox.move(dx, dy, dz);
    }

    /**
     * A non-null orientation leaves rotation and mirror as they were in this stub, where Minecraft
     * derives both from the direction.
     */
    public void setOrientation(Direction orientation) {
        this.orientation = orientation;
        if (orientation == null) {
            rotation = Rotation.NONE;
            mirror = Mirror.NONE;
        }
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** Loot chests are world generation, which the stand-in does not run: no chest is placed. */
    protected boolean createChest(ServerLevelAccessor level, BoundingBox chunkBox, RandomSource random, BlockPos pos,
            ResourceKey<LootTable> lootTable, BlockState state) {
        return false;
    }
}
