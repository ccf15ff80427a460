/*
 * Models a cloth disk of radius RADIUS around a far place's center, with fourteen circular windows
 * named after worlds. Height comes from wave, and the cell type from code, both pure functions of
 * position. Block generation through Gauze and the flight checks in tick therefore agree. On each
 * pilot tick the ship's position is recorded in a weak-keyed map. A fast enough pass through the
 * cloth schedules tear for the next server tick, which spills cargo, clears the ship's thread
 * record and teleports the ship into a dark world. scan marks visible windows and, while the
 * player hovers over one, grants its tapestry and counts toward ALL.
 */
package me.welbevik.unbound.space.far.weave;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModFarDecor;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.rocket.LandingSite;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarThreads;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Sheer: a sheet of cloth with windows over the worlds. Flying into it fast tears the silk and drops the ship into one of the dark worlds.
 */
public final class Sheer {
	/**
	 * Cell codes from code and matter: plain cloth, window rim and worn cloth; 0 means no cloth.
	 */
	public static final int GAUZE = 20;
	public static final int HEM = 21;
	public static final int FRAY = 22;

	/**
	 * Disk radius in blocks around the place center; the Gauze bounds and every in-disk test use
	 * it.
	 */
	public static final double RADIUS = 1350.0;
	/**
	 * Grid spacing outside windows; THIN is the sparser spacing inside them.
	 */
	private static final int MESH = 4;
	private static final int THIN = 8;
	/**
	 * Gauze items given per tapestry taken.
	 */
	private static final int REWARD = 2;

	/** Only tears the silk above this speed, in blocks per second. */
	public static final double TEAR_SPEED = 40.0;
	/**
	 * Vertical tolerance in blocks; tick adds half the ship's height, so a ship 3 tall is caught
	 * within 8.5 of the surface.
	 */
	public static final double TEAR_REACH = 7.0;

	/**
	 * Per-window keys extend this prefix with a slash and the world id, as tapestry builds them.
	 */
	public static final String TAPESTRY = "underweave/sheer/world";
	public static final String ALL = "underweave/sheer/all";
	/** Granted to every player aboard a ship that tears the Sheer. */
	public static final String FELL = "underweave/sheer/fell";

	/**
	 * x and z are offsets from the place center and radius is in blocks; only dark windows can be
	 * a tear's target.
	 */
	public record Window(String world, double x, double z, double radius, boolean dark) {
		public Vec3 disk(FarPlace place) {
			// Sits 70 plus 0.6 of the radius below the center height; a radius of 92 puts it 125.2
			// blocks down.
			return place.center().add(x, -(70.0 + radius * 0.6), z);
		}

		public Vec3 top(FarPlace place) {
			// The point on the cloth directly over the window's center.
			return place.center().add(x, wave(x, z), z);
		}
	}

	/** Five dark windows on the inner ring, five lit ones on the middle ring, four more on the outer ring. */
	public static final List<Window> WINDOWS = windows();

	/**
	 * Dark windows sit at radius 330 every 72 degrees from 126, lit ones at 690 from 90, and wild
	 * ones at 1030 every 90 from 45. For example, earth at 90 degrees lands at x near 0, z 690.
	 */
	private static List<Window> windows() {
		List<Window> out = new ArrayList<>();
		String[] dark = {"end", "facet", "hive", "breath", "eye"};
		for (int i = 0; i < dark.length; i++) {
			double a = Math.toRadians(126 + i * 72), r = 330;
			out.add(new Window(dark[i], Math.cos(a) * r, Math.sin(a) * r, 92, true));
		}
		String[] bright = {"earth", "mars", "jupiter", "saturn", "venus"};
		double[] rb = {124, 96, 150, 140, 104};
		for (int i = 0; i < bright.length; i++) {
			double a = Math.toRadians(90 + i * 72), r = 690;
			out.add(new Window(bright[i], Math.cos(a) * r, Math.sin(a) * r, rb[i], false));
		}
		String[] wild = {"forge", "ash", "mycelium", "lament"};
		for (int i = 0; i < wild.length; i++) {
			double a = Math.toRadians(45 + i * 90), r = 1030;
			out.add(new Window(wild[i], Math.cos(a) * r, Math.sin(a) * r, 100, false));
		}
		return List.copyOf(out);
	}

	/**
	 * The offset stays within plus or minus 4.5 blocks, inside the Gauze body's 6-block half
	 * height. At the center it is 2.5 sin 0.7 plus 2, about 3.61.
	 */
	public static double wave(double localX, double localZ) {
		return 2.5 * Math.sin(localX / 90.0 + 0.7) + 2.0 * Math.cos(localZ / 120.0);
	}

	/**
	 * Returns the first window in list order whose radius plus pad contains the point, or null.
	 */
	public static @Nullable Window window(double localX, double localZ, double pad) {
		for (Window window : WINDOWS) {
			double dx = localX - window.x, dz = localZ - window.z, reach = window.radius + pad;
			if (dx * dx + dz * dz < reach * reach)
				return window;
		}
		return null;
	}

	/**
	 * Earth and end windows are always shown; the others need the player's "world/" progress for
	 * that world.
	 */
	public static boolean visible(Progress progress, Window window) {
		return window.world.equals("earth") || window.world.equals("end") || progress.has("world/" + window.world);
	}

	public static String tapestry(String world) {
		return "underweave/sheer/world/" + world;
	}

	static void layout(Vec3 center, List<WeaveField.Body> bodies) {
		bodies.add(new Gauze(center));
	}

	static final class Gauze extends WeaveField.Body {
		private final double cx, cy, cz;

		Gauze(Vec3 center) {
			// Bounds cover the whole disk horizontally and 6 blocks above and below the center,
			// enough for the wave.
			super(center.x - RADIUS, center.y - 6, center.z - RADIUS, center.x + RADIUS, center.y + 6, center.z + RADIUS);
			cx = center.x;
			cy = center.y;
			cz = center.z;
		}

		@Override
		float density(double x, double y, double z) {
			double lx = x - cx, lz = z - cz;
			if (lx * lx + lz * lz > RADIUS * RADIUS)
				return -1f;
			// The surface is a function, not noise: flight and generation agree exactly.
			if (Math.abs(y - cy - wave(lx, lz)) > 0.5)
				return -1f;
			// The cloth is a band one block thick around the wave surface, and solid only where
			// code gives a nonzero cell.
			return code(lx, lz) > 0 ? 1f : -1f;
		}

		@Override
		int matter(double x, double y, double z) {
			// Ignores y, so the result only means something where density is positive.
			return code(x - cx, z - cz);
		}
	}

	/** {@link #GAUZE}, {@link #FRAY} or {@link #HEM} by position alone; 0 where there is no cloth. */
	static int code(double localX, double localZ) {
		// A pad of 2 lets points just outside a rim still find their window and become hem.
		Window near = window(localX, localZ, 2.0);
		boolean inside = false;
		if (near != null) {
			// Signed distance from the rim, negative inside. With radius 92, a point 91 from the
			// center gives -1 and is hem, while 80 gives -12 and is inside.
			double ring = Math.hypot(localX - near.x, localZ - near.z) - near.radius;
			if (Math.abs(ring) < 1.6)
				return HEM;
			inside = ring < 0;
		}
		int mesh = inside ? THIN : MESH;
		// A cell survives when either floored coordinate is a multiple of mesh, drawing grid
		// lines. With mesh 4, (4, 7) is kept and (5, 7) is dropped.
		if (Math.floorMod(Mth.floor(localX), mesh) != 0 && Math.floorMod(Mth.floor(localZ), mesh) != 0)
			return 0;
		// Where the noise runs high the cloth frays and then opens into holes; inside a window it runs higher.
		double noise = Hashing.noise(localX / 38.0, 7.0, localZ / 38.0) + (inside ? 0.06 : 0);
		// Above 0.69 is a hole and 0.63 to 0.69 is fray. The 0.06 added inside windows pushes more
		// cells over both marks.
		if (noise > 0.69)
			return 0;
		return noise > 0.63 ? FRAY : GAUZE;
	}

	/**
	 * Weak keys let removed ships drop out. Each value holds x, y, z and the tick of the last
	 * sample, and keys compare by identity.
	 */
	private static final Map<ShipEntity, double[]> TRACK = new MapMaker().weakKeys().makeMap();

	static void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship, FarPlace place, long tick) {
		// Only the pilot's tick samples the ship, so each ship is measured once per run.
		if (ship == null || ship.pilot() != player) {
			return;
		}
		Vec3 position = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
		double[] previous = TRACK.get(ship);
		// The new sample is stored before the gap check, so the next tick always compares against
		// this one.
		TRACK.put(ship, new double[] {position.x, position.y, position.z, tick});
		if (previous == null || tick - previous[3] <= 0 || tick - previous[3] > 40)
			return; // Samples too far apart in time are not compared.
		// Ticks are divided by 20 to give blocks per second; 3 blocks in one tick gives 60, over
		// TEAR_SPEED.
		double speed = Math.sqrt(Mth.square(position.x - previous[0]) + Mth.square(position.y - previous[1])
				+ Mth.square(position.z - previous[2])) / ((tick - previous[3]) / 20.0);
		if (speed <= TEAR_SPEED || speed > 400.0)
			return; // Anything faster is taken for a teleport.
		Vec3 origin = place.center();
		boolean hit = false;
		// Tests the current sample, the previous one and their midpoint against the disk and the
		// vertical reach.
		for (double[] point : new double[][] {{position.x, position.y, position.z}, {previous[0], previous[1], previous[2]},
				{(position.x + previous[0]) * 0.5, (position.y + previous[1]) * 0.5, (position.z + previous[2]) * 0.5}}) {
			double lx = point[0] - origin.x, lz = point[2] - origin.z;
			if (lx * lx + lz * lz < RADIUS * RADIUS
					&& Math.abs(point[1] - origin.y - wave(lx, lz)) < TEAR_REACH + ship.getBbHeight() * 0.5) {
				hit = true;
			}
		}
		// Signs of height above the surface at both samples. A change means the path crossed the
		// cloth, which catches passes where every tested point was beyond reach.
		double crossing = Math.signum(position.y - origin.y - wave(position.x - origin.x, position.z - origin.z));
		double before = Math.signum(previous[1] - origin.y - wave(previous[0] - origin.x, previous[2] - origin.z));
		// Crossing the surface between samples counts as a hit when either sample lies over the disk.
		hit |= crossing != before && (Mth.square(position.x - origin.x) + Mth.square(position.z - origin.z) < RADIUS * RADIUS
				|| Mth.square(previous[0] - origin.x) + Mth.square(previous[2] - origin.z) < RADIUS * RADIUS);
		// Creative players never tear the cloth.
		if (!hit || player.isCreative())
			return;
		double falling = speed;
		// Deferred to the next server tick.
		MinecraftServer server = level.getServer();
		// The task checks again that the ship still exists and is in the same level, since a tick
		// passes first.
		server.schedule(new TickTask(server.getTickCount() + 1, () -> {
			if (!ship.isRemoved() && ship.level() == level)
				tear(level, player, ship, place, falling);
		}));
	}

	static void scan(ServerLevel level, ServerPlayer player, Vec3 position, double scale, Consumer<ScanMark> out, FarPlace place, String prefix) {
		Progress progress = ProgressManager.of(player);
		Vec3 origin = place.center();
		for (Window window : WINDOWS) {
			if (!visible(progress, window))
				continue;
			Vec3 where = window.top(place);
			boolean known = progress.has(tapestry(window.world));
			// A mark is sent only for windows whose top lies within the scan scale.
			if (where.distanceToSqr(position) < scale * scale) {
				out.accept(new ScanMark(ScanMark.Kind.OTHER, where.x, where.y, where.z,
						prefix + (known ? "sheer_done" : "sheer"), prefix + (known ? "sheer_done" : "sheer") + ".detail", (float) window.radius));
			}
			double horizontal = Math.hypot(position.x - origin.x - window.x, position.z - origin.z - window.z);
			double over = position.y - where.y;
			// The hover zone reaches 12 past the rim and from 4 below to 260 above the window top.
			// Unknown windows are taken once, while known ones call reweave on every scan spent
			// there.
			if (!known && horizontal < window.radius + 12 && over > -4 && over < 260) {
				take(level, player, window);
			} else if (known && horizontal < window.radius + 12 && over > -4 && over < 260) {
				ModFarDecor.reweave(player, window.world);
			}
		}
	}

	private static void take(ServerLevel level, ServerPlayer player, Window window) {
		// The tapestry is granted first, so the count below already includes this window.
		ProgressManager.grant(player, tapestry(window.world));
		ModFarDecor.tapestry(player, window.world);
		Component name = worldName(window.world);
		Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("sheer.taken", name));
		player.sendSystemMessage(WeaveHazards.text("sheer.codex." + window.world));
		if (!player.hasInfiniteMaterials())
			player.getInventory().placeItemBackInInventory(new ItemStack(ModWeave.SHEER_GAUZE.get(), REWARD), Prediction.SERVER_ONLY);
		Vec3 at = player.position();
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.sheer.take"), SoundSource.PLAYERS, 2.0f, 0.7f);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), SoundSource.PLAYERS, 1.5f, 0.6f);
		level.sendParticles(player, new BossParticle(BossParticle.Kind.GLEAM, 0xD8ECFF, 1.8f), true, false, at.x, at.y, at.z, 30, 3, 2, 3, 0.05);

		Progress progress = ProgressManager.of(player);
		int known = 0;
		int seen = 0;
		for (Window other : WINDOWS) {
			if (!visible(progress, other))
				continue;
			seen++;
			if (progress.has(tapestry(other.world)))
				known++;
		}
		// ALL is granted once, when every visible window is known. Otherwise, including after ALL
		// is held, the player gets the count message instead.
		if (known >= seen && !progress.has(ALL)) {
			ProgressManager.grant(player, ALL);
			Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("sheer.all", seen));
		} else {
			player.sendSystemMessage(WeaveHazards.text("sheer.count", known, seen));
		}
	}

	public static Component worldName(String world) {
		for (World candidate : Worlds.ALL)
			if (candidate.id().equals(world))
				return Component.translatable(candidate.titleKey());
		// Falls back to the raw id when no world matches.
		return Component.literal(world);
	}

	/**
	 * The fallback target order used when the ship is not over a dark window.
	 */
	private static final String[] FALL = {"facet", "hive", "breath", "eye", "end"};

	public static void tear(ServerLevel level, ServerPlayer player, ShipEntity ship, FarPlace place, double speed) {
		Vec3 origin = place.center();
		// Over a dark window the ship falls into that world; otherwise FALL is indexed by UUID
		// hash plus game time over 200, so the pick shifts every 200 ticks. Example: hash -7 at
		// time 1000 gives -2, which floorMod turns into 3, "eye".
		Window cutAt = window(ship.getX() - origin.x, ship.getZ() - origin.z, 0);
		String target = cutAt != null && cutAt.dark ? cutAt.world
				: FALL[Math.floorMod(ship.getUUID().hashCode() + (int) (level.getGameTime() / 200), FALL.length)];
		World world = null;
		for (World candidate : Worlds.ALL)
			if (candidate.id().equals(target))
				world = candidate;
		ServerLevel landing = world == null ? null : level.getServer().getLevel(world.dimension());
		// A missing dimension aborts before any effect, spill or teleport.
		if (landing == null)
			return;

		Vec3 torn = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
		level.playSound(null, torn.x, torn.y, torn.z, ModSounds.of("act.weave.sheer.tear"), SoundSource.PLAYERS, 3.0f, 0.5f);
		level.playSound(null, torn.x, torn.y, torn.z, ModSounds.layer(SoundEvents.WOOL_BREAK), SoundSource.PLAYERS, 3.0f, 0.4f);
		level.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xD8ECFF, 1.8f), torn.x, torn.y, torn.z, 60, 6, 2, 6, 0.4);
		level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xA8D8FF, 2.2f), torn.x, torn.y, torn.z, 24, 4, 1, 4, 0.2);

		List<Component> lost = spill(ship);
		FarThreads threads = FarThreads.of(level.getServer());
		FarThreads.Thread untied = threads.get(ship.getUUID());
		int spools = untied == null ? 0 : untied.spools();
		threads.remove(ship.getUUID());
		// A snapshot of the riders taken before the teleport, which the notices loop below uses.
		List<Entity> crew = List.copyOf(ship.getPassengers());

		// Landing x and z are uniform in -200 to 200 around the landing world's origin.
		double x = (level.getRandom().nextDouble() - 0.5) * 400.0;
		double z = (level.getRandom().nextDouble() - 0.5) * 400.0;
		int ground = LandingSite.surface(landing, Mth.floor(x), Mth.floor(z));
		// Clamps exit height minus 45 between 60 and 170 above ground. With ground 64 and exit
		// 320, 275 is cut to 234.
		double y = Math.max(ground + 60.0, Math.min(ground + 170.0, ShipTravel.exitHeight(landing) - 45.0));
		Vec3 heading = ship.getLookAngle().multiply(1, 0, 1);
		// A near-vertical look falls back to facing +Z; the heading is tilted 0.35 downward before
		// it becomes the rotation.
		Vec3 dir = heading.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : heading.normalize();
		float[] angles = Orbit.rotation(dir.add(0, -0.35, 0).normalize());
		Vec3 drift = dir.scale(0.4).add(0, -0.3, 0);
		ModCommon.LOGGER.debug("Ship {} tears the Sheer at {} b/s and falls into {} ({} stacks lost, {} spools)",
				ship.form().id(), Math.round(speed), target, lost.size(), spools);
		Entity moved = ship.teleport(new TeleportTransition(landing, new Vec3(x, y, z), drift, angles[0], angles[1], TeleportTransition.DO_NOTHING));
		// The entity after a dimension change may be a new instance, so travel is paused and drift
		// set on the returned one.
		if (moved instanceof ShipEntity there) {
			there.pauseTravel();
			there.setDeltaMovement(drift);
		}
		landing.playSound(null, x, y, z, ModSounds.of("act.weave.sheer.tear"), SoundSource.PLAYERS, 3.0f, 0.6f);
		landing.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xD8ECFF, 2.0f), x, y, z, 40, 5, 3, 5, 0.3);

		// world is non-null here, because landing was found through it.
		MutableComponent title = Component.translatable(world.titleKey());
		for (Entity rider : crew) {
			ServerPlayer who = rider instanceof ServerPlayer crewman ? crewman : null;
			if (who == null)
				continue;
			ProgressManager.grant(who, FELL);
			Services.NETWORK.sendToPlayer(who, new FarCuePayload(5, "sheer_fall", 1.0f, 0f));
			Notice.send(who, Notice.Kind.WARN, WeaveHazards.text("sheer.fell", title));
			// Only the pilot hears the cargo loss, spool count and way home; non-player riders are
			// skipped.
			if (who == player) {
				who.sendSystemMessage(lost.isEmpty() ? WeaveHazards.text("sheer.lost_none", spools)
						: WeaveHazards.text("sheer.lost", join(lost), spools));
				who.sendSystemMessage(WeaveHazards.text("sheer.home"));
			}
		}
	}

	private static List<Component> spill(ShipEntity ship) {
		Container cargo = ShipRecords.hold(ship);
		List<Integer> filled = new ArrayList<>();
		for (int slot = 0; slot < cargo.getContainerSize(); slot++)
			if (!cargo.getItem(slot).isEmpty())
				filled.add(slot);
		List<Component> lost = new ArrayList<>();
		if (filled.isEmpty())
			return lost;
		// A third of the filled slots, rounded down, with at least one: 7 filled loses 2 and 2
		// filled loses 1. Each pick is removed from filled, so slots never repeat.
		int lose = Math.max(1, filled.size() / 3);
		RandomSource random = ship.level().getRandom();
		for (int i = 0; i < lose; i++) {
			int slot = filled.remove(random.nextInt(filled.size()));
			ItemStack stack = cargo.removeItemNoUpdate(slot);
			lost.add(Component.literal(stack.getCount() + " × ").append(stack.getHoverName()));
		}
		// One change notice after all the removals, since removeItemNoUpdate sends none itself.
		cargo.setChanged();
		return lost;
	}

	private static Component join(List<Component> parts) {
		MutableComponent out = Component.empty();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				out.append(", ");
			out.append(parts.get(i));
		}
		return out;
	}
}
