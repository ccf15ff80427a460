package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mixin.ChunkMapAccessor;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Surveys the area around an own-station slot for player builds: any block that is neither air nor in the {@link #NATURAL} tag.
 *
 * <p>Loaded chunks are checked in memory; the rest are read from the chunk store, comparing the block ids in each saved
 * section palette against air and the tag. Sections with such blocks mark the islands they overlap as kept, and a build
 * close enough to the slot center marks the slot as occupied.
 */
public final class HarbourSurvey {

	/**
	 * Blocks in this tag count as natural, not as builds.
	 */
	public static final TagKey<Block> NATURAL = TagKey.create(Registries.BLOCK, ModCommon.id("drift_natural"));

	/** How near a build keeps the slot occupied, in blocks horizontally. */
	public static final double KEEP_OUT = 60;
	/** How far above the slot center a build still counts. */
	private static final double KEEP_UP = 40;
	/** How far below the slot center a build still counts. */
	private static final double KEEP_DOWN = 72;

	/** How long, in ticks, a reading is reused by default; also how long a pending reading is waited on. */
	private static final long FRESH = 1800;

	public enum State { PENDING, CLEAR, OCCUPIED }

	public static final class Result {

		private volatile State state = State.PENDING;

		private final long asked;
		/** Sections holding a block that is not natural, from memory and from the chunk store. */
		private final Set<Long> touched = ConcurrentHashMap.newKeySet();
		/** Cell keys of the islands touched by a build. */
		private volatile List<Long> kept = List.of();
		/** A position inside the build that occupies the slot, if any. */
		private volatile @Nullable BlockPos why;

		private final AtomicInteger waiting = new AtomicInteger();
		private int live; // written on the server thread before any read is started
		private final AtomicInteger saved = new AtomicInteger();
		private final AtomicInteger unborn = new AtomicInteger();

		private Result(final long asked) {
			this.asked = asked;
		}

		/** Whether the survey is still running, or found the slot clear or occupied. */
		public State state() {
			return this.state;
		}

		/** Cell keys of the islands touched by a build. */
		public List<Long> kept() {
			return this.kept;
		}

		/** How many sections hold a build. */
		public int touched() {
			return this.touched.size();
		}

		/** A position inside the build that occupies the slot, or {@code null}. */
		@Nullable
		public BlockPos why() {
			return this.why;
		}

	}

	/** The reading for a body without a realm layout or level: always clear. */
	private static final Result OPEN = new Result(0);

	private static final Map<String, Result> RESULTS = new ConcurrentHashMap<>();

	static {
		// A single shared reading, always clear, for every body without a layout or level.
		OPEN.state = State.CLEAR;
	}

	private HarbourSurvey() {}

	/** Drops every stored reading. */
	public static void forget() {
		RESULTS.clear();
	}

	/** Whether {@code state} counts as a build: not air, not in {@link #NATURAL}. */
	public static boolean foreign(final BlockState state) {
		return !state.isAir() && !state.is(NATURAL);
	}

	/**
	 * Whether {@code section} may hold a block that counts as a build.
	 */
	public static boolean touched(final LevelChunkSection section) {
		// A palette check rather than a block-by-block scan, so it can answer true for a state
		// still in the palette but no longer placed.
		return !section.hasOnlyAir() && section.maybeHas(FOREIGN);
	}

	private static final Predicate<BlockState> FOREIGN = HarbourSurvey::foreign;

	/**
	 * Surveys slot {@code slot} of {@code body}, reusing a reading younger than {@link #FRESH} ticks.
	 */
	public static Result request(final MinecraftServer server, final SpaceMap.Body body, final int slot) {
		return request(server, body, slot, FRESH);
	}

	/**
	 * Surveys slot {@code slot} of {@code body}. A stored reading younger than {@code fresh} ticks is returned as it is,
	 * as is a pending one younger than {@link #FRESH}.
	 *
	 * @return The reading, which may still be pending while saved chunks are read.
	 */
	public static Result request(final MinecraftServer server, final SpaceMap.Body body, final int slot, final long fresh) {
		var space = SpaceMap.spaceOf(body);
		var layout = RealmLayouts.of(space);
		var level = server.getLevel(space);

		if (layout == null || level == null) return OPEN;

		String station = OwnStation.id(body.id(), slot);
		long now = server.overworld().getGameTime();
		Result held = RESULTS.get(station);

		// A reading is reused only when game time has not gone back past it. A finished reading is
		// reused while younger than fresh. A pending one is reused while younger than FRESH (1800
		// ticks), and after that a new survey replaces it.
		if (held != null && now >= held.asked
				&& (now - held.asked < fresh || held.state == State.PENDING && now - held.asked < FRESH))
			return held;

		Result result = new Result(now);
		// Replaces any older reading at once. Reads still running for the older one finish that
		// object, which is no longer stored.
		RESULTS.put(station, result);

		Vec3 at = OwnStations.slotCenter(body, slot);
		// Used only for saved palettes: the three air ids plus every id in NATURAL.
		Set<String> air = new HashSet<>(java.util.List.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air"));

		for (Holder<Block> island : BuiltInRegistries.BLOCK.getTagOrEmpty(NATURAL))
			island.unwrapKey().ifPresent(key -> air.add(key.identifier().toString()));

		// Only the three air blocks: the tag is empty, so every other block counts as a build.
		if (air.size() <= 3) ModCommon.LOGGER.warn("Harbour survey of {}: the island block tag is empty — every block counts as a build", station);

		// Half-width of the scanned square, in blocks. With a cell of 64 it is 176, so a center at
		// x = 0 covers chunks -11 to 11.
		int half = (int) Math.ceil(KEEP_OUT + 52 + layout.cell());
		int minX = Mth.floor(at.x - half) >> 4, maxX = Mth.floor(at.x + half) >> 4;
		int minZ = Mth.floor(at.z - half) >> 4, maxZ = Mth.floor(at.z + half) >> 4;

		List<ChunkPos> unread = new ArrayList<>();
		var chunkMap = level.getChunkSource().chunkMap;
		var pending = ((ChunkMapAccessor) chunkMap).unbound$pendingUnloads();

		for (int chunkX = minX; chunkX <= maxX; chunkX++)
			for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
				ChunkAccess chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);

				// A chunk that is not fully loaded may still be held, either updating or waiting to be unloaded.
				if (chunk == null) {
					var holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(chunkX, chunkZ));
					if (holder == null) holder = pending.get(ChunkPos.pack(chunkX, chunkZ));
					// May be a chunk that is not fully generated. Its sections are still checked
					// in memory.
					chunk = holder == null ? null : holder.getLatestChunk();
				}

				// Chunks held nowhere in memory are read from the chunk store below.
				if (chunk == null) {
					unread.add(new ChunkPos(chunkX, chunkZ));
					continue;
				}

				// Counted only for the log.
				result.live++;
				var sections = chunk.getSections();

				for (int section = 0; section < sections.length; section++)
					if (touched(sections[section])) {
						result.touched.add(SectionPos.asLong(chunkX, chunk.getSectionYFromSectionIndex(section), chunkZ));

						if (verbose) {
							StringBuilder log = new StringBuilder();
							sections[section].getStates().getAll(block -> { if (foreign(block)) log.append(' ').append(BuiltInRegistries.BLOCK.getKey(block.getBlock())); });

							ModCommon.LOGGER.debug("Harbour survey: section {} {} {} in memory has{}", chunkX, chunk.getSectionYFromSectionIndex(section), chunkZ, log);
						}
					}
			}

		if (unread.isEmpty()) {
			finish(level, layout, at, station, result);
			return result;
		}

		// The last read to complete finishes the reading back on the server thread.
		result.waiting.set(unread.size());

		// waiting is set before any read starts, so a read that completes at once cannot reach
		// zero early.
		for (ChunkPos chunk : unread)
			level.getChunkSource().chunkMap.read(chunk).whenComplete((tag, error) -> {
				// A failed read or an absent chunk adds no sections, so that area counts as empty.
				if (error == null && tag != null && tag.isPresent()) {
					result.saved.incrementAndGet();
					// May run off the server thread, which is why touched and the counters are
					// concurrent.
					read(tag.get(), chunk, air, result);
				} else {
					result.unborn.incrementAndGet();
					if (error != null && verbose) ModCommon.LOGGER.warn("Harbour survey: chunk {} was not read: {}", chunk, error.toString());
				}

				// Only the final read schedules finish, and it runs on the server thread.
				if (result.waiting.decrementAndGet() == 0) server.execute(() -> finish(level, layout, at, station, result));
			});

		return result;
	}

	/** The block id of one saved palette entry, read from the raw tag; "?" when it has none. */
	private static String blockOf(final ListTag palette, final int i) {
		Tag entry = palette.get(i);
		// A palette entry is either a bare string or a compound with "id" or "Name".
		return entry.asString()
				.orElseGet(() -> entry.asCompound().map(tag -> tag.getStringOr("id", tag.getStringOr("Name", "?"))).orElse("?"));
	}

	/** Marks every section of a saved chunk whose palette holds a block that is not in {@code air}. */
	private static void read(final CompoundTag tag, final ChunkPos chunk, final Set<String> air, final Result result) {
		var sections = tag.getListOrEmpty("sections");

		if (verbose) {
			StringBuilder log = new StringBuilder();

			for (int i = 0; i < sections.size(); i++) {
				var palette = sections.getCompoundOrEmpty(i).getCompoundOrEmpty("block_states").getListOrEmpty("palette");
				// Single-entry palettes are left out of the log.
				if (palette.size() > 1) {
					log.append(' ').append(sections.getCompoundOrEmpty(i).getByteOr("Y", (byte) 0)).append(':');
					for (int p = 0; p < palette.size(); p++) log.append(blockOf(palette, p)).append(',');
				}
			}

			if (!log.isEmpty()) ModCommon.LOGGER.debug("Harbour survey: saved chunk {} keys {} palettes{}", chunk, tag.keySet(), log);
		}

		for (int i = 0; i < sections.size(); i++) {
			var section = sections.getCompoundOrEmpty(i);
			var palette = section.getCompoundOrEmpty("block_states").getListOrEmpty("palette");

			// One non-air palette entry marks the whole section, even if that state is no longer
			// placed. A section with no palette is never marked.
			for (int p = 0; p < palette.size(); p++)
				if (!air.contains(blockOf(palette, p))) {
					// A section with no "Y" is taken as section 0.
					result.touched.add(SectionPos.asLong(chunk.x(), section.getByteOr("Y", (byte) 0), chunk.z()));
					break;
				}
		}
	}

	/** Works out the kept islands and the slot's state from the touched sections. */
	private static void finish(final ServerLevel level, final DriftLayout layout, final Vec3 at, final String station, final Result result) {
		Set<Long> cells = new HashSet<>();
		BlockPos why = null;

		for (long section : result.touched) {
			double x = SectionPos.x(section) * 16.0, y = SectionPos.y(section) * 16.0, z = SectionPos.z(section) * 16.0;

			// Only the first qualifying section sets why. The set's iteration order decides which
			// one is reported.
			if (why == null && inside(at, x, y, z, x + 16, y + 16, z + 16))
				why = new BlockPos((int) x + 8, (int) y + 8, (int) z + 8); // the centre of the section

			// Islands are tested against the section grown by one block: reach + 1 horizontally,
			// bottom - 1 to top + 1 vertically. The overlap is strict.
			layout.forEach(x - 1, y - 1, z - 1, x + 17, y + 17, z + 17, island -> {
				double half = layout.reach(island) + 1;
				if (island.x() + half > x && island.x() - half < x + 16
						&& island.z() + half > z && island.z() - half < z + 16
						&& layout.top(island) + 1 > y && layout.bottom(island) - 1 < y + 16)
					cells.add(layout.cellKey(Mth.floor(island.x()), Mth.floor(island.y()), Mth.floor(island.z())));
			});
		}

		// A kept island close enough to the slot occupies it too.
		for (long cell : cells) {
			DriftLayout.Island island = layout.islandOf(cell);
			// Once why is set, the remaining islands are not tested.
			if (island != null && why == null) {
				double half = layout.reach(island);
				if (inside(at, island.x() - half, layout.bottom(island), island.z() - half, island.x() + half, layout.top(island), island.z() + half))
					why = BlockPos.containing(island.x(), island.y(), island.z());
			}
		}

		// kept and why are written before state. A reader that sees a final state therefore also
		// sees them.
		result.kept = List.copyOf(cells);
		result.why = why;
		result.state = why == null ? State.CLEAR : State.OCCUPIED;

		ModCommon.LOGGER.debug("Harbour survey of {}: {} touched sections, {} islands kept, place {}{} (chunks: {} in memory, {} read from disk, {} never born)",
				station, result.touched.size(), cells.size(), result.state == State.CLEAR ? "clear" : "occupied by a build at ", why == null ? "" : why.toShortString(),
				result.live, result.saved.get(), result.unborn.get());
	}

	/** Whether the box comes within {@link #KEEP_OUT} of {@code at} horizontally and within the vertical keep range. */
	private static boolean inside(final Vec3 at, final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
		// The clamp finds the box point nearest the center horizontally. It must lie within 60
		// blocks (3600 squared), and the box must overlap from 72 below to 40 above the center.
		double dx = Mth.clamp(at.x, minX, maxX) - at.x, dz = Mth.clamp(at.z, minZ, maxZ) - at.z;
		return dx * dx + dz * dz < KEEP_OUT * KEEP_OUT && maxY > at.y - KEEP_DOWN && minY < at.y + KEEP_UP;
	}

	/** The boxes of the station's kept islands, each grown by one block. */
	static List<double[]> keptBoxes(final DriftLayout layout, final OwnStation station) {
		List<double[]> boxes = new ArrayList<>();

		for (long cell : station.kept()) {
			DriftLayout.Island island = layout.islandOf(cell);
			// Cells whose island no longer exists in the layout are skipped.
			if (island == null) continue;
			// Grown by one block, matching the overlap test in finish.
			double half = layout.reach(island) + 1;
			boxes.add(new double[] { island.x() - half, layout.bottom(island) - 1, island.z() - half,
					island.x() + half, layout.top(island) + 1, island.z() + half });
		}

		return boxes;
	}

	/** Logs the blocks found in every touched section and saved palette. */
	public static volatile boolean verbose;

}
