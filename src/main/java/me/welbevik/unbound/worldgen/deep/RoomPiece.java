/*
 * Places one structure template as a world-generation piece, with a fixed rotation and mirror, and
 * tags it with its floor, room and grid cell. The first constructor builds a new piece, and the
 * second rebuilds one from saved NBT. Both use the same placement settings, and
 * addAdditionalSaveData writes the keys that the NBT constructor reads. postProcess adds the time
 * spent placing each piece to counters shared by all instances.
 */
package me.welbevik.unbound.worldgen.deep;

import java.util.concurrent.atomic.AtomicLong;

import me.welbevik.unbound.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class RoomPiece extends TemplateStructurePiece {

	/**
	 * Shared by all pieces on all threads and never reset here. PLACING totals the nanoseconds
	 * spent in postProcess, and PLACED counts completed calls.
	 */
	static final AtomicLong PLACING = new AtomicLong();
	static final AtomicLong PLACED = new AtomicLong();

	private final String label;
	private final int floor;
	private final int room;
	private final int cellX;
	private final int cellZ;

	public RoomPiece(StructureTemplateManager manager, String id, BlockPos at, Rotation rotation, Mirror mirror, String label, int floor, int room, int cellX, int cellZ) {
		// The same id string is used both as the template's Identifier and as templateName. The
		// piece is created at generation depth 0.
		super(ModStructures.DEEP_PIECE.get(), 0, manager, Identifier.parse(id), id, settings(rotation, mirror), at);
		this.label = label;
		this.floor = floor;
		this.room = room;
		this.cellX = cellX;
		this.cellZ = cellZ;
	}

	/**
	 * When a key is missing, rotation and mirror fall back to NONE, the label to an empty string,
	 * and the numbers to -1. The settings lambda ignores the id it is given.
	 */
	public RoomPiece(StructureTemplateManager manager, CompoundTag tag) {
		super(ModStructures.DEEP_PIECE.get(), tag, manager, id -> settings(
				tag.read("Rot", Rotation.LEGACY_CODEC).orElse(Rotation.NONE),
				tag.read("Mi", Mirror.LEGACY_CODEC).orElse(Mirror.NONE)
		));
		this.label = tag.getStringOr("Label", "");
		this.floor = tag.getIntOr("Floor", -1);
		this.room = tag.getIntOr("Room", -1);
		this.cellX = tag.getIntOr("CellX", -1);
		this.cellZ = tag.getIntOr("CellZ", -1);
	}

	private static StructurePlaceSettings settings(Rotation rotation, Mirror mirror) {
		// Structure blocks are dropped from the template, and entities are kept and finalized.
		// IGNORE_WATERLOGGING stops existing water from waterlogging the placed blocks.
		return new StructurePlaceSettings()
				.setRotation(rotation)
				.setMirror(mirror)
				.setIgnoreEntities(false)
				.setFinalizeEntities(true)
				.setKnownShape(true)
				.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
				.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
		super.addAdditionalSaveData(ctx, tag);
		// The keys "Rot" and "Mi" must match the ones read in the NBT constructor. Otherwise a
		// reloaded piece would be placed with no rotation and no mirror.
		tag.store("Rot", Rotation.LEGACY_CODEC, placeSettings.getRotation());
		tag.store("Mi", Mirror.LEGACY_CODEC, placeSettings.getMirror());
		tag.putString("Label", label);
		tag.putInt("Floor", floor);
		tag.putInt("Room", room);
		tag.putInt("CellX", cellX);
		tag.putInt("CellZ", cellZ);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGen, RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos origin) {
		// Only calls that return normally are counted. If super.postProcess throws, neither
		// counter changes.
		long started = System.nanoTime();
		super.postProcess(level, structureManager, chunkGen, random, chunkBox, chunk, origin);
		PLACING.addAndGet(System.nanoTime() - started);
		PLACED.incrementAndGet();
	}

	public static long placed() {
		return PLACED.get();
	}

	public static long placing() {
		return PLACING.get();
	}

	/**
	 * Data markers found in the template trigger nothing.
	 */
	@Override
	protected void handleDataMarker(String name, BlockPos at, ServerLevelAccessor accessor, RandomSource random, BoundingBox areaBox) {
	}

	public String label() {
		return label;
	}

	public int floor() {
		return floor;
	}

	public int room() {
		return room;
	}

	public int cellX() {
		return cellX;
	}

	public int cellZ() {
		return cellZ;
	}

	public String templateName() {
		return templateName;
	}

	@Override
	public String toString() {
		// Produces the label, the template name and the rotation, followed by " mirrored" only
		// when the mirror setting is not NONE.
		return label + " " + templateName + " " + placeSettings.getRotation()
				+ (placeSettings.getMirror() == Mirror.NONE ? "" : " mirrored");
	}
}
