/*
 * Renders client-side effects for the four Outer moon dimensions. Each tick it plays every queued
 * sign that cue has registered, then draws effects for each active world event with its own
 * handler, chosen by event id. Several caches are shared across ticks: a per-4x4-column flow
 * cache, a list of trough positions near the player, per-entity falling flags and the sign map.
 * Handlers raise rumble and flash values through hold, shake and flash. feed, which the static
 * initializer registers with MomentScene, reads those values back. signs resets or decays them at
 * the start of each tick, so feed sees the peak from the latest tick. A change of ClientLevel
 * clears the level-bound caches.
 */
package me.welbevik.unbound.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.outer.ChevronStitch;
import me.welbevik.unbound.event.hook.outer.ColdTrap;
import me.welbevik.unbound.event.hook.outer.GeyserRing;
import me.welbevik.unbound.event.hook.outer.GlacierOverturn;
import me.welbevik.unbound.event.hook.outer.HazeLayers;
import me.welbevik.unbound.event.hook.outer.NitrogenRink;
import me.welbevik.unbound.event.hook.outer.Outer;
import me.welbevik.unbound.event.hook.outer.SerenityRift;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class OuterMoonsClient {
	private OuterMoonsClient() {}

	private static final int ICE = 0x8EC8FF;
	private static final int SOOT = 0x3A2C30;
	private static final int PINK = 0xF4D8D4;
	private static final int STORM_GLOW = 2;

	/**
	 * Flow per 4x4 column cell, keyed by BlockPos.asLong(x >> 2, 0, z >> 2). NONE is stored when
	 * the lookup returns null, so misses are cached too. The map is cleared on a level change and
	 * every 60 game ticks.
	 */
	private static final Map<Long, GlacierOverturn.Flow> FLOWS = new HashMap<>();
	/**
	 * Sentinel that is only ever compared by identity (flow != NONE); its components are never
	 * used as a real flow.
	 */
	private static final GlacierOverturn.Flow NONE = new GlacierOverturn.Flow(0, 0, -1);
	/**
	 * Level the FLOWS entries were computed against.
	 */
	private static @Nullable ClientLevel known;

	/**
	 * Surface positions (one block above a trough block) found in a 53x53 scan around troughsFrom;
	 * rebuilt by overturn.
	 */
	private static final List<BlockPos> TROUGHS = new ArrayList<>();
	/**
	 * The level, game time and player position of the last trough scan decide when the scan must
	 * be redone.
	 */
	private static @Nullable ClientLevel troughsKnown;
	private static long troughsAt;
	private static BlockPos troughsFrom = BlockPos.ZERO;

	static {
		// Registers feed as soon as the class initializes, so rumble and flash only reach the
		// scene after something has loaded this class.
		MomentScene.source(OuterMoonsClient::feed);
	}

	/**
	 * Falling-block entity id mapped to whether it was moving down on the last rockfall pass. The
	 * map is replaced wholesale each pass, so ids that left the search box drop out.
	 */
	private static final Map<Integer, Boolean> FALLING = new HashMap<>();

	/**
	 * Per-tick entry point. It does nothing outside the four moon dimensions, or when the local
	 * player is missing or belongs to another level.
	 */
	public static void tick(ClientLevel level) {
		ResourceKey<Level> dim = level.dimension();
		if (!dim.equals(Outer.PLUTO) && !dim.equals(Outer.CHARON)
				&& !dim.equals(Outer.TRITON) && !dim.equals(Outer.MIRANDA)) return;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || player.level() != level) return;
		// A new level invalidates flows sampled from the old terrain.
		if (known != level) {
			known = level;
			FLOWS.clear();
		}
		long now = level.getGameTime();
		// Periodic clear so flows that change over time are fetched again; a cached flow is at
		// most 60 ticks stale.
		if (now % 60L == 0L) FLOWS.clear();
		RandomSource random = level.getRandom();
		// signs runs before the event handlers because it resets rumbleHold; any shake or hold
		// from rockfall impacts later in the tick then builds on the fresh values.
		signs(level, player, now, random);
		for (Events.Active active : Events.active(level)) {
			// Events whose strength at this tick is zero or below are skipped, and ids without a
			// handler fall to the empty default.
			float strength = active.strength(now);
			if (strength <= 0f) continue;
			switch (active.event().id()) {
				case "verona_rockfall" -> rockfall(level, player, random);
				case "glacier_overturn" -> overturn(level, player, strength, random);
				case "nitrogen_rink" -> rink(level, player, strength, random);
				case "geyser_ring" -> rings(level, player, active, now, random);
				case "haze_layers" -> haze(level, player, active, now, strength, random);
				default -> {}
			}
		}
	}

	/**
	 * Every BossParticle spawn in this class goes through here with the same two boolean flags to
	 * addParticle.
	 */
	private static void add(ClientLevel level, BossParticle.Kind kind, int colour, float scale,
							double x, double y, double z, double vx, double vy, double vz) {
		level.addParticle(new BossParticle(kind, colour, scale), true, true, x, y, z, vx, vy, vz);
	}

	/**
	 * Uniform offset in [-half, half). For example, half 20 with nextDouble 0.75 gives (0.25) * 2
	 * * 20 = 10.
	 */
	private static double spread(RandomSource random, double half) {
		return (random.nextDouble() - 0.5d) * 2d * half;
	}

	/**
	 * Groups x and z into 4-block cells and samples the cell centre. For x = -5: -5 >> 2 = -2 and
	 * -5 & ~3 = -8, so the sample is at -6 and the cell spans -8..-5. Arithmetic shift keeps
	 * negative coordinates aligned.
	 */
	private static GlacierOverturn.Flow flow(ClientLevel level, int x, int z) {
		return FLOWS.computeIfAbsent(BlockPos.asLong(x >> 2, 0, z >> 2), key -> {
			GlacierOverturn.Flow flow = GlacierOverturn.flow(level, (x & ~3) + 2, (z & ~3) + 2);
			return flow == null ? NONE : flow;
		});
	}

	/**
	 * Three jobs run in order: push a grounded player along the glacier flow, refresh the cached
	 * trough scan, then spawn rift glows on troughs and flow streaks on glacier surfaces.
	 */
	private static void overturn(ClientLevel level, LocalPlayer player, float strength, RandomSource random) {
		// The push only applies to a player standing on the ground who is neither flying nor a
		// spectator.
		if (player.onGround() && !player.getAbilities().flying && !player.isSpectator()) {
			BlockPos under = player.getBlockPosBelowThatAffectsMyMovement();
			if (GlacierOverturn.glacier(level.getBlockState(under))) {
				GlacierOverturn.Flow flow = flow(level, under.getX(), under.getZ());
				// Adds 0.02 * strength times the flow vector each tick, so the drift builds up
				// across ticks. For example, strength 0.5 with dx 1 adds 0.01 blocks per tick in
				// x.
				if (flow != NONE) player.addDeltaMovement(new Vec3(flow.dx() * 0.02d * strength, 0d,
					flow.dz() * 0.02d * strength));
			}
		}
		long now = level.getGameTime();
		// Rescans when the level changes, when 40 ticks have passed in either direction (abs also
		// catches time jumping back), or when the player is more than 8 blocks (Manhattan) from
		// the last scan origin.
		if (troughsKnown != level || Math.abs(now - troughsAt) >= 40L
			|| player.blockPosition().distManhattan(troughsFrom) > 8) {
			TROUGHS.clear();
			troughsKnown = level;
			troughsAt = now;
			troughsFrom = player.blockPosition();
			// Covers 53 x 53 = 2809 columns, each needing Outer.top, which is why the result is
			// cached and not rebuilt every tick.
			for (int dx = -26; dx <= 26; dx++) {
				for (int dz = -26; dz <= 26; dz++) {
					int x = player.getBlockX() + dx, z = player.getBlockZ() + dz;
					int surface = Outer.top(level, x, z);
					// The block just under the surface is tested, but the stored position is the
					// surface itself, so particles sit on top of the trough.
					if (GlacierOverturn.trough(level.getBlockState(new BlockPos(x, surface - 1, z))))
						TROUGHS.add(new BlockPos(x, surface, z));
				}
			}
		}
		if (!TROUGHS.isEmpty()) {
			// Count scales with strength before the quality setting applies. For example, strength
			// 0.5 asks Quality.particles for round(7) = 7.
			int rifts = Quality.particles(Math.round(14f * strength));
			for (int i = 0; i < rifts; i++) {
				BlockPos rift = TROUGHS.get(random.nextInt(TROUGHS.size()));
				// Troughs within 5 blocks of the eyes (squared distance 25) are skipped, so the
				// large halos never spawn in the player's face.
				if (player.getEyePosition().distanceToSqr(rift.getX() + 0.5d, rift.getY(), rift.getZ() + 0.5d) < 25d)
					continue;
				add(level, BossParticle.Kind.HALO, 0x3C78E0, 1.4f + random.nextFloat() * 1.2f,
					rift.getX() + random.nextDouble(), rift.getY() + 0.15d, rift.getZ() + random.nextDouble(),
					0d, 0.004d, 0d);
				flat(level, rift.getX() + 0.5d, rift.getY() + 0.03d, rift.getZ() + 0.5d, "frost_rime", 3)
					.tint(0x7FB4FF).life(30).size(0.55f).alpha(0.9f).fade(8, 10).glow().spawn();
				// One rift in four also gets a shaft, and then only if Quality.cue allows it.
				if (random.nextInt(4) == 0 && Quality.cue(random))
					add(level, BossParticle.Kind.SHAFT, 0x5C9CF0, 1.2f + random.nextFloat(), rift.getX() + 0.5d,
						rift.getY() + 0.9d, rift.getZ() + 0.5d, 0d, 0d, 0d);
			}
		}
		int seeps = Quality.particles(Math.round(14f * strength));
		for (int i = 0; i < seeps; i++) {
			// Samples columns in a 40x40 square centred on the player. Columns that are not
			// glacier, or whose cell has no flow, are skipped.
			int x = Mth.floor(player.getX() + spread(random, 20d));
			int z = Mth.floor(player.getZ() + spread(random, 20d));
			int surface = Outer.top(level, x, z);
			if (!GlacierOverturn.glacier(level.getBlockState(new BlockPos(x, surface - 1, z)))) continue;
			GlacierOverturn.Flow flow = flow(level, x, z);
			if (flow == NONE) continue;
			// Streaks and glints move along the flow at 0.08 * strength blocks per tick, so they
			// trace the same direction the player is pushed.
			double speed = 0.08d * strength;
			GasGiantsParticle.weather(level, x + random.nextDouble(), surface + 0.1d, z + random.nextDouble(),
					"wind_streak", 2).life(28).size(0.7f).tint(0x5C8CE0).alpha(0.85f).fade(5, 8)
				.motion(flow.dx() * speed, 0d, flow.dz() * speed).spawn();
			if (random.nextInt(3) == 0) GasGiantsParticle.weather(level, x + random.nextDouble(),
					surface + 0.12d, z + random.nextDouble(), "frost_glint", 4).life(30).size(0.22f)
				.tint(0x9CC8FF).alpha(0.95f).fade(4, 8).motion(flow.dx() * speed, 0d, flow.dz() * speed)
				.glow().nearFade().spawn();
		}
	}

	/**
	 * HazeLayers supplies the current layer index and its height above ground (dip) for this
	 * event's start. A negative layer draws nothing; a negative dip skips both the hole glints and
	 * the curtains.
	 */
	private static void haze(ClientLevel level, LocalPlayer player, Events.Active active, long now,
							 float strength, RandomSource random) {
		long start = active.start();
		long layer = HazeLayers.cycle(start, now);
		double dip = HazeLayers.height(start, now);
		if (layer < 0L) return;
		// Samples a 5x5 grid, 10 blocks apart, around the player. For each point HazeLayers.hole
		// gives a hole centre, and glints are ringed 1.7 blocks out, both on the ground and at
		// layer height.
		if (dip >= 0d) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
			Vec3 hole = HazeLayers.hole(start, layer, player.getX() + dx * 10, player.getZ() + dz * 10);
			int floor = Outer.top(level, Mth.floor(hole.x), Mth.floor(hole.z));
			if (random.nextInt(2) == 0) {
				double angle = random.nextDouble() * Math.PI * 2f;
				GasGiantsParticle.weather(level, hole.x + Math.cos(angle) * 1.7d, floor + 0.08d,
					hole.z + Math.sin(angle) * 1.7d, "frost_glint", 4).life(16).size(0.30f).tint(0xBFE0FF)
					.alpha(0.95f).fade(3, 6).glow().nearFade().spawn();
			}
			if (random.nextInt(3) == 0) {
				double angle = random.nextDouble() * Math.PI * 2f;
				GasGiantsParticle.weather(level, hole.x + Math.cos(angle) * 1.7d, floor + dip,
					hole.z + Math.sin(angle) * 1.7d, "frost_glint", 4).life(8).size(0.45f).tint(0xE6F2FF)
					.alpha(1f).fade(2, 4).glow().nearFade().spawn();
			}
		}
		// Curtains only exist while the layer sits at or above the ground.
		if (dip < 0d) return;
		// Curtains and glints sink at 0.0625 blocks per tick; drag 1 keeps that speed for their
		// whole life.
		double rise = 0.125d / 2;
		int curtains = Quality.particles(Math.round(14f * strength));
		// When the player's eyes are below the layer top, curtains turn to face the camera;
		// otherwise they lie flat like a ceiling seen from above.
		boolean within = player.getEyeY() < Outer.top(level, player.getBlockX(), player.getBlockZ()) + dip;
		// Curtains snap to the centres of 6-block cells up to 5 cells away, with ±1.5 blocks of
		// jitter. For example, cellX 10 with nextInt 7 gives (10 + 7 - 5) * 6 + 3 = 75, then ±1.5.
		int cellX = Mth.floor(player.getX() / 6d), cellZ = Mth.floor(player.getZ() / 6d);
		for (int i = 0; i < curtains; i++) {
			double x = (cellX + random.nextInt(11) - 5) * 6d + 3d + spread(random, 1.5d);
			double z = (cellZ + random.nextInt(11) - 5) * 6d + 3d + spread(random, 1.5d);
			// Points inside the current hole are skipped so each hole stays visibly open.
			if (HazeLayers.inHole(start, layer, x, z)) continue;
			int floor = Outer.top(level, Mth.floor(x), Mth.floor(z));
			GasGiantsParticle.weather(level, x, floor + dip, z, "storm_glow", 2)
				.facing(within ? GasGiantsParticle.Facing.CAMERA : GasGiantsParticle.Facing.FLAT)
				.life(24).size(4.2f + random.nextFloat() * 1.2f).tint(0xC8DCFF).alpha(0.55f).fade(5, 8)
				.motion(0d, -rise, 0d).drag(1f).glow().spawn();
			if (random.nextInt(3) == 0) GasGiantsParticle.weather(level, x + spread(random, 2d),
					floor + dip + spread(random, 0.3d), z + spread(random, 2d), "methane_glint", 4)
				.life(20).size(0.2f).tint(0xDCEBFF).alpha(0.95f).fade(2, 6)
				.motion(0d, -rise, 0d).drag(1f).glow().nearFade().spawn();
		}
	}

	/**
	 * Handles each site GeyserRing.near returns for a 96-block radius. Each site has 8 jets, and
	 * each jet is idle or firing according to GeyserRing.firing for this tick.
	 */
	private static void rings(ClientLevel level, LocalPlayer player, Events.Active active, long now,
							  RandomSource random) {
		long start = active.start();
		for (GeyserRing.Site site : GeyserRing.near(start, player.getX(), player.getZ(), 96d)) {
			// Sites within 40 blocks horizontally count as close; close sites get denser columns,
			// mist on every tick, frost and the centre halo.
			boolean close = Math.hypot(site.x() - player.getX(), site.z() - player.getZ()) < 40d;
			for (int jet = 0; jet < 8; jet++) {
				Vec3 mouth = GeyserRing.jet(site, jet);
				int floor = GeyserRing.ground(level, mouth.x, mouth.z);
				// Idle jets show only a faint rising wisp, and only at close sites.
				if (!GeyserRing.firing(site, jet, start, now)) {
					if (close && random.nextInt(3) == 0)
						add(level, BossParticle.Kind.WISP, PINK, 0.5f, mouth.x + spread(random, 0.2d),
							floor + 0.1d, mouth.z + spread(random, 0.2d), 0d, 0.02d, 0d);
					continue;
				}
				int column = Quality.particles(close ? 3 : 1);
				for (int i = 0; i < column; i++)
					add(level, BossParticle.Kind.WISP, PINK, 1f + random.nextFloat() * 0.8f,
						mouth.x + spread(random, 0.3d), floor + random.nextDouble() * 1.5d,
						mouth.z + spread(random, 0.3d),
						spread(random, 0.02d), 0.35d + random.nextDouble() * 0.2d,
						spread(random, 0.02d));
				// nextInt(1) is always 0, so close firing jets emit mist every tick while distant
				// ones emit it one tick in three. The mist drifts with the NitrogenRink wind.
				if (random.nextInt(close ? 1 : 3) == 0)
					add(level, BossParticle.Kind.MIST, SOOT, (float) (2.2d + random.nextDouble() * 1.4d),
						mouth.x + spread(random, 0.4d), floor + 2d + random.nextDouble() * 4d,
						mouth.z + spread(random, 0.4d), NitrogenRink.wind().x * 0.03d, 0.12d,
						NitrogenRink.wind().z * 0.03d);
				if (close && Quality.cue(random))
					add(level, BossParticle.Kind.FROST, 0xFFF0F6, 0.9f, mouth.x + spread(random, 0.3d),
						floor + 0.5d + random.nextDouble() * 3d, mouth.z + spread(random, 0.3d),
						spread(random, 0.04d), 0.4d, spread(random, 0.04d));
			}
			int floor = GeyserRing.ground(level, site.x(), site.z());
			// A site counts as breathing within 60 ticks of its next breath, per
			// GeyserRing.untilBreath.
			boolean breathing = GeyserRing.untilBreath(site, start, now) <= 60L;
			// While breathing, the halo is offered every tick and grows to 3..4.5; otherwise it is
			// offered one tick in four at 1.8. Both cases need glow quality and a close site.
			if (close && Quality.glow() && random.nextInt(breathing ? 1 : 4) == 0)
				add(level, BossParticle.Kind.HALO, 0xFF9AC8, breathing ? 3f + random.nextFloat() * 1.5f : 1.8f,
					site.x(), floor + 0.4d, site.z(), 0d, 0.01d, 0d);
			if (close && breathing)
				add(level, BossParticle.Kind.WISP, PINK, 1.2f, site.x() + spread(random, 0.6d), floor + 0.2d,
					site.z() + spread(random, 0.6d), 0d, 0.08d, 0d);
		}
	}

	/**
	 * Spawns wind-driven wisps on rink surface within an 36x36 square around the player, then a
	 * backward frost spray while the player skates.
	 */
	private static void rink(ClientLevel level, LocalPlayer player, float strength, RandomSource random) {
		int wisps = Quality.particles(Math.round(5f * strength));
		for (int i = 0; i < wisps; i++) {
			int x = Mth.floor(player.getX() + spread(random, 18d));
			int z = Mth.floor(player.getZ() + spread(random, 18d));
			int surface = Outer.top(level, x, z);
			if (!NitrogenRink.surface(level.getBlockState(new BlockPos(x, surface - 1, z)))) continue;
			GasGiantsParticle.weather(level, x + random.nextDouble(), surface + 0.1d,
				z + random.nextDouble(), "methane_wisp", 3).life(50).size(0.6f, 1.4f).tint(0xF8D0DC)
				.alpha(0.35f).fade(10, 20)
				.motion(NitrogenRink.wind().x * 0.03d, 0.006d, NitrogenRink.wind().z * 0.03d).spawn();
		}
		double speed = player.getDeltaMovement().horizontalDistance();
		// Spray needs the player grounded on rink surface with horizontal speed above 0.12 blocks
		// per tick. Particles move opposite the player's motion at 0.4 of its speed.
		if (player.onGround() && speed > 0.12d
			&& NitrogenRink.surface(level.getBlockState(player.getBlockPosBelowThatAffectsMyMovement()))) {
			int spray = Quality.particles(3);
			for (int i = 0; i < spray; i++)
				add(level, BossParticle.Kind.FROST, 0xFFF0F6, 0.7f + random.nextFloat() * 0.5f,
					player.getX() + spread(random, 0.3d), player.getY() + 0.1d, player.getZ() + spread(random, 0.3d),
					-player.getDeltaMovement().x * 0.4d + spread(random, 0.04d), 0.06d + random.nextDouble() * 0.06d,
					-player.getDeltaMovement().z * 0.4d + spread(random, 0.04d));
		}
	}

	/**
	 * Ground burst where a falling block lands. It is skipped when the block is more than 2.5
	 * blocks from its column's top, so blocks stopping off the surface make no crack.
	 */
	private static void impact(ClientLevel level, LocalPlayer player, FallingBlockEntity block,
							   RandomSource random) {
		double x = block.getX(), z = block.getZ();
		int floor = Outer.top(level, Mth.floor(x), Mth.floor(z));
		if (Math.abs(floor - block.getY()) > 2.5d) return;
		for (int i = 0; i < 7; i++) {
			// Seven cracks at evenly spaced angles with up to 0.4 rad jitter, placed 0.4 to 1.5
			// blocks out.
			double angle = Math.PI * 2d * i / 7d + random.nextDouble() * 0.4d;
			double radius = 0.4d + random.nextDouble() * 1.1d;
			flat(level, x + Math.cos(angle) * radius, floor + 0.04d,
					z + Math.sin(angle) * radius, "berg_crack", 3).tint(0xE8DCFF).life(30)
				.size(0.5f + random.nextFloat() * 0.3f).alpha(1f).fade(2, 14).glow().spawn();
		}
		int dust = Quality.cues(12);
		for (int i = 0; i < dust; i++) {
			// Dust is spread evenly around the circle; with 12 puffs the step is 30 degrees, and
			// the puffs move outward along their angle.
			double angle = Math.PI * 2d * i / Math.max(1, dust);
			add(level, BossParticle.Kind.DUST, 0xE6E3DC, 1.8f + random.nextFloat(),
				x + Math.cos(angle) * 0.6d, floor + 0.3d, z + Math.sin(angle) * 0.6d,
				Math.cos(angle) * 0.12d, 0.02d, Math.sin(angle) * 0.12d);
		}
		for (int i = 0; i < Quality.cues(6); i++)
			add(level, BossParticle.Kind.LAMELLA, 0xE6E3DC, 1.1f, x, floor + 0.4d, z,
				spread(random, 0.15d), 0.25d + random.nextDouble() * 0.2d, spread(random, 0.15d));
		add(level, BossParticle.Kind.FLASH, 0xE8DCFF, 2.4f, x, floor + 0.6d, z, 0d, 0d, 0d);
		// Screen shake fades linearly with distance and is zero at 28 blocks or more.
		shake(player.position().distanceTo(new Vec3(x, floor, z)), 0.4f);
	}

	/**
	 * Tracks falling blocks within 96 blocks of the player's box. A landing is detected as a
	 * change from moving down to moving up.
	 */
	private static void rockfall(ClientLevel level, LocalPlayer player, RandomSource random) {
		List<FallingBlockEntity> blocks = level.getEntitiesOfClass(FallingBlockEntity.class,
			player.getBoundingBox().inflate(96d));
		Map<Integer, Boolean> was = new HashMap<>();
		for (FallingBlockEntity block : blocks) {
			double vy = block.getDeltaMovement().y;
			Boolean prior = FALLING.get(block.getId());
			// Above 0.02 vertical speed the sign of vy decides the state; below that the previous
			// state is kept, and an unseen block counts as not falling.
			boolean falling = Math.abs(vy) > 0.02d ? vy < 0d : prior != null && prior;
			// Needs a previous falling state and an upward speed above 0.02. For example, prior
			// true and vy 0.05 fires impact and stores false, so one landing bounce fires once.
			if (prior != null && prior && vy > 0.02d) impact(level, player, block, random);
			was.put(block.getId(), falling);
			// Halo every third tick of the entity's own life.
			if (block.tickCount % 3 == 0)
				add(level, BossParticle.Kind.HALO, 0xB49CF0, 1.5f, block.getX(),
					block.getY() + 0.5d, block.getZ(), 0d, 0d, 0d);
			int trail = Quality.particles(2);
			for (int i = 0; i < trail; i++)
				add(level, BossParticle.Kind.DUST, 0xE6E3DC, 1f + random.nextFloat() * 0.8f,
					block.getX() + spread(random, 0.5d), block.getY() + 0.5d + spread(random, 0.5d),
					block.getZ() + spread(random, 0.5d), 0d, 0d, 0d);
			if (random.nextInt(4) == 0 && Quality.cue(random))
				add(level, BossParticle.Kind.PRISM, 0xB49CF0, 0.8f, block.getX() + spread(random, 0.5d),
					block.getY() + 0.5d + spread(random, 0.5d), block.getZ() + spread(random, 0.5d),
					spread(random, 0.03d), 0.02d, spread(random, 0.03d));
		}
		// Replacing the map with this pass's results forgets blocks that are gone or have left the
		// box.
		FALLING.clear();
		FALLING.putAll(was);
	}

	/**
	 * One queued cue. type picks the handler in signs and data carries its parameters. born is the
	 * game time its timeline starts, and done is a bitmask of one-shot stages already played.
	 * cells, rim, left and right are shapes built on first render and reused afterwards.
	 */
	private static final class Sign {
		final int type;
		final Vec3 at;
		final float angle;
		/**
		 * Mutable because repeated cue calls for the same key overwrite it.
		 */
		int data;
		long born;
		int done;
		@Nullable List<SerenityRift.Cell> cells;
		@Nullable List<BlockPos> rim;
		@Nullable List<Vec3> left, right;

		Sign(int type, Vec3 at, float angle, int data, long born) {
			this.type = type;
			this.at = at;
			this.angle = angle;
			this.data = data;
			this.born = born;
		}

		/**
		 * Returns true only the first time a bit is asked for. For example, done 0 with once(1)
		 * gives true and done 1; once(1) again gives false; once(2) then gives true and done 3.
		 */
		boolean once(int bit) {
			if ((done & bit) != 0) return false;
			done |= bit;
			return true;
		}
	}

	/**
	 * Keys put the sign type at bit 58 and XOR it with the packed block position, so different
	 * types at one block get separate entries.
	 */
	private static final Map<Long, Sign> SIGNS = new HashMap<>();
	private static @Nullable ClientLevel signsLevel;
	/**
	 * rumbleHold lasts one tick and is cleared at the start of signs. rumbleSpike decays by 0.84
	 * each tick and is raised by shake.
	 */
	private static float rumbleHold, rumbleSpike;
	/**
	 * flashSpike decays by 0.70 each tick; flashColour belongs to the strongest flash since the
	 * spike last exceeded it.
	 */
	private static float flashSpike;
	private static int flashColour = 0xFFFFFF;

	/**
	 * Creates or refreshes a sign. aheadTicks moves born back so a cue that arrives late starts
	 * partway through its timeline.
	 */
	public static void cue(ClientLevel level, int rgb, float yaw, double x, double y, double z,
							double aheadTicks, double headPitch, double spin) {
		// Signs from another level are dropped before the new one is stored.
		if (signsLevel != level) {
			SIGNS.clear();
			signsLevel = level;
		}
		// top byte of rgb carries the sign type, the low 24 bits its data
		int type = rgb >>> 24;
		// For example, game time 1000 with aheadTicks 12.4 gives born 988, so the sign is at age
		// 12 now. A negative aheadTicks puts born in the future, and dome uses that negative age
		// for its wind-up.
		long born = level.getGameTime() - Math.round(aheadTicks);
		long key = ((long) type << 58) ^ BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		Sign sign = SIGNS.get(key);
		if (sign == null) SIGNS.put(key, new Sign(type, new Vec3(x, y, z), yaw, rgb & 0xFFFFFF, born));
		else {
			// born only moves when it differs by more than 4 ticks, so repeated cues do not jitter
			// the timeline. For example, a stored 988 stays put for a new 990.
			if (Math.abs(sign.born - born) > 4L) sign.born = born;
			sign.data = rgb & 0xFFFFFF;
		}
	}

	/**
	 * Runs once per tick: decays the screen effects, expires old signs, and renders the ones
	 * within range.
	 */
	private static void signs(ClientLevel level, LocalPlayer player, long now, RandomSource random) {
		// Hold is rebuilt each tick by the handlers, while spikes decay geometrically; for
		// example, a flash of 0.7 becomes 0.49 the next tick.
		rumbleHold = 0f;
		rumbleSpike *= 0.84f;
		flashSpike *= 0.70f;
		if (SIGNS.isEmpty()) return;
		if (signsLevel != level) {
			SIGNS.clear();
			return;
		}
		var it = SIGNS.values().iterator();
		while (it.hasNext()) {
			Sign sign = it.next();
			long age = now - sign.born;
			// Lifetimes: type 1 until age 580, type 2 until 720, type 3 until 190, type 4 until
			// 370 or until its done bit 2 is set. Unknown types expire at once.
			boolean alive = switch (sign.type) {
				case 1 -> age < 520L + 60L;
				case 2 -> age < 260L + 400L + 60L;
				case 3 -> age < 120L + 60L + 10L;
				case 4 -> age < 360L + 10L && (sign.done & 2) == 0;
				default -> false;
			};
			// Signs more than 200 ticks in the future are dropped as well.
			if (!alive || age < -200L) {
				it.remove();
				// Removing a type 2 sign also clears the crack overlays that dome placed on the
				// shell blocks.
				if (sign.type == 2) uncrack(level, sign);
				continue;
			}
			double range = player.position().distanceTo(sign.at);
			// Signs beyond 112 blocks stay alive and keep aging but draw nothing, so a player who
			// returns joins them mid-timeline.
			if (range > 112d) continue;
			switch (sign.type) {
				case 1 -> rift(level, player, sign, age, range, random);
				case 2 -> dome(level, player, sign, age, range, random);
				case 3 -> stitch(level, player, sign, age, range, random);
				case 4 -> pocket(level, sign, age, range, random);
				default -> {
				}
			}
		}
	}

	/**
	 * Called by MomentScene; passes on the larger of hold and spike rumble, and the flash only
	 * above its small threshold.
	 */
	private static void feed(MomentScene.Mix mix, ClientLevel level, Vec3 eye, float partial) {
		float rumble = Math.max(rumbleHold, rumbleSpike);
		if (rumble > 0.004f) mix.rumble(rumble);
		if (flashSpike > 0.01f) mix.flash(flashSpike, flashColour);
	}

	/**
	 * Linear falloff reaching zero at 28 blocks. For example, range 7 with scale 0.8 gives 0.8 *
	 * 0.75 = 0.6.
	 */
	private static float near(double range, float scale) {
		return scale * (float) Mth.clamp(1d - range / 28d, 0d, 1d);
	}

	/**
	 * Keeps the strongest request in a tick instead of summing, so overlapping sources cannot
	 * stack past their own peaks.
	 */
	private static void shake(double range, float scale) {
		rumbleSpike = Math.max(rumbleSpike, near(range, scale));
	}

	private static void hold(double range, float scale) {
		rumbleHold = Math.max(rumbleHold, near(range, scale));
	}

	/**
	 * Falls off over 14 blocks, half the rumble distance. For example, range 7 with peak 0.3 gives
	 * 0.15. The colour changes only when this flash beats the current spike.
	 */
	private static void flash(double range, float peak, int rgb) {
		float value = peak * (float) Mth.clamp(1d - range / 14d, 0d, 1d);
		if (value > flashSpike) {
			flashSpike = value;
			flashColour = rgb;
		}
	}

	/**
	 * Returns an unspawned flat GasGiantsParticle; each caller chains its settings and calls
	 * spawn.
	 */
	private static GasGiantsParticle flat(ClientLevel level, double x, double y, double z, String texture,
								   int frames) {
		return new GasGiantsParticle(level, x, y, z, texture, frames).facing(GasGiantsParticle.Facing.FLAT);
	}

	private static final int RIFT_GLOW = 0x5CB4FF;
	private static final int RIFT_DUST = 0xC4CAD2;
	private static final int BRINE = 0xDCF2FF;

	/**
	 * Type 1 sign timeline. Ages 0..59 are a growing spark line. The first render between 60 and
	 * 79 plays a burst. Steam and rim frost run until 500, and the last 60 ticks of that stretch
	 * widen the rim cracks. Another burst comes at 500, then fading core cracks until 560.
	 */
	private static void rift(ClientLevel level, LocalPlayer player, Sign sign, long age, double range,
							 RandomSource random) {
		// The shape is built on first render; an empty result returns and is retried next tick.
		// The final flag passed to shape is true only for ages 60..499.
		if (sign.cells == null) {
			// Data layout: reach is the low 5 bits (0..31), depth the next 3 (0..7), and seed
			// bits 8..23.
			int reach = sign.data & 0x1F;
			// For example, data 1898 = (7 << 8) | (3 << 5) | 10 gives reach 10, depth 3 and seed
			// 7.
			int depth = sign.data >> 5 & 0x07;
			int seed = sign.data >> 8 & 0xFFFF;
			List<SerenityRift.Cell> cells = SerenityRift.shape(level, sign.at, sign.angle, reach, depth, seed, age >= 60L && age < 500L);
			if (cells.isEmpty()) return;
			sign.cells = cells;
			// taken starts as the shape's own columns. Each horizontal neighbour not yet taken is
			// added to rim once, at the top of the cell that found it, because HashSet.add returns
			// false for duplicates.
			Set<Long> taken = new HashSet<>();
			for (SerenityRift.Cell cell : sign.cells) taken.add(BlockPos.asLong(cell.x(), 0, cell.z()));
			List<BlockPos> rim = new ArrayList<>();
			for (SerenityRift.Cell cell : sign.cells) for (Direction side : Direction.Plane.HORIZONTAL) {
				int nx = cell.x() + side.getStepX(), nz = cell.z() + side.getStepZ();
				if (taken.add(BlockPos.asLong(nx, 0, nz))) rim.add(new BlockPos(nx, cell.top(), nz));
			}
			sign.rim = rim;
		}
		List<SerenityRift.Cell> cells = sign.cells;
		List<BlockPos> rim = sign.rim;
		if (cells.isEmpty() || rim == null) return;
		int reach = sign.data & 0x1F;
		// Unit vector along the sign's angle, used to measure how far a cell lies along the rift
		// axis.
		float sideX = Mth.cos(sign.angle), sideZ = Mth.sin(sign.angle);
		long pulse = 60L, quake = 500L;
		if (age < pulse) {
			float swell = Math.max(0f, (float) age / pulse);
			// Half-length of the lit line. For example, reach 9 at age 30 gives swell 0.5, a
			// factor of min(1, 0.2 + 0.65) = 0.85, and string 8.5.
			double string = (reach + 1d) * Math.min(1d, 0.2d + swell * 1.3d);
			int sparks = Math.max(2, Quality.cues(Math.round(6f + 10f * swell)));
			for (int i = 0; i < sparks; i++) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				// Projects the cell centre onto the axis; cells beyond string are skipped, so
				// sparks spread outward from the centre as swell grows.
				if (Math.abs((cell.x() + 0.5d - sign.at.x) * sideX + (cell.z() + 0.5d - sign.at.z) * sideZ)
					> string) continue;
				flat(level, cell.x() + random.nextDouble(), cell.top() + 1.03d, cell.z() + random.nextDouble(),
					"berg_crack", 3).life(10 + random.nextInt(8)).size(0.45f + random.nextFloat() * 0.35f)
					.alpha(0.75f + 0.25f * swell).fade(2, 4).glow().spawn();
			}
			if (age % 3L == 0L) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				add(level, BossParticle.Kind.HALO, RIFT_GLOW, 1.2f + swell * 1.6f, cell.x() + 0.5d,
					cell.top() + 1.1d, cell.z() + 0.5d, 0d, 0d, 0d);
			}
			if (random.nextFloat() < swell * 0.8f) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				new GasGiantsParticle(level, cell.x() + random.nextDouble(), cell.top() + 1.05d,
					cell.z() + random.nextDouble(), "berg_vapor", 3).life(30).size(0.5f, 1.3f).alpha(0.45f)
					.fade(6, 12).motion(0d, 0.03d, 0d).drag(1f).nearFade().spawn();
			}
			if (random.nextInt(3) == 0) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				add(level, BossParticle.Kind.SHARD, 0xDDEFFF, 0.7f, cell.x() + random.nextDouble(),
					cell.top() + 1.05d, cell.z() + random.nextDouble(), spread(random, 0.04d),
					0.12d + random.nextDouble() * 0.12d * (1d + swell), spread(random, 0.04d));
			}
			// Rumble holds at 0.05 rising to 0.27 as the pulse completes.
			hold(range, 0.05f + 0.22f * swell);
			return;
		}
		// once is checked before the age, so a sign first rendered after age 79 marks this burst
		// done without playing it.
		if (sign.once(1) && age < pulse + 20L) {
			// Quality sets the stride over cells: every third on low, every cell on high, every
			// second otherwise.
			int every = Quality.low() ? 3 : Quality.high() ? 1 : 2;
			for (int i = 0; i < cells.size(); i += every) {
				SerenityRift.Cell cell = cells.get(i);
				// Alternating cells throw shards to opposite sides, perpendicular to the axis via
				// (-sideZ, sideX).
				double lurch = (i % 2 == 0 ? 1d : -1d) * 0.12d;
				add(level, BossParticle.Kind.DUST, RIFT_DUST, 2.2f + random.nextFloat(), cell.x() + 0.5d,
					cell.top() + 0.6d, cell.z() + 0.5d, spread(random, 0.05d),
					0.08d + random.nextDouble() * 0.1d, spread(random, 0.05d));
				add(level, BossParticle.Kind.SHARD, 0xE8F6FF, 1f, cell.x() + 0.5d, cell.top() + 0.8d,
					cell.z() + 0.5d, -sideZ * lurch + spread(random, 0.05d),
					0.3d + random.nextDouble() * 0.25d, sideX * lurch + spread(random, 0.05d));
				new GasGiantsParticle(level, cell.x() + 0.5d, cell.top() - cell.depth() + 1.5d, cell.z() + 0.5d,
					"berg_vapor", 3).life(36).size(0.9f, 2.2f).alpha(0.55f).fade(4, 14)
					.motion(0d, 0.12d, 0d).drag(0.97f).nearFade().spawn();
			}
			SerenityRift.Cell mid = cells.get(cells.size() / 2);
			add(level, BossParticle.Kind.FLASH, 0xBFE8FF, 5f, sign.at.x, mid.top() - mid.depth() + 1.5d,
				sign.at.z, 0d, 0d, 0d);
			shake(range, 0.7f);
			flash(range, 0.22f, 0xCFEFFF);
		}
		if (age < quake) {
			// The last 60 ticks before the quake open the rift; open runs 0..1. For example, age
			// 470 gives 0.5.
			boolean opening = age >= quake - 60L;
			float open = opening ? (age - (quake - 60L)) / 60f : 0f;
			int breath = Quality.particles(opening ? 1 : 3);
			for (int i = 0; i < breath; i++) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				new GasGiantsParticle(level, cell.x() + random.nextDouble(), cell.top() - cell.depth() + 1.2d,
					cell.z() + random.nextDouble(), "berg_vapor", 3).life(46).size(0.8f, 2.1f).alpha(0.5f)
					.fade(8, 16).motion(spread(random, 0.01d), 0.06d + random.nextDouble() * 0.03d,
						spread(random, 0.01d)).drag(1f).nearFade().spawn();
			}
			int flicker = Math.max(1, Quality.particles(2));
			for (int i = 0; i < flicker; i++) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				add(level, BossParticle.Kind.HALO, RIFT_GLOW, 1.8f + random.nextFloat() * 1f, cell.x() + 0.5d,
					cell.top() - cell.depth() + 1.2d, cell.z() + 0.5d, 0d, 0d, 0d);
				GasGiantsParticle.weather(level, cell.x() + random.nextDouble(),
					cell.top() - cell.depth() + 1.03d, cell.z() + random.nextDouble(), "frost_glint", 4)
					.life(20).size(0.2f).tint(0x9FE0FF).alpha(1f).fade(3, 8).motion(0d, 0.02d, 0d).drag(1f)
					.glow().nearFade().spawn();
			}
			if (age % 5L == 0L) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				add(level, BossParticle.Kind.SHAFT, 0x8ED4FF, 2.6f + random.nextFloat(), cell.x() + 0.5d,
					cell.top() - cell.depth() + 2.4d, cell.z() + 0.5d, 0d, 0d, 0d);
			}
			int frost = Quality.particles(2);
			for (int i = 0; i < frost; i++) {
				BlockPos spot = rim.get(random.nextInt(rim.size()));
				int top = Outer.top(level, spot.getX(), spot.getZ());
				// Rim spots whose current ground is more than one block from the recorded height
				// are skipped, so frost is not left floating.
				if (Math.abs(top - 1 - spot.getY()) > 1) continue;
				flat(level, spot.getX() + random.nextDouble(), top + 0.03d, spot.getZ() + random.nextDouble(),
					"frost_rime", 3).life(60).size(0.45f + random.nextFloat() * 0.30f).alpha(0.95f)
					.fade(10, 16).spawn();
				if (random.nextInt(3) == 0) GasGiantsParticle.weather(level, spot.getX() + random.nextDouble(),
						top + 0.1d, spot.getZ() + random.nextDouble(), "frost_glint", 4).life(18)
					.size(0.18f).tint(0xCFEFFF).alpha(1f).fade(3, 6).glow().nearFade().spawn();
			}
			// Brine bursts fall on ages where (age + data) is a multiple of 23, so signs with
			// different data do not burst in step.
			if (!opening && (age + sign.data) % 23L == 0L) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				double bottom = cell.top() - cell.depth() + 1.1d;
				int drip = Quality.cues(10);
				for (int i = 0; i < drip; i++) add(level, BossParticle.Kind.DRIP, BRINE, 1.2f,
					cell.x() + 0.5d, bottom, cell.z() + 0.5d, spread(random, 0.07d),
					0.35d + random.nextDouble() * 0.25d, spread(random, 0.07d));
				add(level, BossParticle.Kind.WISP, 0xE6F4FF, 1.4f, cell.x() + 0.5d, bottom + 0.3d,
					cell.z() + 0.5d, 0d, 0.06d, 0d);
				add(level, BossParticle.Kind.HOAR, BRINE, 1f, cell.x() + 0.5d, bottom + 1d,
					cell.z() + 0.5d, spread(random, 0.05d), 0.2d, spread(random, 0.05d));
			}
			// Silt falls from the rim every tick while opening, otherwise one tick in five.
			if (random.nextInt(opening ? 1 : 5) == 0) {
				BlockPos spot = rim.get(random.nextInt(rim.size()));
				add(level, BossParticle.Kind.SILT, 0xC8D0DA, 1.2f, spot.getX() + 0.5d + spread(random, 0.5d),
					spot.getY() + 0.9d, spot.getZ() + 0.5d + spread(random, 0.5d), 0d, -0.02d, 0d);
			}
			if (opening) {
				// Rim forks grow from 4 toward 12 requested as the rift opens, with a floor of
				// two.
				int fork = Math.max(2, Quality.cues(Math.round(4f + 8f * open)));
				for (int i = 0; i < fork; i++) {
					BlockPos spot = rim.get(random.nextInt(rim.size()));
					int top = Outer.top(level, spot.getX(), spot.getZ());
					GasGiantsParticle.weather(level, spot.getX() + random.nextDouble(), top + 0.04d,
						spot.getZ() + random.nextDouble(), "storm_fork", 3)
						.facing(GasGiantsParticle.Facing.FLAT).tint(0xFFB090).life(8)
						.size(0.5f + random.nextFloat() * 0.4f).alpha(1f).fade(1, 4).glow().spawn();
					GasGiantsParticle.weather(level, spot.getX() + random.nextDouble(), top + 0.05d,
						spot.getZ() + random.nextDouble(), "rock_crack", 3)
						.facing(GasGiantsParticle.Facing.FLAT).life(8).size(0.5f + random.nextFloat() * 0.3f)
						.alpha(0.9f).fade(1, 4).glow().spawn();
				}
				if (random.nextInt(2) == 0) {
					BlockPos spot = rim.get(random.nextInt(rim.size()));
					// Shards drift toward the sign centre at 0.02 per block of offset.
					add(level, BossParticle.Kind.SHARD, 0xD8E4F0, 1f, spot.getX() + 0.5d,
						spot.getY() + 1.1d, spot.getZ() + 0.5d, (sign.at.x - spot.getX()) * 0.02d, 0.1d,
						(sign.at.z - spot.getZ()) * 0.02d);
					add(level, BossParticle.Kind.DUST, RIFT_DUST, 1.4f, spot.getX() + 0.5d,
						spot.getY() + 1.0d, spot.getZ() + 0.5d, 0d, 0.02d, 0d);
				}
				hold(range, 0.12f + 0.4f * open);
			}
			return;
		}
		// Quake burst; as with the first burst, once is checked before the age window.
		if (sign.once(2) && age < quake + 20L) {
			int every = Quality.low() ? 3 : Quality.high() ? 1 : 2;
			for (int i = 0; i < cells.size(); i += every) {
				SerenityRift.Cell cell = cells.get(i);
				double lurch = (i % 2 == 0 ? 1d : -1d) * (0.10d + random.nextDouble() * 0.1d);
				add(level, BossParticle.Kind.DUST, RIFT_DUST, 2.6f + random.nextFloat(), cell.x() + 0.5d,
					cell.top() + 1d, cell.z() + 0.5d, -sideZ * lurch, 0.12d + random.nextDouble() * 0.12d,
					sideX * lurch);
				add(level, BossParticle.Kind.SHARD, 0xE8F6FF, 1.1f, cell.x() + 0.5d, cell.top() + 1.2d,
					cell.z() + 0.5d, -sideZ * lurch * 1.5d, 0.35d + random.nextDouble() * 0.3d,
					sideX * lurch * 1.5d);
			}
			SerenityRift.Cell mid = cells.get(cells.size() / 2);
			add(level, BossParticle.Kind.FLASH, 0xEAF6FF, 6f, sign.at.x, mid.top() + 1.4d, sign.at.z,
				0d, 0d, 0d);
			shake(range, 0.85f);
			flash(range, 0.30f, 0xEAF6FF);
		}
		if (age < quake + 60L) {
			// fade drops from 1 to near 0 over the 60 ticks after the quake, and so does the echo
			// count.
			float fade = 1f - (age - quake) / 60f;
			int echo = Quality.cues(Math.round(5f * fade) + 1);
			for (int i = 0; i < echo; i++) {
				SerenityRift.Cell cell = cells.get(random.nextInt(cells.size()));
				// Only core cells get echo cracks, drawn on the current ground top.
				if (!cell.core()) continue;
				int top = Outer.top(level, cell.x(), cell.z());
				flat(level, cell.x() + random.nextDouble(), top + 0.03d, cell.z() + random.nextDouble(),
					"berg_crack", 3).life(12).size(0.5f + random.nextFloat() * 0.3f).alpha(0.9f * fade)
					.fade(2, 6).glow().spawn();
			}
		}
	}

	private static final int TRAP_GLOW = 0x9CD8FF;
	private static final int THOLIN = 0xC0583C;

	/**
	 * Type 2 sign timeline. Negative ages are a wind-up drawing motes into a point 1.2 above the
	 * sign. Age 0..19 plays a shell burst once, and 0..399 a steady glow. Ages 400..699 open the
	 * shell with drips, plus crack overlays from 620. A one-shot shatter follows at 700.
	 */
	private static void dome(ClientLevel level, LocalPlayer player, Sign sign, long age, double range,
							 RandomSource random) {
		Vec3 look = new Vec3(sign.at.x, sign.at.y + 1.2d, sign.at.z);
		BlockPos trap = BlockPos.containing(sign.at);
		if (age < 0L) {
			// draw is 0 at age -50 and 1 at age 0; for example, age -25 gives 0.5.
			float draw = 1f + age / 50f;
			int on = Math.max(3, Quality.cues(9));
			for (int i = 0; i < on; i++) {
				double angle = random.nextDouble() * Math.PI * 2d, radius = 1.8d + random.nextDouble() * 1.4d;
				double x = look.x + Math.cos(angle) * radius, y = sign.at.y + 0.40d + random.nextDouble() * 3.2d,
					z = look.z + Math.sin(angle) * radius;
				// Velocity is the offset to the look point divided by the 14-tick life plus a
				// tangential swirl. Drag 1 keeps it constant, so each mote reaches the point about
				// as it expires.
				int hold = 14;
				// tangential push so the motes spiral inwards
				double vx = -Math.sin(angle) * 0.09d,
					vz = Math.cos(angle) * 0.09d;
				GasGiantsParticle.weather(level, x, y, z, "frost_glint", 4).life(hold).size(0.32f, 0.10f)
					.tint(0xDCEFFF).alpha(1f).fade(2, 3)
					.motion((look.x - x) / hold + vx, (look.y - y) / hold,
						(look.z - z) / hold + vz).drag(1f).glow().nearFade().spawn();
				if (i % 3 == 0)
					add(level, BossParticle.Kind.FROST, 0xE8F6FF, 1.3f, x, y, z,
						(look.x - x) / hold + vx, (look.y - y) / hold + 0.02d, (look.z - z) / hold + vz);
			}
			for (int i = 0; i < Math.max(1, Quality.cues(3)); i++)
				add(level, BossParticle.Kind.RIME, 0xE8F2FF, 1.2f, look.x + spread(random, 1.4d),
					look.y + 2.4d + random.nextDouble(), look.z + spread(random, 1.4d), 0d, -0.06d, 0d);
			for (int i = 0; i < 2; i++) {
				double angle = random.nextDouble() * Math.PI * 2d;
				flat(level, look.x + Math.cos(angle) * 1.6d, sign.at.y + 0.03d, look.z + Math.sin(angle) * 1.6d,
					"frost_rime", 3).life(22).size(0.45f).alpha(1f).fade(3, 8).spawn();
			}
			if (age % 4L == 0L) {
				for (int i = 0; i < 12; i++) {
					// Every 4 ticks a ring of 12 gleams is drawn, rotating 0.08 rad per tick of
					// age.
					double angle = Math.PI * 2d * i / 12d + age * 0.08d;
					add(level, BossParticle.Kind.GLEAM, 0xE8F2FF, 0.9f, look.x + Math.cos(angle) * 1.5d,
						sign.at.y + 0.1d, look.z + Math.sin(angle) * 1.5d, 0d, 0d, 0d);
				}
				add(level, BossParticle.Kind.HALO, 0xBFD8FF, 1.2f + draw * 2.6f, look.x, look.y, look.z, 0d, 0d, 0d);
				add(level, BossParticle.Kind.SHAFT, 0xCFE8FF, 1.5f + draw * 2f, look.x, look.y + 1.4d, look.z, 0d, 0d, 0d);
			}
			// In the last 15 ticks of the wind-up each shell offset gets a glint one time in
			// three.
			if (age > -16L) for (int[] o : ColdTrap.SHELL) if (random.nextInt(3) == 0)
				GasGiantsParticle.weather(level, trap.getX() + o[0] + 0.5d + spread(random, 0.5d),
					trap.getY() + o[1] + 0.5d + spread(random, 0.5d), trap.getZ() + o[2] + 0.5d + spread(random, 0.5d),
					"frost_glint", 4).life(10).size(0.22f).tint(0xEAF6FF).alpha(1f).fade(2, 4).glow().nearFade().spawn();
			hold(range, 0.04f * draw);
			return;
		}
		// shut means the player is within 1.6 blocks; the burst particle is then smaller but the
		// screen flash stronger, and the pulsing halo is skipped.
		boolean shut = range < 1.6d;
		if (sign.once(1) && age < 20L) {
			add(level, BossParticle.Kind.FLASH, 0xCFEFFF, shut ? 2f : 3.6f, look.x, look.y, look.z, 0d, 0d, 0d);
			for (int[] o : ColdTrap.SHELL) {
				double px = trap.getX() + o[0] + 0.5d, py = trap.getY() + o[1] + 0.5d, pz = trap.getZ() + o[2] + 0.5d;
				add(level, BossParticle.Kind.SHARD, 0xCFEFFF, 1f, px, py, pz,
					o[0] * 0.1d + spread(random, 0.05d), 0.12d + random.nextDouble() * 0.15d, o[2] * 0.1d + spread(random, 0.05d));
			}
			int spokes = Quality.particles(12);
			for (int i = 0; i < spokes; i++) {
				double angle = Math.PI * 2d * i / Math.max(1, spokes);
				add(level, BossParticle.Kind.WISP, 0xDCE8FF, 1.6f, look.x + Math.cos(angle) * 1.6d, sign.at.y + 0.2d,
					look.z + Math.sin(angle) * 1.6d, Math.cos(angle) * 0.06d, 0.01d, Math.sin(angle) * 0.06d);
			}
			shake(range, 0.35f);
			flash(range, shut ? 0.35f : 0.12f, 0xCFEFFF);
		}
		if (age < 400L + 300L) {
			boolean opening = age >= 400L;
			if (age % 6L == 0L && !shut)
				add(level, BossParticle.Kind.HALO, opening ? 0xFF9A70 : TRAP_GLOW,
					3f + (0.5f + 0.5f * Mth.sin(age * 0.18f)) * 1.2f, look.x, look.y, look.z, 0d, 0d, 0d);
			int motes = Quality.particles(opening ? 1 : 3);
			for (int i = 0; i < motes; i++) {
				int[] o = ColdTrap.SHELL[random.nextInt(ColdTrap.SHELL.length)];
				double x = trap.getX() + o[0] + 0.5d, y = trap.getY() + o[1] + 0.5d, z = trap.getZ() + o[2] + 0.5d;
				// Motes sit just off a random face of a shell block. The y offset uses abs, so
				// only top faces are chosen on that axis.
				int face = random.nextInt(3);
				double off = (random.nextBoolean() ? 0.52d : -0.52d);
				GasGiantsParticle.weather(level, x + (face == 0 ? off : spread(random, 0.5d)),
					y + (face == 1 ? Math.abs(off) : spread(random, 0.5d)),
					z + (face == 2 ? off : spread(random, 0.5d)), "frost_glint", 4).life(16).size(0.16f)
					.tint(opening ? 0xFFC8B0 : 0xE6F6FF).alpha(1f).fade(3, 6).glow().nearFade().spawn();
			}
			if (!opening && random.nextInt(2) == 0) {
				double angle = random.nextDouble() * Math.PI * 2d, radius = 1.6d + random.nextDouble() * 1.4d;
				double x = look.x + Math.cos(angle) * radius, z = look.z + Math.sin(angle) * radius;
				int top = Outer.top(level, Mth.floor(x), Mth.floor(z));
				if (Math.abs(top - sign.at.y) <= 1d)
					flat(level, x, top + 0.03d, z, "frost_rime", 3).life(70)
						.size(0.5f + random.nextFloat() * 0.3f).alpha(0.95f).fade(12, 20).spawn();
			}
			if (age % 3L == 0L) {
				double angle = random.nextDouble() * Math.PI * 2d;
				add(level, BossParticle.Kind.WISP, opening ? 0xE8C8C0 : 0xDCE8FF, 1.2f,
					look.x + Math.cos(angle) * 1.6d, sign.at.y + 0.2d, look.z + Math.sin(angle) * 1.6d,
					Math.cos(angle) * 0.025d, 0.004d, Math.sin(angle) * 0.025d);
			}
			if (opening) {
				if (sign.once(2) && age < 420L) {
					add(level, BossParticle.Kind.HALO, 0xFF8160, 4f, look.x, look.y, look.z, 0d, 0d, 0d);
					for (int i = 0; i < Quality.particles(10); i++) add(level, BossParticle.Kind.DUST, THOLIN, 1.4f,
						look.x + spread(random, 1.2d), look.y + spread(random, 1.0d), look.z + spread(random, 1.2d),
						spread(random, 0.03d), 0.02d, spread(random, 0.03d));
				}
				// Drip chance rises from 0.25 to 0.85 across the opening. Shell pieces above the
				// centre drip every time they are picked, the rest only one time in three.
				if (random.nextFloat() < 0.25f + 0.6f * ((age - 400L) / 300f)) {
					int[] o = ColdTrap.SHELL[random.nextInt(ColdTrap.SHELL.length)];
					if (o[1] > 0 || random.nextInt(3) == 0)
						add(level, BossParticle.Kind.DRIP, 0xB85A3A, 1f,
							trap.getX() + o[0] + 0.5d + spread(random, 0.45d), trap.getY() + o[1] - 0.02d,
							trap.getZ() + o[2] + 0.5d + spread(random, 0.45d), 0d, 0d, 0d);
				}
				if (random.nextInt(4) == 0)
					add(level, BossParticle.Kind.DUST, THOLIN, 1f, look.x + spread(random, 1.3d),
						look.y + spread(random, 1.0d), look.z + spread(random, 1.3d), 0d, 0.015d, 0d);
				// Cracks start 220 ticks into the opening and update every 8 ticks. The stage is
				// since * 10 / 80 capped at 9; for example, since 40 gives stage 5.
				long since = age - (400L + 220L);
				if (since >= 0L && since % 8L == 0L) {
					int crack = (int) Math.min(9L, since * 10L / 80L);
					for (int i = 0; i < ColdTrap.SHELL.length; i++) {
						int[] o = ColdTrap.SHELL[i];
						BlockPos piece = trap.offset(o[0], o[1], o[2]);
						// Only shell positions that still hold a block get an overlay.
						if (!level.getBlockState(piece).isAir()) level.destroyBlockProgress(crackId(sign, i), piece, crack);
					}
					hold(range, 0.05f);
				}
			}
			return;
		}
		// Final shatter removes the overlay first; signs calls uncrack again when the sign expires
		// at 720.
		if (sign.once(4)) {
			uncrack(level, sign);
			for (int[] o : ColdTrap.SHELL) {
				double px = trap.getX() + o[0] + 0.5d, py = trap.getY() + o[1] + 0.5d, pz = trap.getZ() + o[2] + 0.5d;
				add(level, BossParticle.Kind.SHARD, 0xC86848, 1f, px, py, pz, o[0] * 0.08d + spread(random, 0.05d),
					0.1d + random.nextDouble() * 0.12d, o[2] * 0.08d + spread(random, 0.05d));
				add(level, BossParticle.Kind.DUST, THOLIN, 1.6f, px, py, pz, 0d, 0.02d, 0d);
			}
			add(level, BossParticle.Kind.WISP, 0xE8D0C8, 2f, look.x, look.y, look.z, 0d, 0.04d, 0d);
			shake(range, 0.2f);
		}
	}

	// breaker ids for the shell's crack overlay, kept negative so they never meet entity ids
	private static int crackId(Sign sign, int cell) {
		// Each sign gets a block of 16 ids from its low 16 data bits, offset by the shell index.
		// For example, low bits 5 and cell 2 give -0x4F80000 - 80 - 2. Ids stay distinct between
		// signs only while the shell has at most 16 pieces.
		return -0x4F80000 - (sign.data & 0xFFFF) * 16 - cell;
	}

	/**
	 * Progress -1 removes the overlay for each shell position under the same id crackId produced.
	 */
	private static void uncrack(ClientLevel level, Sign sign) {
		BlockPos centre = BlockPos.containing(sign.at);
		for (int i = 0; i < ColdTrap.SHELL.length; i++) {
			int[] o = ColdTrap.SHELL[i];
			level.destroyBlockProgress(crackId(sign, i), centre.offset(o[0], o[1], o[2]), -1);
		}
	}

	private static final int SEAM = 0xC8A0FF;
	private static final int SEAM_DEEP = 0x7A3CE0;
	private static final int SEAM_BRIGHT = 0xEEE4FF;

	/**
	 * Type 3 sign timeline: two arms are built once from ChevronStitch.arm at the angle plus and
	 * minus a splay. Ages 0..59 light them, 60..139 charge them, the first render in 140..159
	 * plays a burst, and the arms glow out by 180.
	 */
	private static void stitch(ClientLevel level, LocalPlayer player, Sign sign, long age, double range,
							   RandomSource random) {
		if (sign.left == null || sign.right == null) {
			int reach = sign.data & 0x1F;
			// Splay is bits 5..14 divided by 1000; for example, 350 gives 0.35 added to and
			// subtracted from the sign's angle.
			float splay = (sign.data >> 5 & 0x3FF) / 1000f;
			sign.left = ChevronStitch.arm(level, sign.at, sign.angle - splay, reach);
			sign.right = ChevronStitch.arm(level, sign.at, sign.angle + splay, reach);
		}
		long swell = 60L, burst = 140L;
		Vec3 sparking = sign.at;
		if (age < burst) {
			boolean charged = age >= swell;
			float charge = charged ? (age - swell) / 80f : 0f;
			// Fraction of each arm lit, reaching 1 at age 16; for example, age 7 gives 0.5.
			float spread = Math.min(1f, (age + 2L) / 18f);
			// Interpolation step along each segment: one glow per segment on low quality, two
			// otherwise.
			double every = Quality.low() ? 1.0d : 0.5d;
			boolean spark = age % 3L == 0L;
			for (List<Vec3> arm : List.of(sign.left, sign.right)) {
				int lit = Math.round(arm.size() * spread);
				if (spark) {
					Vec3 prev = sparking;
					for (int i = 0; i < lit; i++) {
						Vec3 vein = arm.get(i);
						// Each glow is turned to point from the previous point (the sign itself
						// for the first) toward this one.
						float heading = (float) Math.atan2(-(vein.z - prev.z), vein.x - prev.x);
						for (double t = 0d; t < 1d; t += every)
							GasGiantsParticle.weather(level, Mth.lerp(t, prev.x, vein.x), Math.max(prev.y, vein.y) + 0.04d,
								Mth.lerp(t, prev.z, vein.z), "seam_glow", 2).flat(heading)
								.tint(charged ? SEAM_BRIGHT : SEAM).life(4).size(charged ? 0.85f : 0.75f)
								.alpha(1f).fade(0, 1).frames(2).glow().spawn();
						if (random.nextInt(3) == 0)
							GasGiantsParticle.weather(level, vein.x + spread(random, 0.4d), vein.y + 0.05d,
								vein.z + spread(random, 0.4d), "storm_fork", 3).facing(GasGiantsParticle.Facing.FLAT)
								.tint(SEAM).life(6).size(0.4f).alpha(0.9f).fade(0, 2).glow().spawn();
						prev = vein;
					}
				}
				// No flurry when nothing is lit, which keeps nextInt(lit) from being called with
				// zero; Random.nextInt throws on a bound of zero.
				int flurry = lit == 0 ? 0 : Math.max(1, Quality.particles(4));
				for (int i = 0; i < flurry; i++) {
					Vec3 vein = arm.get(random.nextInt(lit));
					GasGiantsParticle.weather(level, vein.x + spread(random, 0.3d), vein.y + 0.1d, vein.z + spread(random, 0.3d),
						"frost_glint", 4).life(20).size(0.20f, 0.08f).tint(charged ? SEAM_BRIGHT : SEAM)
						.alpha(1f).fade(2, 8).motion(0d, 0.05d, 0d).drag(1f).glow().nearFade().spawn();
				}
				if (age % 8L == 0L) for (int i = 0; i < lit; i += 2) {
					Vec3 vein = arm.get(i);
					add(level, BossParticle.Kind.HALO, SEAM_DEEP, charged ? 1.6f : 1.3f, vein.x, vein.y + 0.12d, vein.z, 0d, 0d, 0d);
				}
				if (age % 10L == 0L) for (int i = 3; i < lit; i += 4) {
					Vec3 vein = arm.get(i);
					add(level, BossParticle.Kind.RUNE, SEAM_DEEP, 1.3f, vein.x, vein.y + 0.15d, vein.z, 0d, 0d, 0d);
				}
				if (charged && !arm.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						// Three crowns walk back from the arm's end at 0.6 points per tick, a
						// third of the arm apart. For example, size 12 at 10 ticks charged gives i
						// = 0 → 6 % 12 = 6 → index 11 - 6 = 5.
						Vec3 crown = arm.get(Mth.clamp((int) (arm.size() - 1 - ((age - swell) * 0.6d + i * arm.size() / 3d) % arm.size()), 0, arm.size() - 1));
						add(level, BossParticle.Kind.PRISM, SEAM_BRIGHT, 1.3f, crown.x, crown.y + 0.3d, crown.z, 0d, 0.02d, 0d);
						if (age % 2L == 0L) add(level, BossParticle.Kind.HALO, SEAM_BRIGHT, 1f, crown.x, crown.y + 0.3d, crown.z, 0d, 0d, 0d);
					}
					if (age % 2L == 0L) for (int i = random.nextInt(2); i < arm.size(); i += 2) {
						Vec3 vein = arm.get(i);
						// Threads hover a block above the veins, and their vertical jitter shrinks
						// to nothing as charge reaches 1.
						GasGiantsParticle.weather(level, vein.x + spread(random, 0.05d), vein.y + 1d + spread(random, 0.06d * (1f - charge)),
							vein.z + spread(random, 0.05d), "thread_glint", 2).life(4).size(0.14f).tint(SEAM_BRIGHT)
							.alpha(0.9f).fade(0, 2).glow().nearFade().spawn();
					}
				}
			}
			if (age % 5L == 0L) {
				add(level, BossParticle.Kind.RUNE, 0xB49CF0, 1.3f + age / 100f, sparking.x, sparking.y + 0.12d, sparking.z, 0d, 0d, 0d);
				add(level, BossParticle.Kind.HALO, 0xD8C0FF, 1.6f + charge * 2.6f, sparking.x, sparking.y + 0.6d, sparking.z, 0d, 0d, 0d);
			}
			// Rumble holds rise from 0.04 to 0.22 as the charge completes.
			if (charged) hold(player.position().distanceTo(sparking), 0.04f + 0.18f * charge);
			return;
		}
		// The burst, like the others, marks itself done even if first reached after its window.
		if (sign.once(1) && age < burst + 20L) {
			add(level, BossParticle.Kind.FLASH, 0xD8C0FF, 4.6f, sparking.x, sparking.y + 0.8d, sparking.z, 0d, 0d, 0d);
			int scatter = Quality.cues(20);
			for (int i = 0; i < scatter; i++) {
				double angle = Math.PI * 2d * i / Math.max(1, scatter);
				add(level, BossParticle.Kind.PRISM, SEAM, 1.2f, sparking.x, sparking.y + 0.4d, sparking.z,
					Math.cos(angle) * 0.22d, 0.12d + random.nextDouble() * 0.10d, Math.sin(angle) * 0.22d);
			}
			shake(range, 0.55f);
			flash(range, 0.25f, 0xD8C0FF);
		}
		if (age < burst + 40L) {
			// ebb falls from 1 to 0 over the 40 ticks after the burst and sets the glow's alpha.
			float ebb = 1f - (age - burst) / 40f;
			for (List<Vec3> arm : List.of(sign.left, sign.right)) {
				// The arms redraw only every third tick; the 4-tick life of each glow bridges the
				// gap.
				if (age % 3L != 0L) continue;
				Vec3 prev = sparking;
				for (int i = 0; i < arm.size(); i += Quality.low() ? 2 : 1) {
					Vec3 vein = arm.get(i);
					float heading = (float) Math.atan2(-(vein.z - prev.z), vein.x - prev.x);
					GasGiantsParticle.weather(level, vein.x, vein.y + 0.04d, vein.z, "seam_glow", 2)
						.flat(heading).tint(SEAM).life(4).size(0.55f).alpha(ebb).fade(0, 2).glow().spawn();
					prev = vein;
				}
			}
		}
	}

	/**
	 * Type 4 sign. With data bit 0 set it plays a one-time eruption and ends; otherwise it warms
	 * for 40 ticks, then glows until age 340.
	 */
	private static void pocket(ClientLevel level, Sign sign, long age, double range, RandomSource random) {
		Vec3 at = sign.at;
		if ((sign.data & 1) != 0) {
			if (sign.once(1)) {
				add(level, BossParticle.Kind.FLASH, 0xFFB8DA, 3.2f, at.x, at.y + 0.6d, at.z, 0d, 0d, 0d);
				int plume = Quality.particles(10);
				for (int i = 0; i < plume; i++) GasGiantsParticle.weather(level, at.x + spread(random, 0.3d), at.y + 0.3d,
						at.z + spread(random, 0.3d), "rising_vapour", 3).life(34).size(0.6f, 1.8f).tint(0xFFD6E8)
					.alpha(0.7f).fade(2, 14).motion(spread(random, 0.04d), 0.22d + random.nextDouble() * 0.18d,
						spread(random, 0.04d)).drag(0.92f).nearFade().spawn();
				int spark = Quality.cues(16);
				for (int i = 0; i < spark; i++) GasGiantsParticle.weather(level, at.x + spread(random, 0.3d), at.y + 0.3d,
						at.z + spread(random, 0.3d), "frost_glint", 4).life(22).size(0.22f, 0.1f).tint(0xFFF0F8)
					.alpha(1f).fade(1, 8).motion(spread(random, 0.20d), 0.25d + random.nextDouble() * 0.30d,
						spread(random, 0.20d)).drag(0.94f).glow().nearFade().spawn();
				for (int i = 0; i < Quality.cues(8); i++) {
					double angle = Math.PI * 2d * i / 8d + random.nextDouble() * 0.5d;
					add(level, BossParticle.Kind.SHARD, 0xF8D0DC, 1f, at.x + Math.cos(angle) * 0.4d, at.y + 0.15d,
						at.z + Math.sin(angle) * 0.4d, Math.cos(angle) * 0.22d, 0.12d + random.nextDouble() * 0.08d,
						Math.sin(angle) * 0.22d);
				}
				shake(range, 0.35f);
			}
			// Setting done bit 2 makes signs drop the sign on its next pass.
			sign.done |= 2;
			return;
		}
		long warm = 40L, end = 340L;
		// ebb stays 1 until age 310 and falls to 0 at 340; for example, age 325 gives 0.5.
		float ebb = (float) Mth.clamp((end - age) / 30d, 0d, 1d);
		if (age < warm) {
			float heat = Math.max(0f, (float) age / warm);
			if (age % 4L == 0L)
				add(level, BossParticle.Kind.HALO, 0xFF9AC8, 1f + heat * 1.6f, at.x, at.y + 0.08d, at.z, 0d, 0d, 0d);
			double angle = random.nextDouble() * Math.PI * 2d;
			flat(level, at.x + Math.cos(angle) * (0.4d + heat * 0.8d), at.y + 0.04d, at.z + Math.sin(angle) * (0.4d + heat * 0.8d),
					"frost_rime", 3).tint(0xFFD8E8).life(12).size(0.35f).alpha(1f).fade(2, 5).spawn();
			if (random.nextInt(3) == 0)
				add(level, BossParticle.Kind.BUBBLE, 0xFFC0DC, 0.9f, at.x + spread(random, 0.6d), at.y + 0.05d,
					at.z + spread(random, 0.6d), 0d, 0.03d, 0d);
			return;
		}
		if (age >= end) return;
		// Sine pulse with a period of about 18 ticks (2π / 0.35).
		float pulse = 0.5f + 0.5f * Mth.sin(age * 0.35f);
		if (age % 4L == 0L)
			add(level, BossParticle.Kind.HALO, 0xFF9AC8, (2.4f + pulse * 1f) * ebb, at.x, at.y + 0.1d, at.z, 0d, 0d, 0d);
		int flick = Math.max(1, Quality.cues(2));
		for (int i = 0; i < flick; i++) {
			double angle = random.nextDouble() * Math.PI * 2d, radius = random.nextDouble() * 1.2d;
			GasGiantsParticle.weather(level, at.x + Math.cos(angle) * radius, at.y + 0.04d, at.z + Math.sin(angle) * radius,
					"storm_fork", 3).facing(GasGiantsParticle.Facing.FLAT).tint(0xFFA8D0)
				.life(8).size(0.35f + random.nextFloat() * 0.2f).alpha(ebb).fade(1, 4).glow().spawn();
		}
		if (random.nextInt(2) == 0)
			GasGiantsParticle.weather(level, at.x + spread(random, 0.25d), at.y + 0.2d, at.z + spread(random, 0.25d),
					"rising_vapour", 3).life(30).size(0.4f, 1.1f).tint(0xFFD6E8).alpha(0.55f * ebb).fade(3, 10)
				.motion(NitrogenRink.wind().x * 0.02d, 0.07d, NitrogenRink.wind().z * 0.02d).drag(1f).spawn();
		// Every 6 ticks a ring of eight rime motes is drawn, rotating 0.07 rad per tick of age.
		if (age % 6L == 0L) for (int i = 0; i < 8; i++) {
			double angle = Math.PI * 2d * i / 8d + age * 0.07d;
			add(level, BossParticle.Kind.RIME, 0xFF9AC8, 0.9f, at.x + Math.cos(angle) * 1.3d, at.y + 0.08d,
				at.z + Math.sin(angle) * 1.3d, 0d, 0d, 0d);
		}
		// The shaft shows every 20 ticks while ebb is above 0.5, so it stops once age reaches 325.
		if (age % 20L == 0L && ebb > 0.5f)
			add(level, BossParticle.Kind.SHAFT, 0xFF9AC8, 1.6f, at.x, at.y + 1.2d, at.z, 0d, 0d, 0d);
		if (random.nextInt(4) == 0)
			add(level, BossParticle.Kind.BUBBLE, 0xFFC0DC, 1f, at.x + spread(random, 0.9d), at.y + 0.05d,
				at.z + spread(random, 0.9d), 0d, 0.04d, 0d);
	}
}
