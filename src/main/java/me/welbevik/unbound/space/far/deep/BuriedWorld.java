package me.welbevik.unbound.space.far.deep;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.registry.ModDeepLands;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The buried world: a molten deep land with a sunken hollow at its centre, a
 * ring of plume vents over a lava lake, ruined colonnades, and three core
 * seams. Breaking a seam grants its core, drops a {@link ModDeepLands#BURIED_CORE}
 * and, {@link #SLIDE_DELAY} ticks later, sets off a slide at that site.
 */
public final class BuriedWorld extends DeepLand {
	public static final int ROCK = 20, STRATA = 21, SEABED = 22, MASONRY = 23, MELT = 24,
			BASALT = 25, SEAM = 26, ASH = 27;

	/**
	 * Suffix is site index + 1, so 1 to 3.
	 */
	public static final String CORE = "underdeep/buried_world/core";   // + 1..3
	public static final String HOLLOW = "underdeep/buried_world/hollow";
	public static final String CARRIED = "underdeep/buried_world/carried";

	/** Radius of the central hollow. */
	public static final double HOLLOW_R = 250.0;
	/** Z of the cape at the exit. */
	public static final double EXIT_Z = 990.0;
	/** Heights of the cape and of the lava lake. */
	public static final double CAPE = -34.0, LAKE = -100.0;

	/** Plume vents: a ring of {@link #PLUMES} at {@link #PLUME_R}; ships within
	 * {@link #SCORCH} of one are damaged. */
	public static final int PLUMES = 7;
	public static final double PLUME_R = 1150.0;
	public static final double SCORCH = 15.0;
	/** Reach of a slide's harm. */
	private static final double SLIDE_HURT = 11.0;
	private static final int SLIDE_DELAY = 40;   // warning time before the slide

	/**
	 * Weak keys drop a level's queue with the level. Entries are {due tick, site, place index},
	 * and every place in one level shares the list.
	 */
	private static final Map<ServerLevel, List<long[]>> SLIDES = new MapMaker().weakKeys().makeMap();
	private static final Map<ShipEntity, long[]> SCORCHED = new MapMaker().weakKeys().makeMap();

	private final Vec3[] plumes = new Vec3[PLUMES];
	private final Vec3[] sites = new Vec3[3];
	private int ruins;

	BuriedWorld(final FarPlace place) {
		super(place);
	}

	public Vec3[] plumes() {
		return plumes;
	}

	public Vec3[] sites() {
		return sites;
	}

	/** The floor of the central hollow. */
	public Vec3 hollow() {
		// -172 is the rim height -44 less the full bowl depth of 128, the lowest point of the
		// hollow.
		return new Vec3(cx, -172.0, 0.0);
	}

	@Override
	public String describe() {
		return place.id() + ": plumes " + PLUMES + ", core sites " + sites.length
				+ ", ruin pillars " + ruins;
	}

	@Override
	void column(final double x, final double z, final double[] out) {
		final double dx = x - cx, dz = z;
		final double rr = Math.sqrt(dx * dx + dz * dz);
		// broad noise, then partly quantised into 7-block terraces
		double floor = -42.0 + 60.0 * (Hashing.noise(dx / 310.0, 9.3, dz / 310.0) - 0.5)
				+ 16.0 * (Hashing.noise(dx / 70.0, 4.1, dz / 70.0) - 0.5);
		// Only 70% follows the 7-block step and 30% keeps the raw slope, so terraces stay tilted.
		// Example: raw -38.5 gives -38.5 / 7 = -5.5, whose whole part is -6 and fraction 0.5.
		floor = 0.7 * (Math.floor(floor / 7.0) + smooth(0.55, 0.95, floor / 7.0 - Math.floor(floor / 7.0))) * 7.0
				+ 0.3 * floor + 2.0 * (Hashing.noise(dx / 11.0, 2.2, dz / 11.0) - 0.5);
		// the hollow: a rim flattened to -44 with a round bowl sunk into it
		if (rr < 280.0) {
			floor = Mth.lerp(smooth(280.0, HOLLOW_R, rr), floor, -44.0);
			if (rr < HOLLOW_R) {
				final double u = rr / HOLLOW_R;
				// The bowl is a half-ellipse 128 deep under the -44 rim. At u = 0.6 it sinks 128 *
				// 0.8 = 102.4, to -146.4; at the centre it reaches -172.
				floor -= 128.0 * Math.sqrt(1.0 - u * u);
			}
		}
		if (Math.hypot(dx, dz - EXIT_Z) < 110.0) {
			floor = Mth.lerp(smooth(110.0, 50.0, Math.hypot(dx, dz - EXIT_Z)), floor, CAPE);
		}
		// outer ring: down into the lava lake basin, then up into the far wall
		final double idle = -112.0 + 3.0 * Hashing.noise(dx / 23.0, 6.6, dz / 23.0);
		// Past 1052 the floor blends by 1078 into a basin at about -112 to -109, below LAKE, so it
		// pools. From 1330 to 1480 up to 290 is added to raise the far wall.
		floor = rr > 1052.0 ? Mth.lerp(smooth(1052.0, 1078.0, rr), floor, idle)
				+ smooth(1330.0, 1480.0, rr) * 290.0 : floor;
		// below LAKE in the outer ring the surface is the lava lake
		boolean pool = rr > 1052.0 && floor < LAKE;
		out[0] = floor;
		out[1] = rr;
		out[2] = pool ? LAKE : floor;
		// zone: 1 hollow, 2 lake, 3 far wall, 0 elsewhere
		out[3] = rr < 252.0 ? 1 : pool ? 2 : rr > 1300.0 ? 3 : 0;
		out[4] = Hashing.noise(dx / 190.0, 1.3, dz / 190.0);
	}

	public double height(final double x, final double z) {
		final double[] y = new double[8];
		column(x, z, y);
		return y[0];
	}

	@Override
	double terrain(final double x, final double y, final double z, final double[] col) {
		if (col[1] > place.radius() + 60.0) return -1.0;
		// a 30-block crust under the floor, or up to the lake surface where it pools
		return Math.min(col[2] - y, y - (col[0] - 30.0));
	}

	@Override
	int rock(final double x, final double y, final double z, final double r,
			final double[] col, final int blockX, final int blockY, final int blockZ) {
		// Above the floor, terrain is only positive where the lake pools up to LAKE, so this fills
		// the lake with MELT.
		if (y > col[0]) return MELT;
		final int zone = (int) col[3];
		// far wall: banded layers
		if (zone == 3) {
			// A band 3 blocks thick in every 17, made wavy by noise.
			return Math.floorMod((int) Math.floor(y + 5.0 * Hashing.noise(x / 60.0, 2.5, z / 60.0)), 17) < 3 ? 13 : 10;
		}
		final double depth = col[0] - y;
		if (zone == 1) return depth < 2.5 ? ASH : Math.floorMod(blockY, 9) < 2 ? STRATA : ROCK;
		if (zone == 2) return depth < 3.0 ? BASALT : ROCK;
		// seabed patches on the surface, strata bands near the top
		if (depth < 1.6 && col[4] < 0.42) return SEABED;
		final double yy = y + 3.0 * Hashing.noise(x / 45.0, 0.7, z / 45.0);
		if (r < 8.0 && Math.floorMod((int) Math.floor(yy), 7) < 2) return STRATA;
		return ROCK;
	}

	@Override
	void span(final double[] col, final double[] out) {
		// Must bracket every y where terrain can be positive: 2 below the crust bottom up to 3
		// above the surface.
		out[0] = col[0] - 30.0 - 2.0;
		out[1] = col[2] + 3.0;
	}

	@Override
	void lay(final Random field, final List<DeepField.Feature> hulls,
			final List<DeepField.Feature> voids) {
		// plume vents: each a cluster of basalt columns rising out of the lake
		for (int i = 0; i < PLUMES; i++) {
			// The first vent lies in +z from the centre, and the rest follow every 2π/7 (about
			// 51.4°).
			final double pa = Math.PI / 2.0 + i * Math.PI * 2.0 / PLUMES;
			plumes[i] = new Vec3(cx + Math.cos(pa) * PLUME_R, -100.0, Math.sin(pa) * PLUME_R);
			for (int k = 0; k < 20; k++) {
				final double a = k * Math.PI * 2.0 / 20.0 + field.nextDouble() * 0.2;
				final double rd = 17.0 + field.nextDouble() * 18.0;
				// Inner columns reach 8 to 48 above the lake; at the outer edge, rd = 35, at most
				// 8 + 40 * (1 - 18/26), about 20.
				final double h = 8.0 + field.nextDouble() * 40.0 * (1.0 - (rd - 17.0) / 26.0);
				final double qx = plumes[i].x + Math.cos(a) * rd, qz = plumes[i].z + Math.sin(a) * rd;
				// Bases at -114 sit below the basin floor, so no column floats.
				hulls.add(new DeepField.Prism(new Vec3(qx, -114.0, qz), new Vec3(qx, -100.0 + h, qz),
						2.6 + field.nextDouble() * 2.4, 0.0, BASALT, true, false));
			}
		}
		// ruined colonnades: {angle in degrees, distance, pillars per row}
		for (final double[] line : new double[][]{{105, 640, 9},  {94, 925, 6}, {60, 760, 8},
				{200, 560, 10}, {300, 700, 8},   {150, 900, 7}}) {
			colonnade(field, hulls, Math.toRadians(line[0]), line[1], (int) line[2]);
		}
		// the core seams: {angle in degrees, distance}
		final double[][] run = {{82, 1064}, {105, 640}, {95, 263}};
		for (int i = 0; i < sites.length; i++) {
			final double ra = Math.toRadians(run[i][0]);
			final double sx = cx + Math.cos(ra) * run[i][1], sz = Math.sin(ra) * run[i][1];
			// Sunk 0.4 into the floor so the 3.4 ball reads as a seam in the ground.
			sites[i] = new Vec3(sx, height(sx, sz) - 0.4, sz);
			hulls.add(new DeepField.Ball(sites[i], 3.4, SEAM, 0.5));
		}
	}

	/** Two rows of masonry pillars; some toppled, some broken off, and the
	 * intact ones joined by beams along and across the rows. */
	private void colonnade(final Random field, final List<DeepField.Feature> hulls,
			final double dir, final double len, final int count) {
		final double sx = cx + Math.cos(dir) * len, sz = Math.sin(dir) * len;
		final double ha = field.nextDouble() * Math.PI;
		final Vec3 lx = new Vec3(Math.cos(ha), 0.0, Math.sin(ha)), ly = new Vec3(-lx.z, 0.0, lx.x);
		// Intact pillars share one top height, 30 above the centre's ground, so beams run level.
		final double hh = height(sx, sz) + 30.0;
		// Indexed row * count + i; null where a pillar toppled or broke.
		final Vec3[] tops = new Vec3[count * 2];
		for (int row = 0; row < 2; row++) for (int i = 0; i < count; i++) {
			// Pillars are 11 apart and centred on the row; rows are 24 apart. With 9 pillars the
			// offsets run -44 to 44.
			final Vec3 at = new Vec3(sx, 0.0, sz)
					.add(lx.scale((i - (count - 1) / 2.0) * 11.0)).add(ly.scale((row - 0.5) * 24.0));
			final double g = height(at.x, at.z);
			final double fate = field.nextDouble();
			// Counts every pillar, toppled ones too.
			ruins++;
			// 22% topple, 33% break off, 45% stay whole.
			if (fate < 0.22) {
				// a toppled pillar lying on the ground
				final double a = field.nextDouble() * Math.PI * 2.0;
				final Vec3 b = new Vec3(at.x, g + 1.8, at.z);
				final Vec3 t = b.add(Math.cos(a) * 22.0, 1.5 + field.nextDouble() * 3.0, Math.sin(a) * 22.0);
				hulls.add(new DeepField.Prism(b, t, 2.5, 0.0, MASONRY, false, false));
			} else {
				final boolean broken = fate < 0.55;
				final double head = broken ? g + 8.0 + field.nextDouble() * 14.0 : hh;
				// The base is sunk 4 below the ground.
				hulls.add(new DeepField.Prism(new Vec3(at.x, g - 4.0, at.z),
						new Vec3(at.x, head, at.z), 2.7, broken ? 3.0 : 0.0, MASONRY, false, false));
				if (!broken) tops[row * count + i] = new Vec3(at.x, head + 1.0, at.z);
			}
		}
		// beams between neighbouring intact pillars, along each row and across
		for (int i = 0; i < count; i++) {
			for (int row = 0; row < 2; row++) {
				final Vec3 a = tops[row * count + i];
				if (a != null && i + 1 < count && tops[row * count + i + 1] != null) {
					hulls.add(new DeepField.Prism(a, tops[row * count + i + 1], 2.0, 0.0, MASONRY, false, false));
				}
			}
			if (tops[i] != null && tops[count + i] != null) {
				hulls.add(new DeepField.Prism(tops[i], tops[count + i], 2.0, 0.0, MASONRY, false, false));
			}
		}
	}

	@Override
	public @Nullable Vec3 spot(final String kind, final int index) {
		return switch (kind) {
			// Out-of-range indexes give the first or last site; plume indexes wrap, negatives too.
			case "site" -> sites[Mth.clamp(index, 0, sites.length - 1)];
			// 40 above the lake surface, over the vent columns.
			case "plume" -> plumes[Math.floorMod(index, PLUMES)].add(0, 40, 0);
			case "hollow" -> hollow();
			// Just outside the hollow's radius of 250, on the flattened -44 rim.
			case "rim" -> new Vec3(cx, -44.0, 256.0);
			default -> null;
		};
	}

	@Override
	public float heat(final Vec3 where) {
		// ambient outside, cooling towards the hollow
		final double rr = Math.hypot(where.x - cx, where.z);
		final float ambient = DeepPlaces.heat(place);
		if (rr > 310.0) return ambient;
		// Within 310 it cools, reaching -0.7 at 210 and staying there inward.
		return Mth.lerp((float) smooth(310.0, 210.0, rr), ambient, -0.7f);
	}

	@Override
	void tick(final ServerLevel level, final ServerPlayer player, final @Nullable ShipEntity ship) {
		slides(level);
		// For a ship, its middle height is used.
		final Vec3 who = (ship != null ? ship.position().add(0, ship.getBbHeight() * 0.5, 0) : player.position());
		final double rr = Math.hypot(who.x - cx, who.z);
		// The notice and sounds follow only when grant returns true.
		if (rr < 220.0 && who.y < -60.0 && ProgressManager.grant(player, HOLLOW)) {
			Notice.send(player, Notice.Kind.DONE, FarRoads.DEEP.text("place.buried.hollow"));
			level.playSound(null, who.x, who.y, who.z, ModSounds.of("act.deep.buried.groan"),
					SoundSource.AMBIENT, 1.4f, 0.5f);
			level.playSound(null, who.x, who.y, who.z, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE),
					SoundSource.AMBIENT, 0.9f, 0.4f);
		}
		// only a piloted ship near the plume ring can be scorched
		if (ship == null || ship.pilot() != player || rr < PLUME_R - 60.0
				|| rr > PLUME_R + 60.0) return;
		for (Vec3 plume : plumes) if (Math.hypot(who.x - plume.x, who.z - plume.z)
				- ship.getBbWidth() * 0.5 < SCORCH) {
			if (!player.hasInfiniteMaterials()) ShipUpkeep.damage(level, ship, 3.0f);
			far(level, BossParticle.Kind.EMBER, 0xFFB060, 2.4f, false, who, 14, 2.5, 0.2);
			// warn and play the sound at most once every 60 ticks per ship
			final long[] seen = SCORCHED.computeIfAbsent(ship, key -> new long[]{-1000});
			if (level.getGameTime() - seen[0] > 60) {
				seen[0] = level.getGameTime();
				Notice.send(player, Notice.Kind.WARN, FarRoads.DEEP.text("place.buried.plume", 3));
				level.playSound(null, who.x, who.y, who.z, ModSounds.of("act.deep.plume"),
						SoundSource.BLOCKS, 1.6f, 0.5f);
			}
			// At most one plume scorches a ship per run.
			return;
		}
	}

	private int siteAt(final BlockPos pos) {
		final Vec3 at = Vec3.atCenterOf(pos);
		for (int i = 0; i < sites.length; i++) if (sites[i].distanceToSqr(at) < 6.5 * 6.5) return i;
		return -1;
	}

	@Override
	void broken(final ServerLevel level, final @Nullable ServerPlayer player, final @Nullable ShipEntity ship,
			final BlockPos pos, final BlockState before) {
		if (!before.is(ModDeepLands.CORE_SEAM.get())) return;
		final int site = siteAt(pos);
		// Seam blocks more than 6.5 from every site, or broken with no player, give nothing.
		if (site < 0 || player == null) return;
		final Vec3 at = sites[site];
		// A core already granted gives only a hint: no item, no effects, no slide.
		if (!ProgressManager.grant(player, CORE + (site + 1))) {
			Notice.send(player, Notice.Kind.HINT, FarRoads.DEEP.text("place.buried.core_again"));
			return;
		}
		give(level, player, ship, pos, new ItemStack(ModDeepLands.BURIED_CORE.get()));
		int cores = 0;
		// Counted after the grant, so the message includes this core.
		for (int i = 1; i <= sites.length; i++) {
			cores += ProgressManager.of(player).has(CORE + i) ? 1 : 0;
		}
		Notice.send(player, Notice.Kind.DONE,
				FarRoads.DEEP.text("place.buried.core" + (site + 1), cores, sites.length));
		far(level, BossParticle.Kind.GLEAM, 0xE0B0FF, 3.0f, false, at, 40, 3.0, 0.05);
		far(level, BossParticle.Kind.RING, 0xFFD070, 12.1f, true, at.add(0, 2, 0), 1, 0, 0);
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.deep.buried.shift"),
				SoundSource.BLOCKS, 2.0f, 0.5f);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.DEEPSLATE_BREAK),
				SoundSource.BLOCKS, 2.4f, 0.4f);
		// queue a slide for this site unless one is already pending
		final List<long[]> queue = SLIDES.computeIfAbsent(level, key -> new ArrayList<>());
		final long due = level.getGameTime() + SLIDE_DELAY;
		// One pending slide per site and place; breaking more seam there before it fires adds
		// none.
		if (queue.stream().noneMatch(it -> it[1] == site && it[2] == place.index())) {
			queue.add(new long[]{due, site, place.index()});
			for (ServerPlayer near : level.players()) {
				if (near.position().distanceToSqr(at) < 40.0 * 40.0) {
					Notice.send(near, Notice.Kind.WARN, FarRoads.DEEP.text("place.buried.slide_warn"));
				}
			}
		}
	}

	/** Pending slides: a shrinking warning ring until due, then the slide. */
	private void slides(final ServerLevel level) {
		final List<long[]> queue = SLIDES.get(level);
		if (queue == null || queue.isEmpty()) return;
		final long now = level.getGameTime();
		// Walks backwards so remove(i) does not skip the next entry.
		for (int i = queue.size() - 1; i >= 0; i--) {
			final long[] charge = queue.get(i);
			// Entries of other places in the same level are left for their own tick.
			if (charge[2] != place.index()) continue;
			if (now < charge[0]) {
				final Vec3 at = sites[(int) charge[1]];
				far(level, BossParticle.Kind.RING, 0xFF7040,
						(float) (SLIDE_HURT * (0.5 + 0.5 * (charge[0] - now) / (double) SLIDE_DELAY)),
						true, at.add(0, 2, 0), 1, 0, 0);
				far(level, BossParticle.Kind.DUST, 0x9A78C0, 2.0f, false, at.add(0, 7, 0), 16, 3.0, 0.05);
				continue;
			}
			queue.remove(i);
			slide(level, sites[(int) charge[1]]);
		}
	}

	private void slide(final ServerLevel level, final Vec3 at) {
		final Block core = ModDeepLands.CORE_SEAM.get(), mantle = ModDeep.LOWER_MANTLE_ROCK.get();
		// clear a ball of radius 5 above the site, sparing core seam and mantle rock
		final BlockPos seat = BlockPos.containing(at.x, at.y + 5.0 + 1, at.z);
		final int span = (int) Math.ceil(5.0);
		// If the centre is not loaded no blocks are cleared, though effects and harm still follow.
		if (level.isLoaded(seat)) for (BlockPos cell : BlockPos.betweenClosed(seat.offset(-span, -span, -span),
				seat.offset(span, span, span))) {
			if (cell.distSqr(seat) > 5 * 5) continue;
			final BlockState old = level.getBlockState(cell);
			if (!old.isAir() && !old.is(core) && !old.is(mantle)) {
				// Flag 2 sends the change to clients without neighbour updates.
				level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
		}
		// Harm and effects are measured from 5 above the site, not from the cleared ball's centre.
		final Vec3 top = at.add(0.0, 5.0, 0.0);
		far(level, BossParticle.Kind.DUST, 0x8A68B0, 3.6f, false, top, 150, 5.0, 0.25);
		far(level, BossParticle.Kind.SHARD, 0xB090E0, 2.6f, false, top, 90, 4.0, 0.5);
		far(level, BossParticle.Kind.ASH, 0x504060, 3.0f, false, top.add(0, 4, 0), 60, 8.0, 0.1);
		far(level, BossParticle.Kind.RING, 0xE0C0FF, 17.6f, true, top, 1, 0, 0);
		far(level, BossParticle.Kind.RING, 0xFF9060, 28.6f, true, top, 1, 0, 0);
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.deep.buried.slide"),
				SoundSource.BLOCKS, 2.4f, 0.5f);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.DEEPSLATE_TILES_BREAK),
				SoundSource.BLOCKS, 3.0f, 0.4f);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.GRAVEL_FALL),
				SoundSource.BLOCKS, 3.0f, 0.5f);
		for (ServerPlayer near : level.players()) {
			if (near.isSpectator()) continue;
			// pilots nearby take ship damage; other riders are left alone
			if (near.getVehicle() instanceof ShipEntity ridden) {
				if (ridden.pilot() == near && ridden.position().distanceTo(top)
						- ridden.getBbWidth() * 0.5 < SLIDE_HURT) {
					if (!near.hasInfiniteMaterials()) ShipUpkeep.damage(level, ridden, 5.0f);
					Notice.send(near, Notice.Kind.WARN, FarRoads.DEEP.text("place.buried.slide", 5));
				}
				continue;
			}
			if (near.position().distanceTo(top) < SLIDE_HURT) {
				final Vec3 from = near.position().subtract(at);
				// Avoids normalising a zero vector when the player stands on the site; then the
				// shove is straight up.
				final Vec3 shove = from.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : from.normalize();
				near.hurtServer(level, level.damageSources().fallingBlock(near), 6.0f);
				near.push(shove.x * 1.0, 0.45, shove.z * 1.0);
				// Marks the push for sending to the client.
				near.needsSync = true;
			}
		}
	}

	/** Grants {@link #CARRIED} when a core is carried in a pressure capsule,
	 * in the player's inventory or the ridden ship's hold. */
	public static void surfaced(final ServerPlayer player) {
		boolean carrying = cored(player.getInventory());
		if (player.getVehicle() instanceof ShipEntity ship) {
			carrying |= cored(ShipRecords.hold(ship));
		}
		if (carrying) ProgressManager.grant(player, CARRIED);
	}

	private static boolean cored(final Container inv) {
		for (int i = 0; i < inv.getContainerSize(); i++) {
			final ItemStack stack = inv.getItem(i);
			if (!stack.is(ModDeep.PRESSURE_CAPSULE.get())) continue;
			// A capsule with no contents counts as empty.
			final ItemContainerContents pouch = stack.getOrDefault(DataComponents.CONTAINER,
					ItemContainerContents.EMPTY);
			if (pouch.nonEmptyItemCopyStream()
					.anyMatch(it -> it.is(ModDeepLands.BURIED_CORE.get()))) {
				return true;
			}
		}
		return false;
	}
}
