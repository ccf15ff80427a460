/*
 * Drives client-only ambience for one dimension, called each tick with the player's block
 * position. tick clears the shared vent set and scan cursor when the level changes or is left. It
 * then scans one chunk to refresh VENTS and emits fumarole effects from that set. Next it samples
 * lava at a fixed layer, adds plume and fallout effects when a volcano lies within 900 blocks, and
 * finally checks the geiger sound. Particle counts pass through Quality, and every particle goes
 * through add. All state is static and shared across calls.
 */
package me.welbevik.unbound.client.space;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import me.welbevik.unbound.block.small.FumaroleBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.small.SmallClimate;
import me.welbevik.unbound.space.small.io.Volcanoes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Client-side ambience for Io. Fumaroles are found in the chunks around the
 * player, open lava is sampled near the surface, and the nearest volcano
 * drives plume embers, smoke and fallout; a geiger tick plays while exposed.
 * All of it is cosmetic and scales with Quality.
 */
public final class IoFx {
	/**
	 * Chunk radius of the scanned square: 13 by 13 gives 169 chunks, one per tick, so a full pass
	 * takes 169 ticks.
	 */
	private static final int REACH = 6;
	/**
	 * Fumaroles emit only within this many blocks, and are dropped from VENTS beyond 1.6 times it,
	 * 153.6 blocks.
	 */
	private static final double FAR = 96.0;
	private static final int FUME = 0xE8D46A;
	private static final int FLAME = 0x58A8FF;
	private static final int EMBER = 0xFF8A2A;
	private static final int WHITE_HOT = 0xFFE8B0;
	private static final int SEAM = 0xFF5A1E;
	private static final int SNOW = 0xF6EBA6;

	/**
	 * The level VENTS was filled from; it is compared by identity, so a new ClientLevel for the
	 * same dimension still resets the set.
	 */
	private static @Nullable ClientLevel known;
	/**
	 * Fumarole positions added by scan, read and pruned by fumaroles, and cleared whenever known
	 * changes.
	 */
	private static final Set<BlockPos> VENTS = new HashSet<>();
	/**
	 * Counter that picks the next chunk for scan; reset to 0 when a new level is seen.
	 */
	private static int cursor;

	private IoFx() {
	}

	public static void tick(ClientLevel level, int x, int y, int z) {
		// The null check makes leaving the dimension clear state once rather than every tick.
		if (!level.dimension().equals(Worlds.IO.dimension())) {
			if (known != null) {
				known = null;
				VENTS.clear();
			}
			return;
		}
		if (known != level) {
			known = level;
			VENTS.clear();
			cursor = 0;
		}
		RandomSource random = level.getRandom();
		long time = level.getGameTime();

		// Shifting by 4 floors to chunk coordinates, so block -1 lands in chunk -1, not 0.
		scan(level, x >> 4, z >> 4);
		fumaroles(level, x, y, z, time, random);
		lava(level, x, y, z, random);
		// A null result skips both plume and fallout for this tick.
		Volcanoes.Volcano volcano = Volcanoes.nearest(x, z, 900.0);
		if (volcano != null) {
			vent(level, volcano, x, y, z, time, random);
			fallout(level, volcano, x, y, z, time, random);
		}
		geiger(level, random);
	}

	/** the plume mouth: embers gouting up through smoke, the column itself */
	private static void vent(ClientLevel level, Volcanoes.Volcano volcano, int x, int y, int z, long time,
			RandomSource random) {
		double cx = volcano.ventX() + 0.5, cz = volcano.ventZ() + 0.5;
		// Horizontal distance only; the player's height is ignored.
		double distance = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
		if (distance > 170.0) return;

		// An outburst of 1 raises power by 1.8 times.
		float power = volcano.power(time) * (1.0f + 0.8f * IoSky.outburst());
		boolean near = distance < 72.0;
		double mouth = 82.4;
		// For example, near with power 1.5 asks Quality for round(13.5) = 14 embers.
		int embers = Quality.particles(Math.round((near ? 9 : 4) * power));
		for (int i = 0; i < embers; i++) {
			boolean core = random.nextInt(3) == 0;
			// About one ember in three is a white-hot spark; upward speed is scaled by power but
			// capped at 1.6 times.
			add(level, core ? BossParticle.Kind.SPARK : BossParticle.Kind.EMBER,
					core ? WHITE_HOT : EMBER, (near ? 2.2f : 4.0f) + random.nextFloat() * 2.4f,
					cx + spread(random, 2.5), mouth, cz + spread(random, 2.5),
					spread(random, 0.32), (1.3 + random.nextDouble() * 1.9) * Math.min(1.6f, power),
					spread(random, 0.32));
		}
		int smoke = Quality.particles(near ? 3 : 2);
		for (int i = 0; i < smoke; i++) {
			add(level, BossParticle.Kind.WISP, volcano.tint(),
					(near ? 4.5f : 7.5f) + random.nextFloat() * 4.0f,
					cx + spread(random, 4.0), mouth + random.nextDouble() * 10.0, cz + spread(random, 4.0),
					spread(random, 0.25), 0.7 + random.nextDouble() * 1.2, spread(random, 0.25));
		}
		// Halos come at most once every four ticks.
		if (Quality.glow() && time % 4 == 0) {
			add(level, BossParticle.Kind.HALO, EMBER,
					9.0f + random.nextFloat() * 5.0f, cx + spread(random, 3.0),
					mouth + 2.0 + random.nextDouble() * 6.0, cz + spread(random, 3.0), 0.0, 0.05, 0.0);
		}
		// The vent rumble plays every 23 ticks when near; the louder plume sound plays every 61
		// ticks out to 150 blocks.
		if (near && time % 23 == 0) {
			level.playLocalSound(cx, mouth, cz, ModSounds.of("act.io.vent"), SoundSource.AMBIENT,
					0.9f * power, 0.5f + random.nextFloat() * 0.2f, false);
		}
		if (distance < 150.0 && time % 61 == 0) {
			level.playLocalSound(cx, mouth, cz, ModSounds.of("act.io.plume"), SoundSource.AMBIENT,
					1.4f * power, 0.35f + random.nextFloat() * 0.1f, false);
		}
	}

	/** fallout during bursts: pale motes and rime drifting down where the sky is open */
	private static void fallout(ClientLevel level, Volcanoes.Volcano volcano, int x, int y, int z, long time,
			RandomSource random) {
		// The stronger of the volcano's own burst and the sky outburst decides; below 0.08 nothing
		// falls.
		float outburst = Math.max(volcano.burst(time), IoSky.outburst());
		if (outburst < 0.08f) return;
		double height = IoSky.height(volcano, time);
		// Reach grows with column height: a height of 100 lets fallout reach 130 blocks from the
		// volcano.
		if (volcano.distance(x, z) > height * 1.3) return;
		int spawn = Quality.particles(Math.round(10.0f * outburst));
		for (int i = 0; i < spawn; i++) {
			// Offsets run from -14 to 14 blocks around the player.
			int px = x + random.nextInt(29) - 14, pz = z + random.nextInt(29) - 14;
			double py = y + 1.0 + random.nextDouble() * 9.0;
			// Covered spots are skipped, not retried, so a roof overhead lowers the count.
			if (level.getBrightness(LightLayer.SKY, BlockPos.containing(px, py, pz)) < 15) continue;
			boolean cool = random.nextInt(5) == 0;
			add(level, cool ? BossParticle.Kind.RIME : BossParticle.Kind.MOTE, SNOW,
					cool ? 0.45f + random.nextFloat() * 0.3f : 0.3f + random.nextFloat() * 0.3f,
					px + random.nextDouble(), py, pz + random.nextDouble(),
					spread(random, 0.02), -0.03 - random.nextDouble() * 0.03, spread(random, 0.02));
		}
	}

	/** molten seams: embers, glow and glints rising from open surface lava */
	private static void lava(ClientLevel level, int x, int y, int z, RandomSource random) {
		// Runs only for players between y 42 and y 122.
		if (Math.abs(y - 82) > 40) return;
		int attempts = Quality.particles(5);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int i = 0; i < attempts; i++) {
			// Picks from a 49 by 49 square at layer 81; a hit needs lava there and air directly
			// above.
			cursor.set(x + random.nextInt(49) - 24, 81,
					z + random.nextInt(49) - 24);
			if (!level.getFluidState(cursor).is(FluidTags.LAVA)) continue;
			if (!level.getBlockState(cursor.above()).isAir()) continue;
			double px = cursor.getX() + random.nextDouble(), pz = cursor.getZ() + random.nextDouble();
			double surface = 82.05;
			add(level, BossParticle.Kind.EMBER, random.nextInt(4) == 0 ? WHITE_HOT : EMBER,
					0.8f + random.nextFloat() * 0.9f, px, surface, pz,
					spread(random, 0.02), 0.05 + random.nextDouble() * 0.12, spread(random, 0.02));
			if (Quality.glow() && random.nextInt(3) == 0) {
				add(level, BossParticle.Kind.HALO, SEAM, 1.8f + random.nextFloat() * 1.4f,
						px, surface + 0.2, pz, 0.0, 0.01, 0.0);
			}
			if (random.nextInt(6) == 0) {
				add(level, BossParticle.Kind.MOLTEN_GLINT, WHITE_HOT, 1.2f + random.nextFloat(), px,
						surface + 0.1, pz, 0.0, 0.02, 0.0);
			}
		}
	}

	/** fume, flame and hiss from known fumaroles; vents far out of range are forgotten */
	private static void fumaroles(ClientLevel level, int x, int y, int z, long time, RandomSource random) {
		// The explicit iterator lets far vents be removed mid-loop without a
		// ConcurrentModificationException.
		Iterator<BlockPos> iterator = VENTS.iterator();
		while (iterator.hasNext()) {
			BlockPos vent = iterator.next();
			double distance = Math.sqrt(vent.distToCenterSqr(x + 0.5, y + 0.5, z + 0.5));
			if (distance > FAR * 1.6) {
				iterator.remove();
				continue;
			}
			if (distance > FAR) continue;
			double cx = vent.getX() + 0.5, cy = vent.getY() + 1.05, cz = vent.getZ() + 0.5;
			// Close vents puff more often and in smaller particles, and only close vents throw
			// flame embers and hiss.
			boolean close = distance < 40.0;
			// each vent puffs for part of a 37-tick cycle, offset by its position
			long slice = (time + (vent.asLong() % 37)) % 37;
			// Within a cycle, puffs are only allowed on 22 of the 37 ticks.
			if (slice < 22 && random.nextInt(close ? 2 : 5) == 0 && Quality.cue(random)) {
				add(level, BossParticle.Kind.FUME, FUME,
						(close ? 0.7f : 1.2f) + random.nextFloat() * 0.6f,
						cx + spread(random, 0.2), cy, cz + spread(random, 0.2),
						spread(random, 0.02), 0.07 + random.nextDouble() * 0.07, spread(random, 0.02));
			}
			if (close && random.nextInt(7) == 0 && Quality.cue(random)) {
				add(level, BossParticle.Kind.EMBER, FLAME, 0.7f + random.nextFloat() * 0.6f,
						cx + spread(random, 0.25), cy - 0.05, cz + spread(random, 0.25),
						spread(random, 0.01), 0.03 + random.nextDouble() * 0.05, spread(random, 0.01));
			}
			// Each close vent hisses on roughly one tick in 260.
			if (close && random.nextInt(260) == 0) {
				level.playLocalSound(cx, cy, cz, ModSounds.of("act.io.fumarole"),
						SoundSource.BLOCKS, 0.25f, 0.5f + random.nextFloat() * 0.3f, false);
			}
		}
	}

	/** rescans one chunk of the square around the player per tick for fumaroles */
	private static void scan(ClientLevel level, int ccx, int ccz) {
		int edge = REACH * 2 + 1;
		// For example, cursor 14 gives index 14, so the chunk offset is 14 % 13 - 6 = -5 in x and
		// 14 / 13 - 6 = -5 in z.
		int index = cursor++ % (edge * edge);
		int cx = ccx + index % edge - REACH, cz = ccz + index / edge - REACH;
		LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
		// This chunk's old vents are dropped before the rescan so removed fumaroles disappear;
		// this also happens when the chunk is not loaded, which empties it until a later pass.
		VENTS.removeIf(vent -> (vent.getX() >> 4) == cx && (vent.getZ() >> 4) == cz);
		if (chunk == null) return;
		LevelChunkSection[] sections = chunk.getSections();
		for (int s = 0; s < sections.length; s++) {
			LevelChunkSection section = sections[s];
			// maybeHas checks the section palette, so sections with no fumarole state are skipped
			// without a block-by-block loop.
			if (section.hasOnlyAir() || !section.maybeHas(IoFx::fumarole)) continue;
			// Converts the section index to a section Y, then shifts by 4 to get the block Y of
			// its bottom layer.
			int baseY = level.getSectionYFromSectionIndex(s) << 4;
			for (int dy = 0; dy < 16; dy++) for (int dz = 0; dz < 16; dz++) for (int dx = 0; dx < 16; dx++) {
				if (fumarole(section.getBlockState(dx, dy, dz))) {
					VENTS.add(new BlockPos((cx << 4) + dx, baseY + dy, (cz << 4) + dz));
				}
			}
		}
	}

	/**
	 * instanceof also matches subclasses of FumaroleBlock.
	 */
	private static boolean fumarole(BlockState state) {
		return state.getBlock() instanceof FumaroleBlock;
	}

	/**
	 * A geiger tick while the player stands unscreened under open sky.
	 * Pure sound; nothing here touches player state.
	 */
	private static void geiger(ClientLevel level, RandomSource random) {
		LocalPlayer player = Minecraft.getInstance().player;
		// The player is null before joining a world; creative and spectator players hear no ticks.
		if (player == null || player.isCreative() || player.isSpectator()) return;
		if (SmallClimate.screened(player)) return;
		BlockPos eye = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
		if (level.getBrightness(LightLayer.SKY, eye) < 15) return;
		// When all checks pass, a tick plays on about one game tick in four.
		if (random.nextInt(4) != 0) return;
		level.playLocalSound(player.getX() + spread(random, 0.5), player.getEyeY(),
				player.getZ() + spread(random, 0.5), ModSounds.of("act.io.geiger"),
				SoundSource.AMBIENT, 0.16f + random.nextFloat() * 0.1f, 1.7f + random.nextFloat() * 0.3f, false);
	}

	private static void add(ClientLevel level, BossParticle.Kind kind, int color, float size,
			double x, double y, double z, double vx, double vy, double vz) {
		// Every effect is a BossParticle, and both boolean flags are passed as true.
		level.addParticle(new BossParticle(kind, color, size), true, true, x, y, z, vx, vy, vz);
	}

	private static double spread(RandomSource random, double amount) {
		// Returns a uniform offset from -amount up to, but not including, amount.
		return (random.nextDouble() - 0.5) * 2.0 * amount;
	}
}
