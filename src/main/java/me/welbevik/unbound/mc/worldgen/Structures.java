package me.welbevik.unbound.mc.worldgen;

import java.util.function.Predicate;

import me.welbevik.unbound.mixin.JigsawStructureAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.jspecify.annotations.Nullable;

/** Structure helpers: jigsaw fields through mixin accessors, and generation context shortcuts. */
public final class Structures {

	private Structures() {}

	/** A jigsaw structure's start pool. */
	public static Holder<StructureTemplatePool> startPool(JigsawStructure structure) {
		return structure.getStartPool();
	}

	/** A jigsaw structure's max distance from its start position, in blocks. */
	public static int reach(JigsawStructure structure) {
		return accessor(structure).getMaxDistanceFromCenter().horizontal();
	}

	/** Whether the biome at the stub's position passes the context's biome check. */
	public static boolean validBiome(Structure.GenerationContext context, Structure.GenerationStub stub) {
		BlockPos pos = stub.position();
		// Biome sources are sampled at quart resolution, four blocks per step: block 37 becomes
		// quart 9, block -1 becomes quart -1.
		int x = QuartPos.fromBlock(pos.getX());
		int y = QuartPos.fromBlock(pos.getY());
		int z = QuartPos.fromBlock(pos.getZ());
		// This reads the chunk generator's biome source; biome() below reads the context's own
		// biomeSource.
		return context.validBiome().test(
				context.chunkGenerator().getBiomeSource().getNoiseBiome(x, y, z, context.randomState().sampler()));
	}

	/** The context's biome source answer for one block position. */
	public static Holder<Biome> biome(Structure.GenerationContext context, int blockX, int blockY, int blockZ) {
		int x = QuartPos.fromBlock(blockX);
		int y = QuartPos.fromBlock(blockY);
		int z = QuartPos.fromBlock(blockZ);
		return context.biomeSource().getNoiseBiome(x, y, z, context.randomState().sampler());
	}

	/** The same context with its random, its chunk and its biome check replaced. */
	public static Structure.GenerationContext at(
			Structure.GenerationContext context, WorldgenRandom random,
			ChunkPos pos, Predicate<Holder<Biome>> validBiome) {
		// Arguments follow the record's constructor order. Only random, chunk position and biome
		// check change; the seed and every other field carry over.
		return new Structure.GenerationContext(
				context.registryAccess(), context.chunkGenerator(), context.biomeSource(),
				context.climateSampler(), context.biomeResolver(), context.randomState(),
				context.structureTemplateManager(), random, context.seed(), pos,
				context.heightAccessor(), validBiome);
	}

	/** The id a structure holds in the structure registry, if any. */
	public static @Nullable Identifier name(Structure.GenerationContext context, Structure structure) {
		// Throws if the registry access has no structure registry; returns null for a structure
		// not registered there.
		return context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
	}

	/** One fresh start for a structure at a chunk, through vanilla's own entry point. */
	public static StructureStart start(
			ServerLevel level, Holder<Structure> structure,
			ChunkPos pos, Predicate<Holder<Biome>> validBiome) {
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		RandomState randomState = level.getChunkSource().getGeneratorState().randomState();
		// Builds the start with zero references through the structure's own generate. The result
		// is only returned, not stored in the level.
		return structure.value().generate(
				level.registryAccess(), generator, generator.getBiomeSource(), randomState,
				level.getStructureManager(), level.getSeed(), pos, 0, level, validBiome);
	}

	private static JigsawStructureAccessor accessor(JigsawStructure structure) {
		// The cast goes through Object because Java rejects a direct cast between these unrelated
		// types; the mixin makes it hold at runtime.
		return (JigsawStructureAccessor) (Object) structure;
	}

	/** The world's climate sampler. */
	public static Climate.Sampler climate(RandomState random) {
		return random.sampler();
	}
}
