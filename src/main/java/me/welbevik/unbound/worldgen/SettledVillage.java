package me.welbevik.unbound.worldgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mixin.JigsawStructureAccessor;
import me.welbevik.unbound.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * A jigsaw village that starts from the flattest chunk around its start chunk, and only if
 * that chunk's relief is within {@code max_relief}. With {@code level} set, the village is
 * shifted vertically to that percentile of the ground heights around the chosen chunk.
 */
public final class SettledVillage extends Structure {

	/**
	 * The above/below defaults put no height limit, and level -1 turns levelling off.
	 */
	public static final MapCodec<SettledVillage> CODEC = RecordCodecBuilder.mapCodec(
			i -> i.group(
					JigsawStructure.CODEC.forGetter(SettledVillage::jigsaw),
					Codec.intRange(0, 64).optionalFieldOf("max_relief", 6).forGetter(SettledVillage::maxRelief),
					Codec.intRange(0, 3).optionalFieldOf("search", 2).forGetter(SettledVillage::search),
					Codec.intRange(8, 48).optionalFieldOf("radius", 32).forGetter(SettledVillage::radius),
					Codec.INT.optionalFieldOf("above", Integer.MIN_VALUE).forGetter(SettledVillage::above),
					Codec.INT.optionalFieldOf("below", Integer.MAX_VALUE).forGetter(SettledVillage::below),
					Codec.intRange(-1, 100).optionalFieldOf("level", -1).forGetter(SettledVillage::level)
			).apply(i, SettledVillage::new)
	);

	/** Resolution of the relief measurement, in blocks. */
	private static final int STEP = 8;
	private static final boolean LOG = Boolean.getBoolean("unbound.structures");
	/** Cache marker for a chunk with no village. */
	private static final int[] NOWHERE = new int[0];
	/** Cache size per biome source before it is cleared. */
	private static final int REMEMBERED = 16_384;
	/** Village bounds per biome source, keyed by packed chunk position. */
	private final Map<BiomeSource, Map<Long, int[]>> lands = new ConcurrentHashMap<>();
	private final JigsawStructure jigsaw;
	private final int maxRelief;
	private final int search;
	private final int radius;
	private final int above;
	private final int below;
	private final int level;

	public SettledVillage(
			JigsawStructure jigsaw,
			int maxRelief,
			int search,
			int radius,
			int above,
			int below,
			int level
	) {
		// Settings come from the wrapped jigsaw so biomes, step and terrain adaptation match it.
		super(new StructureSettings(
				jigsaw.biomes(), jigsaw.spawnOverrides(), jigsaw.step(), jigsaw.terrainAdaptation()
		));
		this.jigsaw = jigsaw;
		this.maxRelief = maxRelief;
		this.search = search;
		this.radius = radius;
		this.above = above;
		this.below = below;
		this.level = level;
	}

	public JigsawStructure jigsaw() { return this.jigsaw; }
	public int maxRelief() { return this.maxRelief; }
	public int search() { return this.search; }
	public int radius() { return this.radius; }
	public int above() { return this.above; }
	public int below() { return this.below; }
	public int level() { return this.level; }

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		ChunkPos start = context.chunkPos();
		Choice choice = this.choose(context, start);

		if (SettledVillage.LOG) {
			Identifier key = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(this);
			ModCommon.LOGGER.debug(
					"PLACE {} chunk {} {}: {} relief {} (at most {}, {} heights)",
					key == null ? "?" : key.getPath(),
					start.x(), start.z(),
					choice.best() != null && choice.relief() <= this.maxRelief
							? "chunk " + choice.best().x() + " " + choice.best().z() : "none",
					choice.relief(), this.maxRelief, choice.heights()
			);
		}

		// A chunk failing the height bounds reports Integer.MAX_VALUE relief, always above
		// maxRelief (at most 64).
		if (choice.best() == null || choice.relief() > this.maxRelief) {
			return Optional.empty();
		}

		Optional<GenerationStub> stub = this.jigsaw.findGenerationPoint(
				SettledVillage.moved(context, choice.best(), context.validBiome())
		);

		return this.level < 0 ? stub : stub.map(s -> SettledVillage.levelled(context, s, choice.ground()));
	}

	/**
	 * Shifts the stub and all its pieces vertically so that the ground under its centre
	 * comes to the given height.
	 */
	private static GenerationStub levelled(GenerationContext context, GenerationStub stub, int ground) {
		BlockPos centre = stub.position();
		// Measured with the same heightmap as the relief samples so the shift compares like with
		// like.
		int centreGround = context.chunkGenerator().getFirstOccupiedHeight(
				centre.getX(), centre.getZ(), Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
				context.randomState()
		);
		int dy = ground - centreGround;
		if (SettledVillage.LOG) {
			ModCommon.LOGGER.debug(
					"PLACE level: centre {} land {} under the centre {}, shift {}",
					centre.toShortString(), ground, centreGround, dy
			);
		}
		if (dy == 0) {
			return stub;
		}
		// The old stub's pieces are built and moved when the new stub's pieces are generated.
		return new GenerationStub(centre.above(dy), Either.left(
				builder -> stub.getPiecesBuilder().build().pieces().forEach(
						piece -> {
							piece.move(0, dy, 0);
							builder.addPiece(piece);
						}
				)
		));
	}

	private record Choice(ChunkPos best, int relief, int heights, int ground) {}

	/** A copy of the context moved to another chunk, with its random reseeded for that chunk. */
	private static GenerationContext moved(GenerationContext context, ChunkPos chunk, Predicate<Holder<Biome>> afford) {
		// The zero seed is overwritten, so the random depends only on the world seed and the
		// chosen chunk.
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.setLargeFeatureSeed(context.seed(), chunk.x(), chunk.z());
		return new GenerationContext(
				context.registryAccess(), context.chunkGenerator(), context.biomeSource(),
				context.climateSampler(), context.biomeResolver(),
				context.randomState(), context.structureTemplateManager(), random,
				context.seed(), chunk, context.heightAccessor(), afford
		);
	}

	/**
	 * The horizontal bounds (min x, min z, max x, max z) of the village that would start from
	 * this chunk, or null if none would; cached per biome source.
	 */
	public int[] land(GenerationContext context, ChunkPos flat) {
		// Kept per biome source because the same structure can run under different biome sources.
		Map<Long, int[]> lands = this.lands.computeIfAbsent(context.biomeSource(), s -> new ConcurrentHashMap<>());
		int[] cached = lands.get(flat.pack());
		if (cached == null) {
			// A marker instead of null, so a known empty chunk is told apart from an unknown one.
			cached = SettledVillage.NOWHERE;
			Choice choice = this.choose(context, flat);
			if (choice.best() != null && choice.relief() <= this.maxRelief) {
				Structure.GenerationContext board = SettledVillage.moved(
						context, choice.best(), this.biomes()::contains
				);
				Optional<GenerationStub> stub = this.jigsaw.findGenerationPoint(board)
						.filter(board::isValidBiome);
				if (stub.isPresent()) {
					BlockPos centre = stub.get().position();
					// the jigsaw's own maximum horizontal distance from its centre
					int reach = ((JigsawStructureAccessor) (Object) this.jigsaw).getMaxDistanceFromCenter().horizontal();
					cached = new int[]{
							centre.getX() - reach, centre.getZ() - reach,
							centre.getX() + reach, centre.getZ() + reach
					};
				}
			}
			// The whole map is dropped when full; entries are recomputed on demand.
			if (lands.size() >= SettledVillage.REMEMBERED) {
				lands.clear();
			}
			lands.put(flat.pack(), cached);
		}
		return cached == SettledVillage.NOWHERE ? null : cached;
	}

	/** The flattest chunk within the search radius and its relief, as {x, z, relief}. */
	public int[] flattest(GenerationContext context, ChunkPos flat) {
		Choice choice = this.choose(context, flat);
		// Returned even when the relief exceeds maxRelief.
		return choice.best() == null ? null : new int[]{choice.best().x(), choice.best().z(), choice.relief()};
	}

	/** How far from the start chunk the village can reach. */
	public int spread() {
		// E.g. search 2 and a jigsaw reach of 80 give 3 * 16 + 32 + 80 = 160.
		return (this.search + 1) * 16 + 32
				+ ((JigsawStructureAccessor) (Object) this.jigsaw).getMaxDistanceFromCenter().horizontal();
	}

	/** The flattest chunk around {@code start} and, when levelling, the ground height to level to. */
	private Choice choose(GenerationContext context, ChunkPos start) {
		// Chunk corners are multiples of 16, so neighbouring chunks' sample grids overlap and
		// share cached heights.
		Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
		heights.defaultReturnValue(Integer.MIN_VALUE);
		ChunkPos best = null;
		int relief = Integer.MAX_VALUE;
		int second = Integer.MAX_VALUE;

		// Flattest wins, within a tie the nearest
		for (int ox = -this.search; ox <= this.search; ox++) {
			for (int oz = -this.search; oz <= this.search; oz++) {
				ChunkPos chunk = new ChunkPos(start.x() + ox, start.z() + oz);
				int spread = this.relief(context, heights, chunk.getMinBlockX(), chunk.getMinBlockZ());
				int dist = ox * ox + oz * oz;
				// At equal relief and distance the first chunk scanned keeps its place.
				if (spread < relief || (spread == relief && dist < second)) {
					best = chunk;
					relief = spread;
					second = dist;
				}
			}
		}

		int ground = this.level >= 0 && best != null
				? this.ground(heights, best)
				: Integer.MIN_VALUE;
		return new Choice(best, relief, heights.size(), ground);
	}

	/** The chosen chunk's percentile of its own heights: the grade the village is levelled to. */
	private int ground(Long2IntOpenHashMap heights, ChunkPos best) {
		// E.g. radius 32 gives 9 x 9 samples over -32..+32. Radius 36 gives the same 9 x 9 over
		// -36..+28.
		int bounds = this.radius / SettledVillage.STEP * 2 + 1;
		int[] c = new int[bounds * bounds];
		int found = 0;
		for (int x = 0; x < bounds; x++) {
			for (int z = 0; z < bounds; z++) {
				int wx = best.getMinBlockX() - this.radius + x * SettledVillage.STEP;
				int wz = best.getMinBlockZ() - this.radius + z * SettledVillage.STEP;
				// relief already sampled this grid for the chosen chunk, so every lookup hits.
				c[found++] = heights.get(((long) wx << 32) | (wz & 0xFFFFFFFFL));
			}
		}
		Arrays.sort(c);
		// E.g. 81 samples: level 50 takes index 40, the median; level 100 is clamped to 80, the
		// highest.
		return c[Math.min(c.length - 1, c.length * this.level / 100)];
	}

	private int relief(Structure.GenerationContext context, Long2IntOpenHashMap heights, int bx, int bz) {
		int bounds = this.radius / SettledVillage.STEP * 2 + 1;
		int[] c = new int[bounds * bounds];
		int n = 0;
		for (int x = 0; x < bounds; x++) {
			for (int z = 0; z < bounds; z++) {
				int wx = bx - this.radius + x * SettledVillage.STEP;
				int wz = bz - this.radius + z * SettledVillage.STEP;
				// x in the high 32 bits, z in the low. The mask keeps a negative z from
				// overwriting x.
				long key = ((long) wx << 32) | (wz & 0xFFFFFFFFL);
				int h = heights.get(key);
				if (h == Integer.MIN_VALUE) {
					h = context.chunkGenerator().getFirstOccupiedHeight(
							wx, wz, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()
					);
					heights.put(key, h);
				}
				c[n++] = h;
			}
		}

		Arrays.sort(c);

		// A tenth of the samples is trimmed at each end, so a single spike doesn't disqualify a chunk
		int trim = c.length / 10;
		// above is inclusive and below exclusive, both tested on the trimmed heights.
		if (c[trim] < this.above || c[c.length - 1 - trim] >= this.below) {
			return Integer.MAX_VALUE;
		}

		return c[c.length - 1 - trim] - c[trim];
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.SETTLED_VILLAGE.get();
	}
}
