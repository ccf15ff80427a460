package me.welbevik.unbound.space.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Course;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The two realm spaces, the Interrift and the Depths, and the portals charted in them.
 *
 * <p>Each portal is a {@link SpaceMap.Body} in one of the two spaces, with a centre, a
 * radius and a tinted mouth.
 */
public final class RealmSpaces {
	public static final ResourceKey<Level> INTERRIFT = ResourceKey.create(Registries.DIMENSION, ModCommon.id("interrift"));

	public static final ResourceKey<Level> DEPTHS = ResourceKey.create(Registries.DIMENSION, ModCommon.id("depths"));

	public static final int LAYER_MIN = -128;

	public static final int LAYER_MAX = 127;

	/** The End sits in the middle of the disc, below the spread of portals. */
	public static final Vec3 END_CENTER = new Vec3(0, -1000, 0);

	public static final double HUB_ENTRY = 220;

	public static final double HUB_EXIT = 360;

	public static final double END_RADIUS = 1600;

	/** End metres per disc metre. */
	public static final double END_SCALE = 12;

	public static final double VAULT_Y = 1100;

	private static final double VAULT_RADIUS = 1_000_000;

	/** The way a portal's mouth meets the space. */
	public enum Shape {
		HOLE,
		DISC,
		VAULT
	}

	/**
	 * One portal: the body it is charted as, its mouth shape, the space it sits in, its tint,
	 * the axis its mouth points along and how far it is turned.
	 */
	public record Portal(
			SpaceMap.Body body,
			Shape shape,
			ResourceKey<Level> space,
			int tint,
			Vec3 pole,
			float spin
	) {
		public String id() {
			return body.id();
		}

		public @Nullable World world() {
			return body.world();
		}

		/** The world-space unit direction of a (longitude, latitude) cell, with the portal's pole as up. */
		public Vec3 direction(double lon, double lat) {
			return rotate(Orbit.direction(lon, lat, span()));
		}

		/** The cell a world direction lands in. */
		public double[] world(Vec3 v) {
			return Orbit.world(unrotate(v), span());
		}

		/** The local frame at a cell, turned with the portal. */
		public Orbit.Frame frame(double lon, double lat) {
			Orbit.Frame f = Orbit.frame(lon, lat, span());
			// All three axes are turned by the same rotation, so the frame stays orthonormal.
			return new Orbit.Frame(rotate(f.east()), rotate(f.up()), rotate(f.south()));
		}

		/** The span this body is charted over; the Low Sun uses a smaller one. */
		private double span() {
			return "low_sun".equals(body.id()) ? 3000 : 30000;
		}

		private Vec3 rotate(Vec3 v) {
			Vec3[] b = basis(pole);
			// Local x maps to the tangent, local y to the pole and local z to the third vector.
			// The basis is rebuilt on every call.
			return b[0].scale(v.x).add(b[1].scale(v.y)).add(b[2].scale(v.z));
		}

		private Vec3 unrotate(Vec3 v) {
			Vec3[] b = basis(pole);
			// The basis is orthonormal, so dotting with each vector undoes rotate().
			return new Vec3(v.dot(b[0]), v.dot(b[1]), v.dot(b[2]));
		}
	}

	/**
	 * Must stay above every Portal constant. Each one calls add() during static initialisation,
	 * and a map declared further down would still be null at that point.
	 */
	private static final Map<String, Portal> PORTALS = new LinkedHashMap<>();

	// ---- Interrift ----------------------------------------------------------------------

	/** The End's disc, charted in the Interrift. */
	public static final Portal END = add(INTERRIFT, Shape.DISC,
			new SpaceMap.Body("end", Worlds.END, SpaceMap.Kind.PLANET, END_CENTER, 160, 0, 0, 0, true, null, null, 0xE8E4B0),
			0xD8F0C8, new Vec3(0, 1, 0), 0);

	/**
	 * After the world come: longitude, distance from the End's axis, height, rim radius, tint and
	 * spin.
	 */
	public static final Portal FACET = rift("facet", Worlds.FACET, 55, 6000, 260, 380, 0xB0A8FF, 180);

	public static final Portal HIVE = rift("hive", Worlds.HIVE, 165, 8500, -180, 360, 0xE0A8D8, -240);

	public static final Portal BREATH = rift("breath", Worlds.BREATH, 250, 10500, 420, 440, 0xF088D8, 150);

	public static final Portal EYE = rift("eye", Worlds.EYE, 330, 13000, -320, 400, 0x90E878, 0);

	// ---- Depths -------------------------------------------------------------------------

	/** The Nether, charted as a vast vault whose mouth points down. */
	public static final Portal NETHER = add(DEPTHS, Shape.VAULT,
			new SpaceMap.Body("nether", Worlds.NETHER, SpaceMap.Kind.PLANET, new Vec3(0, 1_000_940, 0), VAULT_RADIUS, 0, 0, 0, true, null, null, 0xFF7038),
			0xFF6A28, new Vec3(0, -1, 0), 0);

	/**
	 * Same order as rift(), but distance is measured from the origin and the pole is straight up.
	 */
	public static final Portal FORGE = vent("forge", Worlds.FORGE, 40, 5500, -700, 380, 0xFFD060, 120);

	public static final Portal ASH = vent("ash", Worlds.ASH, 130, 8000, -900, 360, 0x60E0F0, -200);

	public static final Portal MYCELIUM = vent("mycelium", Worlds.MYCELIUM, 225, 9500, -1100, 400, 0x40E0B0, 260);

	public static final Portal LAMENT = vent("lament", Worlds.LAMENT, 310, 12000, -1300, 380, 0xC070FF, -160);

	// ---- Fixed positions ----------------------------------------------------------------

	public static final Vec3 KNOT = new Vec3(-9000, 0, 4200);

	public static final Vec3 SHARDS = new Vec3(1500, 0, 7600);

	public static final Vec3 FIRST_NEST = new Vec3(5200, 900, -7400);

	public static final Vec3 CRUCIBLE = new Vec3(-2400, -1450, -6200);

	public static final Vec3 LOW_SUN = new Vec3(800, -1250, 9800);

	public static final Portal LOW_SUN_HOLE = add(
			DEPTHS, Shape.HOLE,
			new SpaceMap.Body("low_sun", Worlds.LOW_SUN, SpaceMap.Kind.PLANET,
					LOW_SUN, 360, 0, 0, -5984, true, null, null, 0xFFE8A0),
			0xFFE8A0, new Vec3(0, 1, 0), 90);

	/** Whether a body is a hidden portal that is still too far away to be seen from {@code at}. */
	public static boolean concealed(SpaceMap.Body b, Progress progress, Vec3 at) {
		Portal p = PORTALS.get(b.id());
		// Identity check: a different Body instance that shares a portal's id is never concealed.
		// The distance is compared squared, so this is a reach of 1400 units.
		return p != null && p.body() == b && hidden(p, progress) && at.distanceToSqr(b.center()) > HIDDEN_REACH * HIDDEN_REACH;
	}

	public static final Portal CRUCIBLE_WELL = add(
			DEPTHS, Shape.HOLE,
			new SpaceMap.Body("crucible", null, SpaceMap.Kind.PLANET,
					CRUCIBLE, 300, 0, 0, -42436, false, null, null, 0xFF5A3C),
			0xFF5A3C, new Vec3(0, 1, 0), 0);

	public static final Portal LOOM_FOLD = add(
			INTERRIFT, Shape.HOLE,
			new SpaceMap.Body("loom_fold", null, SpaceMap.Kind.PLANET,
					new Vec3(KNOT.x - 460, KNOT.y, KNOT.z),
					80, 0, 0, -7536680, false, null, null, 0x8CFFD8),
			0x8CFFD8, new Vec3(1, 0, 0), 200);

	/** Which progress entries reveal each hidden body; any one of them is enough. */
	private static final Map<String, String[]> FOUND_BY = Map.of(
			"low_sun", new String[]{"anomaly/fifth_echo", "world/low_sun"},
			"crucible", new String[]{"anomaly/heartbeat", "threshold/crucible"},
			"loom_fold", new String[]{"loom/awake", "boss/spinner"});

	/** How near you have to be to a hidden body before you can see it. */
	public static final double HIDDEN_REACH = 1400;

	public static final double STATION_GAP = 700;

	static {
		// Runs after every Portal field above has been added, so each space is defined with its
		// full list. A portal declared below this block would be left out of its space.
		define(INTERRIFT);
		define(DEPTHS);
	}

	/** Whether this portal still needs a discovery before it is shown. */
	public static boolean hidden(Portal p, Progress progress) {
		// A portal with no entry is never hidden.
		String[] keys = FOUND_BY.get(p.id());
		if (keys == null) {
			return false;
		}
		for (String key : keys) {
			if (progress.has(key)) {
				return false;
			}
		}
		return true;
	}

	private RealmSpaces() {}

	public static void bootstrap() {
		Course.add(RealmTravel::clearOfDisc);
	}

	private static void define(ResourceKey<Level> space) {
		List<SpaceMap.Body> bodies = new ArrayList<>();
		for (Portal p : PORTALS.values()) {
			if (p.space().equals(space)) {
				bodies.add(p.body());
			}
		}
		SpaceMap.define(space, bodies);
	}

	private static Portal add(ResourceKey<Level> space, Shape shape, SpaceMap.Body body, int tint, Vec3 pole, float spin) {
		// The pole is stored as a unit vector, so callers may pass any nonzero length.
		Portal p = new Portal(body, shape, space, tint, pole.normalize(), spin);
		// A second portal with the same id replaces the first in the map but keeps the first one's
		// place in the iteration order.
		PORTALS.put(body.id(), p);
		return p;
	}

	private static Portal rift(String id, World world, double lon, double radius, double y, double rim,
			int tint, float spin) {
		Vec3 out = flat(lon);
		Vec3 center = new Vec3(END_CENTER.x + out.x * radius, y, END_CENTER.z + out.z * radius);

		// Every rift leans in toward the End, with its vertical lean flattened.
		Vec3 pole = END_CENTER.subtract(center).multiply(1, 0.25, 1);

		// For FACET at y 260, the vertical part of the pole is (-1000 - 260) * 0.25 = -315. add()
		// then normalises it.
		return add(INTERRIFT, Shape.HOLE,
				new SpaceMap.Body(id, world, SpaceMap.Kind.PLANET, center, rim, 0, 0, 0xFF000000 | tint, true,
						null, null, tint),
				tint, pole, spin);
	}

	private static Portal vent(String id, World world, double lon, double radius, double y, double rim,
			int tint, float spin) {
		Vec3 out = flat(lon);
		return add(DEPTHS, Shape.HOLE,
				new SpaceMap.Body(id, world, SpaceMap.Kind.PLANET,
						new Vec3(out.x * radius, y, out.z * radius), rim, 0, 0, 0xFF000000 | tint, true,
						null, null, tint),
				tint, new Vec3(0, 1, 0), spin);
	}

	/** A station site on the line from the origin to the body, {@link #STATION_GAP} short of its rim. */
	public static Vec3 stationSite(SpaceMap.Body b) {
		double dist = Math.sqrt(b.center().x * b.center().x + b.center().z * b.center().z);
		// This is the fraction of the way out along the centre's direction. For a centre 6000 out
		// with radius 380: (6000 - 380 - 700) / 6000 = 0.82. It clamps to 0, the origin, when rim
		// plus gap reaches past the origin, and max(1, dist) keeps a centre on the axis from
		// dividing by zero.
		double scale = Math.max(0, (dist - b.radius() - STATION_GAP) / Math.max(1, dist));
		return new Vec3(Math.round(b.center().x * scale), 0, Math.round(b.center().z * scale));
	}

	/** A site on a ring {@link #STATION_GAP} outside the body's rim, turned by {@code deg} degrees. */
	public static Vec3 ringSite(SpaceMap.Body b, double deg) {
		// A centre on the vertical axis gives no direction toward the origin to turn from.
		if (Math.sqrt(b.center().x * b.center().x + b.center().z * b.center().z) < 1) {
			return stationSite(b);
		}
		double ring = b.radius() + STATION_GAP;
		// Angle 0 points from the centre back toward the origin, so deg 0 puts the site on the
		// near side of the ring.
		double ang = Math.atan2(-b.center().z, -b.center().x) + Math.toRadians(deg);
		return new Vec3(Math.round(b.center().x + Math.cos(ang) * ring), 0, Math.round(b.center().z + Math.sin(ang) * ring));
	}

	/** The horizontal unit direction of a longitude in degrees. */
	private static Vec3 flat(double lon) {
		double a = Math.toRadians(lon);
		// Longitude 0 points along +z and 90 along -x.
		return new Vec3(-Math.sin(a), 0, Math.cos(a));
	}

	/** An orthonormal basis whose second vector is the given axis. */
	private static Vec3[] basis(Vec3 n) {
		Vec3 b = n.normalize();

		// For a unit axis this has length equal to the sine of its tilt from vertical, so the
		// check below catches tilts under about 1e-4 radians.
		Vec3 t = new Vec3(0, 1, 0).cross(b);

		// The axis is vertical, so the cross product vanishes; pick a horizontal one instead.
		if (t.lengthSqr() < 1.0e-8) {
			// Either choice keeps {t, b, b2} right-handed. For a downward pole the frame is the
			// upward one turned half a turn about z.
			t = b.y >= 0 ? new Vec3(1, 0, 0) : new Vec3(-1, 0, 0);
		}

		t = t.normalize();
		Vec3 b2 = t.cross(b).normalize();

		return new Vec3[]{ t, b, b2 };
	}

	// ---- Queries ------------------------------------------------------------------------

	public static boolean isRealm(ResourceKey<Level> space) {
		return INTERRIFT.equals(space) || DEPTHS.equals(space);
	}

	public static boolean isRealm(Level level) {
		return isRealm(level.dimension());
	}

	/** The shaft road into a space, or {@code null} for any other world. */
	public static @Nullable String road(ResourceKey<Level> space) {
		return INTERRIFT.equals(space) ? "rift" : DEPTHS.equals(space) ? "vent" : null;
	}

	/** The space a shaft road leads to, or {@code null} for no such road. */
	public static @Nullable ResourceKey<Level> spaceOfRoad(String road) {
		// A null road throws NullPointerException from the switch instead of returning null.
		return switch (road) {
			case "rift" -> INTERRIFT;
			case "vent" -> DEPTHS;
			default -> null;
		};
	}

	public static @Nullable Portal portal(String id) {
		return PORTALS.get(id);
	}

	/** The portal for a body, only if the body is the very one registered under its id. */
	public static @Nullable Portal portal(SpaceMap.Body b) {
		Portal p = PORTALS.get(b.id());
		return p != null && p.body() == b ? p : null;
	}

	/** The portal whose body opens onto the given world. */
	public static @Nullable Portal portalOf(ResourceKey<Level> world) {
		for (Portal p : PORTALS.values()) {
			// Portals with no world are skipped, and the first match in insertion order wins.
			if (p.world() != null && p.world().dimension().equals(world)) {
				return p;
			}
		}

		return null;
	}

	public static List<Portal> portals(ResourceKey<Level> space) {
		// A fresh list on each call, in insertion order.
		List<Portal> out = new ArrayList<>();

		for (Portal p : PORTALS.values()) {
			if (p.space().equals(space)) {
				out.add(p);
			}
		}

		return out;
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public static Iterable<Portal> all() {
		// Insertion order.
		return PORTALS.values();
	}

	/** The point on the disc above the End for an End position. */
	public static Vec3 onDisc(double x, double z) {
		// Example: End x 1200 lands 100 east of the disc centre, at the disc's height.
		return new Vec3(END_CENTER.x + x / END_SCALE, END_CENTER.y, END_CENTER.z + z / END_SCALE);
	}

	/** Inverse of {@link #onDisc}: the End position, in End metres. */
	public static double[] endPoint(Vec3 in) {
		// Height is dropped, so only x and z come back.
		return new double[]{(in.x - END_CENTER.x) * END_SCALE, (in.z - END_CENTER.z) * END_SCALE};
	}

	/** {@code true} horizontally within {@link #END_RADIUS} of the End's centre. */
	public static boolean overDisc(Vec3 from) {
		double dx = from.x - END_CENTER.x;
		double dz = from.z - END_CENTER.z;
		// The comparison is strict, so a point exactly on the rim counts as outside. Height is
		// ignored.
		return dx * dx + dz * dz < END_RADIUS * END_RADIUS;
	}
}
