package me.welbevik.unbound.space;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.rocket.AddonWorlds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.small.SmallWorlds;
import me.welbevik.unbound.space.small.Wanderer;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The bodies of each space with their positions and sizes, plus the marks for points in space and the ground
 * helpers used when landing.
 *
 * <p>Planet distances are given in AU and compressed with {@link #COMPRESSION}; radii are given relative to Earth
 * and scaled by their square root against {@link #EARTH_RADIUS}.
 */
public final class SpaceMap {
	/**
	 * Key of the solar system dimension; isSpace, bodies and spaceOf all resolve against it.
	 */
	public static final ResourceKey<Level> SOLAR_SYSTEM = ResourceKey.create(Registries.DIMENSION, ModCommon.id("solar_system"));

	/** Distance of one AU before compression. */
	private static final double UNIT = 12_000.0;
	/** Exponent applied to AU distances. */
	private static final double COMPRESSION = 0.7;
	/** Earth's radius, the one everything else is measured against. */
	private static final double EARTH_RADIUS = 300.0;

	/** What kind of body a point is, for the things that differ between them. */
	public enum Kind { STAR, PLANET, MOON, DWARF }

	/** A ring around a body, such as Saturn's or Uranus's. */
	public record Ring(double inner, double outer, String chart, float opacity) {}

	/** One body in a space. */
	public record Body(String id, @Nullable World world, Kind kind, Vec3 center, double radius, float tilt, float day,
			int haze, boolean open, @Nullable String parent, @Nullable Ring ring, int glint) {
		/** A named body with nothing special about it: no parent, no ring, a white glint. */
		public Body(String id, @Nullable World world, Kind kind, Vec3 center, double radius, float tilt, float day, int haze, boolean open) {
			// A null parent and ring with a white 0xFFFFFF glint; every other field is passed
			// through.
			this(id, world, kind, center, radius, tilt, day, haze, open, null, null, 0xFFFFFF);
		}

		/** Entry distance from the center. */
		public double entry() { return radius + 60.0; }

		/** Exit distance from the center. */
		public double exit() { return radius + 160.0; }

		public boolean star() { return kind == Kind.STAR; }

		/** The spin axis: up, leaned over towards -X by the tilt. */
		public Vec3 axis() {
			// A tilt of 0 gives straight up (0, 1, 0); 90 lies along -X; Uranus's 97.8 leans just
			// past the horizontal.
			double tilt = Math.toRadians(this.tilt);

			return new Vec3(-Math.sin(tilt), Math.cos(tilt), 0.0);
		}
	}

	/** Every space, in the order they were added. */
	private static final Map<ResourceKey<Level>, List<Body>> SPACES = new LinkedHashMap<>();

	/** The solar system's bodies. */
	private static final List<Body> SOLAR = new CopyOnWriteArrayList<>();

	static {
		// The map holds a read-only view of SOLAR rather than a copy, so later adds and swaps show
		// through bodies().
		SPACES.put(SOLAR_SYSTEM, Collections.unmodifiableList(SOLAR));
	}

	/**
	 * Static fields run in text order, so SOLAR lists the bodies in this order, and every moon
	 * must come after its parent because it reads the parent's center.
	 */
	public static final Body SUN = add(new Body("sun", null, Kind.STAR, Vec3.ZERO, 1600.0, 7.0f, 1800.0f, 0xFFFFD27A, false,
			null, null, 0xFFF0C0));

	public static final Body MERCURY = planet("mercury", Worlds.MERCURY, 0.387, 140.0, 0.383, 0.03f, 3000.0f, 0x000000, null, 0xC8B4A4);
	public static final Body VENUS = planet("venus", Worlds.VENUS, 0.723, 35.0, 0.949, 3.0f, -4000.0f, 0xFFF4E6B0, null, 0xFFF4D0);
	public static final Body EARTH = planet("earth", Worlds.EARTH, 1.0, 0.0, 1.0, 60.0f, 1200.0f, 0xFF78B4FF, null, 0xA8D0FF);
	public static final Body MOON = add(new Body("moon", Worlds.MOON, Kind.MOON, EARTH.center().add(-1_150.0, 160.0, -2_100.0),
			EARTH_RADIUS * Math.sqrt(0.2727), 6.7f, 2400.0f, 0x000000, true, "earth", null, 0xE8E6F0));
	public static final Body MARS = planet("mars", Worlds.MARS, 1.524, -25.0, 0.532, 25.2f, 1240.0f, 0xFFE8A07C, null, 0xFFB088);
	public static final Body CERES = add(new Body("ceres", Worlds.CERES, Kind.DWARF, onOrbit(24_500.0, 18.0, 40.0),
			EARTH_RADIUS * Math.sqrt(0.0743), 4.0f, 0.0f, 0x000000, true, null, null, 0xC8C4BC));
	public static final Body JUPITER = planet("jupiter", Worlds.JUPITER, 5.204, 70.0, 11.21, 3.1f, 600.0f, 0xFFE8D0B0, null, 0xFFE4C0);
	public static final Body IO = moon("io", Worlds.IO, JUPITER, 2_300.0, 25.0, 60.0, 0.286, 0.0f, 0.0f, 0x000000, 0xFFE070);
	public static final Body EUROPA = moon("europa", Worlds.EUROPA, JUPITER, 3_100.0, 160.0, -40.0, 0.245, 0.1f, 0.0f, 0x000000, 0xF4ECDC);
	public static final Body GANYMEDE = moon("ganymede", JUPITER, 4_200.0, -50.0, 80.0, 0.413, 0.2f, 3400.0f, 0x000000, 0xD0C4B4);
	public static final Body CALLISTO = moon("callisto", JUPITER, 5_600.0, 205.0, -110.0, 0.378, 0.0f, 4200.0f, 0x000000, 0xA8A098);
	public static final Body SATURN = planet("saturn", Worlds.SATURN, 9.583, -120.0, 9.45, 26.7f, 640.0f, 0xFFF4E2B8,
			new Ring(1.24, 2.27, "saturn_rings", 1.0f), 0xFFF0C8);
	public static final Body TITAN = moon("titan", Worlds.TITAN, SATURN, 3_900.0, 150.0, 260.0, 0.404, 0.3f, 0.0f, 0xFFF0A040, 0xF4B060);
	public static final Body ENCELADUS = moon("enceladus", Worlds.ENCELADUS, SATURN, 2_500.0, -30.0, -330.0, 0.0396, 140.0f, 0.0f, 0x000000, 0xFFFFFF);

	public static final Body URANUS = planet("uranus", Worlds.URANUS, 19.19, 160.0, 4.01, 97.8f, -1000.0f, 0xFF9AE6E6,
			new Ring(1.62, 1.96, "uranus_rings", 0.55f), 0xB8F0F0);
	public static final Body MIRANDA = moon("miranda", Worlds.MIRANDA, URANUS, 1_400.0, 100.0, 1_380.0, 0.0372, 97.8f, 0.0f, 0x000000, 0xD8D4D0);
	public static final Body TITANIA = moon("titania", URANUS, 2_300.0, -80.0, -2_200.0, 0.124, 97.8f, 3000.0f, 0x000000, 0xD0C8C0);
	public static final Body OBERON = moon("oberon", URANUS, 2_900.0, 70.0, 2_600.0, 0.119, 97.8f, 3600.0f, 0x000000, 0xC8BCB4);

	public static final Body NEPTUNE = planet("neptune", Worlds.NEPTUNE, 30.07, -160.0, 3.88, 28.3f, 980.0f, 0xFF6C9CF4, null, 0x90B8FF);
	public static final Body TRITON = moon("triton", Worlds.TRITON, NEPTUNE, 2_400.0, 40.0, 700.0, 0.212, 141.0f, 0.0f, 0xFFC8D8F0, 0xF0E4E8);
	public static final Body PLUTO = add(new Body("pluto", Worlds.PLUTO, Kind.DWARF, onOrbit(157_000.0, -110.0, 90.0),
			EARTH_RADIUS * Math.sqrt(0.186), 57.0f, 0.0f, 0xFF9CC4FF, true, null, null, 0xF0DCC4));
	public static final Body CHARON = moon("charon", Worlds.CHARON, PLUTO, 900.0, 60.0, 180.0, 0.095, 57.0f, 0.0f, 0x000000, 0xB8B4B0);

	private SpaceMap() {
	}

	/**
	 * Appends to SOLAR as a side effect; only the static initialisers call this.
	 */
	private static Body add(Body body) {
		SOLAR.add(body);
		return body;
	}

	/** A point on a level circle at a longitude and height. */
	private static Vec3 onOrbit(double radius, double longitude, double height) {
		double longi = Math.toRadians(longitude);

		return new Vec3(Math.cos(longi) * radius, height, Math.sin(longi) * radius);
	}

	/** A body's radius on the map from its radius in Earth radii, scaled as the planets' are. */
	public static double ballRadius(double radiusEarth) {
		return EARTH_RADIUS * Math.sqrt(radiusEarth);
	}

	/** The level point of an orbit given in AU, at a longitude in degrees, compressed as the planets' are. */
	public static Vec3 orbitPoint(float orbitAu, float longitude) {
		return onOrbit(UNIT * Math.pow(orbitAu, COMPRESSION), longitude, 0.0);
	}

	private static Body planet(String id, World world, double distanceAu, double longitude, double radiusAu, float tilt, float day, int haze, @Nullable Ring ring, int glint) {
		// Jupiter at 5.204 AU gives 12,000 × 5.204^0.7 ≈ 38,000 blocks from the Sun and a radius
		// of 300 × √11.21 ≈ 1,000.
		Vec3 center = onOrbit(UNIT * Math.pow(distanceAu, COMPRESSION), longitude, 0.0);

		return add(new Body(id, world, Kind.PLANET, center, EARTH_RADIUS * Math.sqrt(radiusAu), tilt, day, haze, true, null, ring, glint));
	}

	private static Body moon(String id, Body parent, double distanceKm, double longitude, double height, double radiusEarth, float tilt, float day, int haze, int glint) {
		// Without a world the moon is not open, so it can be flown to but never landed on.
		return moon(id, null, parent, distanceKm, longitude, height, radiusEarth, tilt, day, haze, glint);
	}

	private static Body moon(String id, @Nullable World world, Body parent, double distanceKm, double longitude,
			double height, double radiusEarth, float tilt, float day, int haze, int glint) {
		// The distance is the straight line to the parent, and this is its level leg. Miranda at
		// 1,400 with height 1,380 sits about 236 out. A height larger than the distance clamps to
		// 0, leaving the moon straight above.
		double distance = Math.sqrt(Math.max(0.0, distanceKm * distanceKm - height * height));
		double longi = Math.toRadians(longitude);
		Vec3 center = parent.center().add(Math.cos(longi) * distance, height, Math.sin(longi) * distance);

		return add(new Body(id, world, Kind.MOON, center, EARTH_RADIUS * Math.sqrt(radiusEarth), tilt, day, haze, world != null,
				parent.id(), null, glint));
	}

	/** Registers a space's bodies. */
	public static void define(ResourceKey<Level> space, List<Body> bodies) {
		// Stored as a copy; later changes to the caller's list are not seen, and defining the same
		// key again replaces it.
		SPACES.put(space, List.copyOf(bodies));
	}

	/** Replaces one solar system body with another; either may be null. */
	public static void swap(@Nullable Body old, @Nullable Body next) {
		// Removal matches by record equality, so an equal copy of the old body is removed too.
		if (old != null) SOLAR.remove(old);
		if (next != null) SOLAR.add(next);
	}

	/** Whether a dimension is a space at all. */
	public static boolean isSpace(ResourceKey<Level> dimension) {
		return SPACES.containsKey(dimension);
	}

	public static boolean isSpace(Level level) {
		return isSpace(level.dimension());
	}

	/** A space's bodies; empty for any other dimension. */
	public static List<Body> bodies(ResourceKey<Level> space) {
		return SPACES.getOrDefault(space, List.of());
	}

	/** The body whose world is the given dimension. */
	public static @Nullable Body bodyOf(ResourceKey<Level> world) {
		// The first match in definition order wins when several bodies share a world.
		for (List<Body> bodies : SPACES.values())
			for (Body body : bodies)
				if (body.world() != null && body.world().dimension().equals(world)) return body;

		return null;
	}

	/** Which space a body sits in; the solar system when it is in none. */
	public static ResourceKey<Level> spaceOf(Body body) {
		for (var entry : SPACES.entrySet())
			if (entry.getValue().contains(body)) return entry.getKey();

		return SOLAR_SYSTEM;
	}

	/** Any body by id, including star targets, far places and marks. */
	public static @Nullable Body byId(String id) {
		// Star targets and far places are checked first, so any id they claim hides a listed body
		// with the same id.
		if (StarPlaces.isTarget(id)) return StarPlaces.target(id);
		if (FarPlaces.isTarget(id)) return FarPlaces.target(id);
		if (id.startsWith(MARK)) return markOf(id);

		for (List<Body> bodies : SPACES.values())
			for (Body body : bodies)
				if (body.id().equals(id)) return body;

		return null;
	}

	/** The id prefix of a mark, a point in space treated as a body. */
	public static final String MARK = "mark:";

	/**
	 * Access-ordered and capped at 256, so the least recently used mark is dropped. An evicted
	 * mark is rebuilt from its id and compares equal, since Body is a record.
	 */
	private static final Map<String, Body> MARKS = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Body> eldest) { return size() > 256; }
	});

	/**
	 * Names are evicted separately from MARKS; a mark whose name was dropped shows the generic
	 * mark name.
	 */
	private static final Map<String, String> MARK_NAMES = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 256; }
	});

	private static final int SEARCH = 64;

	/**
	 * The body-shaped anchor of a point in space. The id is built from the kind, the rounded position and the
	 * radius, so the same point always gets the same id.
	 */
	public static Body mark(String kind, double x, double y, double z, double radius, String name) {
		// For example ("Wreck", 1234.6, -5.2, 80, 0.4) gives "mark:wreck:1235:-5:80:1".
		// Locale.ROOT keeps the id the same on every locale.
		String id = MARK + kind.toLowerCase(Locale.ROOT) + ":" + Math.round(x) + ":" + Math.round(y) + ":" + Math.round(z)
				+ ":" + Math.round(Math.max(1.0, radius));

		if (!name.isEmpty()) MARK_NAMES.put(id, name);
		Body body = markOf(id);

		// Reached when the id does not parse, such as a kind containing ':'. That body is not
		// cached and keeps radius 8.
		return body != null ? body : new Body(id, null, Kind.DWARF, new Vec3(x, y, z), 8.0, 0.0f, 0.0f, 0, false);
	}

	public static boolean isMark(Body body) {
		return body.id().startsWith(MARK);
	}

	private static @Nullable Body markOf(String id) {
		// A null from parseMark is not stored, so an unparsable id is parsed again on every
		// lookup.
		return MARKS.computeIfAbsent(id, SpaceMap::parseMark);
	}

	private static @Nullable Body parseMark(String id) {
		// Expects kind, x, y, z and radius; the kind part is never read.
		String[] parts = id.substring(MARK.length()).split(":");
		if (parts.length != 5) return null;

		try {
			Vec3 pos = new Vec3(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
			// The radius in the id is only rounded to at least 1, so the range 8 to 2,000 is
			// enforced here.
			double radius = Mth.clamp(Double.parseDouble(parts[4]), 8.0, 2_000.0);

			return new Body(id, null, Kind.DWARF, pos, radius, 0.0f, 0.0f, 0, false);
		} catch (NumberFormatException snap) {
			return null;
		}
	}

	/** A body's display name; a mark uses its own name when it has one. */
	public static Component name(Body body) {
		if (StarPlaces.isTarget(body)) return StarPlaces.name(StarPlaces.destination(body));
		if (FarPlaces.isTarget(body)) return FarPlaces.name(body);
		if (isMark(body)) {
			String name = MARK_NAMES.get(body.id());

			// The stored name is used as a translation key; a name with no translation displays as
			// its raw text.
			return Component.translatable(name != null ? name : "space.unbound.scan.mark");
		}

		return Component.translatable("space.unbound.body." + body.id());
	}

	/** The body whose surface — not center — is nearest a point. */
	public static @Nullable Body nearest(ResourceKey<Level> space, Vec3 point) {
		Body best = null;
		double bestGap = Double.MAX_VALUE;

		for (Body body : bodies(space)) {
			// The gap is negative inside a body. Ties keep the earlier body, and a space with no
			// bodies gives null.
			double gap = point.distanceTo(body.center()) - body.radius();

			if (gap < bestGap) {
				bestGap = gap;
				best = body;
			}
		}

		return best;
	}

	/** The unit direction from a point to the Sun, or straight up at the Sun's center. */
	public static Vec3 sunward(Vec3 point) {
		Vec3 toSun = SUN.center().subtract(point);
		double length = toSun.length();

		return length < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : toSun.scale(1.0 / length);
	}

	/** Whether a body may be landed on with the given progress; creative always may, if the body has an open world. */
	public static boolean landable(Body body, Progress progress, boolean creative) {
		World world = body.world();
		if (world == null || !body.open()) return false;

		// The Wanderer ignores hub, landing and opener progress; only creative or Wanderer.open
		// count.
		if (world == Worlds.WANDERER) return creative || Wanderer.open(progress);

		String opener = Worlds.openedBy(world);

		// && binds tighter than ||, so the opener counts only when it is non-null and already
		// earned.
		return creative || world.hub() || progress.has(world.landingId())
				|| SmallWorlds.is(world) || AddonWorlds.openToShips(world, progress)
				|| opener != null && progress.has(opener);
	}

	/** {@link #landable(Body, Progress, boolean)} read off a player; without one only hubs, small worlds and ship-only addon worlds needing no discovery count. */
	public static boolean landable(Body body, @Nullable Player player) {
		if (player == null) return body.world() != null && body.open() && (body.world().hub() || SmallWorlds.is(body.world())
				|| AddonWorlds.openToShips(body.world(), null));

		// A server player reads server-side progress; any other player is the local client's and
		// uses the client copy.
		return landable(body, player instanceof ServerPlayer sp
				? ProgressManager.of(sp) : ModCommon.client().progress(), player.isCreative());
	}

	/** The surface height of a column; worlds with clouds count every block, others only motion-blocking ones. */
	public static int ground(Level level, int x, int z) {
		World world = Worlds.of(level.dimension());
		// WORLD_SURFACE counts any non-air block, so in cloud worlds a cloud layer reads as
		// ground.
		Heightmap.Types map = world != null && world.clouds() ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.MOTION_BLOCKING;

		return level.getHeight(map, x, z);
	}

	/** The ground under a point: its height, and whether it is a fluid surface. */
	public record Floor(double y, boolean fluid) {
		/** Whether a height is under the fluid surface rather than at it. */
		public boolean under(double y) { return fluid && y < this.y - 0.05; }
	}

	/**
	 * What a point stands on. Inside a fluid the floor is the fluid's surface above; otherwise the heightmap is
	 * used when the dimension has no ceiling and the point is above it, and else the column is scanned down for
	 * fluid or a solid block. An unloaded chunk gives a dry floor well below the point.
	 */
	public static Floor floor(Level level, Vec3 at) {
		int x = Mth.floor(at.x), z = Mth.floor(at.z);
		// Lifted 0.1 so a point sunk slightly into a block top samples the cell above it.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Mth.floor(at.y + 0.1), z);
		if (!Loaded.chunkAt(level, pos)) return new Floor(at.y - 64.0, false);

		if (!level.getFluidState(pos).isEmpty()) {
			// Climbs at most 16 blocks; in deeper fluid the reported surface stops about 15 blocks
			// above the start.
			for (int i = 0; i < 16; i++) {
				pos.setY(pos.getY() + 1);
				if (level.getFluidState(pos).isEmpty()) break;
			}

			pos.setY(pos.getY() - 1);

			// Adds the top fluid cell's own height, so the surface may sit below a full block.
			return new Floor(pos.getY() + level.getFluidState(pos).getHeight(level, pos), true);
		}

		if (!level.dimensionType().hasCeiling()) {
			int surface = ground(level, x, z);

			// Used only when the point is no more than half a block under the heightmap; otherwise
			// the column is scanned.
			if (surface <= at.y + 0.5) {
				// The heightmap gives the first free y, so the block below it decides whether the
				// floor is fluid.
				pos.setY(surface - 1);

				return new Floor(surface, !level.getFluidState(pos).isEmpty());
			}
		}

		// Scans at most 64 blocks down and never below the world's minimum height.
		int floor = Math.max(level.getMinY(), pos.getY() - SEARCH);

		for (int y = pos.getY(); y >= floor; y--) {
			pos.setY(y);
			FluidState fluid = level.getFluidState(pos);

			if (!fluid.isEmpty()) return new Floor(y + fluid.getHeight(level, pos), true);
			if (level.getBlockState(pos).is(BlockTags.BLOCKS_MOTION)) return new Floor(y + 1, false);
		}

		// Nothing was found, so the floor is the lowest height scanned and is dry.
		return new Floor(floor, false);
	}
}
