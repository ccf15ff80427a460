package me.welbevik.unbound.sky;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The whole sky, as data: constellations, bodies, sights, rifts and vents.
 * Adding a constellation is a new {@code constellation("...")} call.
 */
public final class SkyMap {

	private SkyMap() {}

	/**
	 * These lists are filled in declaration order by the static block below. Lookups return the
	 * first match, so a repeated id shadows the later entry.
	 */
	public static final List<Constellation> CONSTELLATIONS = new ArrayList<>();
	public static final List<SkyBody> BODIES = new ArrayList<>();
	public static final List<SkySight> SIGHTS = new ArrayList<>();

	/**
	 * The rifts, each at a fixed azimuth and altitude with its own width and tint.
	 */
	public static final List<Rift> RIFTS = List.of(
			Rift.of("facet", 55F, 44F, 15F, -5199617),
			Rift.of("hive", 165F, 36F, 15F, -2053928),
			Rift.of("breath", 250F, 52F, 18F, -1013544),
			Rift.of("eye", 330F, 32F, 15F, -7280520)
	);

	/**
	 * The vents, each at a fixed azimuth and altitude below the horizon.
	 * {@code beats} are the gaps between a vent's strikes, repeating.
	 */
	public static final List<Vent> VENTS = List.of(
			new Vent("forge", 40F, -38F, 16F, -12192, new float[]{0.80F, 0.80F}, 6),
			new Vent("ash", 130F, -30F, 15F, -10428176, new float[]{0.45F, 1.35F}, 6),
			new Vent("mycelium", 225F, -44F, 16F, -12525392, new float[]{0.50F, 0.50F, 1.00F}, 7),
			new Vent("lament", 310F, -34F, 15F, -4165377, new float[]{0.90F, 0.45F, 0.45F, 0.70F}, 8)
	);

	/**
	 * Find a vent by id.
	 *
	 * @param id the vent's id
	 * @return the vent, or {@code null}
	 */
	public static @Nullable Vent vent(String id) {
		// First match wins, so a repeated vent id hides every later vent with that id; an unknown
		// id gives null.
		return VENTS.stream().filter(vent -> vent.id().equals(id)).findFirst().orElse(null);
	}

	/**
	 * Find a constellation by id.
	 *
	 * @param id the map key
	 * @return the constellation, or {@code null}
	 */
	public static @Nullable Constellation constellation(String id) {
		return CONSTELLATIONS.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
	}

	/**
	 * Find a body by id.
	 *
	 * @param id the body key
	 * @return the body, or {@code null}
	 */
	public static @Nullable SkyBody body(String id) {
		return BODIES.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
	}

	/**
	 * Find a rift by id.
	 *
	 * @param id the rift key
	 * @return the rift, or {@code null}
	 */
	public static @Nullable Rift rift(String id) {
		return RIFTS.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
	}

	/**
	 * The world id of a dimension of this mod.
	 *
	 * @param dimension the current dimension
	 * @return the dimension's path, or {@code null} for dimensions of other namespaces
	 */
	public static @Nullable String world(ResourceKey<Level> dimension) {
		// Only the "unbound" namespace counts, so every other dimension yields null and
		// `bodiesFrom` then shows the full list.
		var id = dimension.identifier();
		if (!id.getNamespace().equals("unbound")) return null;
		return id.getPath();
	}

	/**
	 * The id of the Earth as seen from another world.
	 */
	public static final String EARTH = "earth";

	/**
	 * Used both to size the Earth when seen from the moon and to hide the moon from every other
	 * vantage world.
	 */
	private static final String MOON = "moon";
	/** How much larger than the moon's own radius the Earth reads from the moon. */
	private static final float EARTH_FROM_MOON = 2.5F;

	/** The Earth's radius as seen from any other world. */
	private static final float EARTH_FROM_AFAR = 7.0F;

	/**
	 * The bodies as seen from each world, cached per world.
	 */
	private static final Map<String, List<SkyBody>> SEEN_FROM = new HashMap<>();

	static {
		// Constellations must come before any `near` or `sight` that names them: `require` throws
		// when one is missing, which fails class initialisation. A builder only registers its
		// constellation when `links` is called.
		constellation("ursa_major", TelescopeTier.REFRACTOR, 180F, 60F, 1.5F, SkyStar.Tint.BLUE)
				.star("dubhe", 0F, 0F, 3).star("merak", 8F, 28F, 2).star("phecda", 52F, 36F, 2)
				.star("megrez", 50F, 8F, 1).star("alioth", 84F, 0F, 3).star("mizar", 114F, -8F, 2)
				.star("alkaid", 142F, 8F, 3).links(0, 1, 1, 2, 2, 3, 3, 0, 3, 4, 4, 5, 5, 6);
		constellation("scorpius", TelescopeTier.REFRACTOR, 15F, 27F, 1.45F, SkyStar.Tint.GOLD)
				.star("graffias", 10F, 0F, 2).star("dschubba", 0F, 20F, 2).star("pi", 4F, 42F, 1)
				.star("antares", 36F, 34F, 3, SkyStar.Tint.RED).star("epsilon", 70F, 74F, 2)
				.star("mu", 78F, 98F, 1).star("zeta", 84F, 122F, 1).star("eta", 108F, 136F, 1)
				.star("sargas", 136F, 128F, 2).star("kappa", 152F, 106F, 1).star("shaula", 140F, 84F, 3)
				.links(0, 1, 1, 2, 1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10);
		constellation("orion", TelescopeTier.REFRACTOR, 110F, 34F, 1.55F, SkyStar.Tint.WHITE)
				.star("meissa", 30F, -22F, 1).star("betelgeuse", 0F, 0F, 3, SkyStar.Tint.ORANGE)
				.star("bellatrix", 60F, 6F, 2).star("alnitak", 18F, 58F, 2).star("alnilam", 30F, 52F, 2)
				.star("mintaka", 42F, 46F, 2).star("saiph", 10F, 110F, 2)
				.star("rigel", 66F, 104F, 3, SkyStar.Tint.BLUE)
				.links(0, 1, 0, 2, 1, 3, 2, 5, 3, 4, 4, 5, 3, 6, 5, 7);
		constellation("taurus", TelescopeTier.REFLECTOR, 152F, 30F, 1.35F, SkyStar.Tint.ORANGE)
				.star("lambda", 0F, 60F, 1).star("gamma", 40F, 44F, 1).star("delta", 52F, 30F, 1)
				.star("ain", 74F, 20F, 2).star("aldebaran", 70F, 48F, 3, SkyStar.Tint.RED)
				.star("elnath", 150F, -30F, 2).star("zeta", 162F, 14F, 2)
				.links(0, 1, 1, 2, 2, 3, 1, 4, 3, 5, 4, 6);
		constellation("gemini", TelescopeTier.REFLECTOR, 72F, 68F, 1.5F, SkyStar.Tint.TEAL)
				.star("castor", 0F, 0F, 3).star("pollux", 34F, 8F, 3, SkyStar.Tint.GOLD)
				.star("mebsuta", 20F, 50F, 1).star("tejat", 30F, 100F, 2).star("wasat", 60F, 62F, 1)
				.star("alhena", 80F, 110F, 2).links(0, 1, 0, 2, 2, 3, 1, 4, 4, 5);
		constellation("leo", TelescopeTier.REFLECTOR, 62F, 30F, 1.4F, SkyStar.Tint.WHITE)
				.star("regulus", 0F, 80F, 3, SkyStar.Tint.BLUE).star("eta", 6F, 56F, 1)
				.star("algieba", 24F, 40F, 2, SkyStar.Tint.GOLD).star("adhafera", 20F, 18F, 1)
				.star("rasalas", 0F, 4F, 1).star("epsilon", -14F, 16F, 1).star("zosma", 96F, 36F, 2)
				.star("denebola", 130F, 60F, 3).star("chertan", 98F, 64F, 1)
				.links(0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 2, 6, 6, 7, 7, 8, 8, 0);
		constellation("sagittarius", TelescopeTier.ASTROGRAPH, 334F, 54F, 1.5F, SkyStar.Tint.GOLD)
				.star("alnasl", -20F, 44F, 2).star("kaus_media", 10F, 36F, 2)
				.star("kaus_australis", 0F, 62F, 3).star("kaus_borealis", 20F, 10F, 2)
				.star("phi", 50F, 24F, 1).star("nunki", 76F, 22F, 3).star("tau", 88F, 48F, 1)
				.star("ascella", 60F, 58F, 2).links(0, 1, 1, 2, 0, 2, 1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 2, 4, 7);
		constellation("aquarius", TelescopeTier.ASTROGRAPH, 298F, 28F, 1.4F, SkyStar.Tint.TEAL)
				.star("sadalsuud", 0F, 30F, 3).star("sadalmelik", 50F, 0F, 3).star("sadachbia", 84F, 6F, 2)
				.star("zeta", 100F, -4F, 1).star("eta", 118F, 8F, 1).star("ancha", 70F, 50F, 1)
				.star("skat", 140F, 76F, 2).star("lambda", 110F, 60F, 1)
				.links(0, 1, 1, 2, 2, 3, 3, 4, 1, 5, 5, 7, 7, 6);
		constellation("pisces", TelescopeTier.ASTROGRAPH, 232F, 25F, 1.45F, SkyStar.Tint.VIOLET)
				.star("alrescha", 0F, 80F, 2).star("omicron", 24F, 50F, 1).star("eta", 44F, 24F, 2)
				.star("phi", 56F, -6F, 1).star("tau", 72F, -24F, 1).star("upsilon", 84F, -2F, 1)
				.star("nu", 40F, 84F, 1).star("epsilon", 84F, 78F, 1).star("omega", 130F, 70F, 1)
				.star("iota", 160F, 62F, 2).star("gamma", 184F, 76F, 2).star("kappa", 170F, 92F, 1)
				.links(0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 3, 0, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 8);
		constellation("cygnus", TelescopeTier.GRAVISCOPE, 250F, 60F, 1.5F, SkyStar.Tint.VIOLET)
				.star("deneb", 0F, 0F, 3, SkyStar.Tint.WHITE).star("sadr", 30F, 40F, 2)
				.star("eta", 60F, 80F, 1).star("albireo", 92F, 122F, 2, SkyStar.Tint.GOLD)
				.star("gienah", 72F, 12F, 2).star("fawaris", -12F, 72F, 2).links(0, 1, 1, 2, 2, 3, 1, 4, 1, 5);
		// The moon is the only body placed by its own frame rather than beside an anchor star. Its
		// radius of 30 also sets the Earth's size when seen from the moon: 30 × 2.5 = 75.
		body("moon", SkyBody.Kind.MOON, TelescopeTier.REFRACTOR, new SkyFrame(205F, 38F, SkyFrame.UNIT), 0F, 0F, 30F,
				0F, null, "moon");
		near("mars", SkyBody.Kind.PLANET, TelescopeTier.REFRACTOR, "scorpius", "antares", 40F, -30F, 7F, 10F,
				"mars");
		near("venus", SkyBody.Kind.PLANET, TelescopeTier.REFLECTOR, "taurus", "aldebaran", 30F, 50F, 8F, 9F,
				"venus");
		near("mercury", SkyBody.Kind.PLANET, TelescopeTier.REFLECTOR, "gemini", "alhena", 40F, -40F, 5F, 12F,
				"mercury");
		near("jupiter", SkyBody.Kind.PLANET, TelescopeTier.REFLECTOR, "leo", "denebola", 10F, -60F, 12F, 8F,
				"jupiter");
		near("saturn", SkyBody.Kind.PLANET, TelescopeTier.ASTROGRAPH, "sagittarius", "nunki", 46F, -34F, 12F,
				7F, "saturn");
		near("uranus", SkyBody.Kind.PLANET, TelescopeTier.ASTROGRAPH, "aquarius", "skat", 36F, -40F, 8F, 6F,
				"uranus");
		near("neptune", SkyBody.Kind.PLANET, TelescopeTier.ASTROGRAPH, "pisces", "gamma", 30F, -50F, 8F, 6F,
				"neptune");
		// Black holes have no dimension, so they can never be a vantage in `seenFrom`.
		near("cygnus_x1", SkyBody.Kind.BLACK_HOLE, TelescopeTier.GRAVISCOPE, "cygnus", "eta", 44F, -12F, 16F,
				0F, null);
		near("sagittarius_a", SkyBody.Kind.BLACK_HOLE, TelescopeTier.GRAVISCOPE, "sagittarius", "alnasl", -46F, 4F,
				22F, 0F, null);
		sight("orion_nebula", SkySight.Kind.NEBULA, TelescopeTier.REFRACTOR, "orion", "alnilam", 2F, 26F, 44F,
				-1535784);
		sight("pleiades", SkySight.Kind.CLUSTER, TelescopeTier.REFRACTOR, "taurus", "lambda", -20F, -40F, 40F,
				-5715713);
		sight("crab_nebula", SkySight.Kind.NEBULA, TelescopeTier.REFLECTOR, "taurus", "zeta", -14F, -14F, 26F,
				-20368);
		sight("whirlpool", SkySight.Kind.GALAXY, TelescopeTier.ASTROGRAPH, "ursa_major", "alkaid", 20F, 30F, 40F,
				-4665089);
		sight("lagoon_nebula", SkySight.Kind.NEBULA, TelescopeTier.ASTROGRAPH, "sagittarius", "kaus_borealis", -24F,
				-22F, 46F, -29528);
		sight("helix_nebula", SkySight.Kind.NEBULA, TelescopeTier.ASTROGRAPH, "aquarius", "ancha", -26F, 40F, 30F,
				-9377584);
		// These two are not pinned to a star, so their size is given already scaled: 11.76 = 84 ×
		// 0.14, and 7.84 = 56 × 0.14.
		SIGHTS.add(new SkySight("andromeda", SkySight.Kind.GALAXY, TelescopeTier.REFLECTOR,
				SkyFrame.direction(270F, 36F), 11.76F, -1516289));
		SIGHTS.add(new SkySight("bootes_void", SkySight.Kind.VOID, TelescopeTier.ASTROGRAPH,
				SkyFrame.direction(224F, 46F), 7.84F, -7701249));
	}

	/**
	 * The bodies as seen from a world. From a world that is itself a body, that body
	 * is replaced by the Earth and the moon is hidden; otherwise every body shows.
	 */
	public static List<SkyBody> bodiesFrom(@Nullable String dimension) {
		// A null dimension returns the shared list itself and is never cached.
		if (dimension == null) return BODIES;
		// The result is cached for every dimension, including ones with no vantage body, which map
		// to the full list. Bodies added after the first call never reach a cached entry.
		return SEEN_FROM.computeIfAbsent(dimension, SkyMap::seenFrom);
	}

	private static List<SkyBody> seenFrom(String dimension) {
		// The first body whose dimension matches becomes the vantage. Only bodies that name a
		// dimension can match.
		var vantage = BODIES.stream().filter(b -> dimension.equals(b.dimension())).findFirst().orElse(null);
		if (vantage == null) return BODIES;
		var bodies = new ArrayList<SkyBody>();
		// The Earth takes the vantage body's place in the sky; from the moon it reads as a large disc.
		boolean moon = vantage.id().equals(MOON);
		// The Earth takes over the vantage's frame, position and drift, so it sits exactly where
		// that body would be drawn. Its radius is 75 from the moon and 7 from anywhere else.
		bodies.add(new SkyBody(EARTH, moon ? SkyBody.Kind.MOON : SkyBody.Kind.PLANET, TelescopeTier.REFRACTOR,
				vantage.frame(), vantage.x(), vantage.y(),
				moon ? vantage.radius() * EARTH_FROM_MOON : EARTH_FROM_AFAR, vantage.drift(), null, null));
		for (var body : BODIES) {
			// The moon is dropped from every vantage, not only its own. Bodies keep their
			// registration order after the Earth.
			if (body == vantage || body.id().equals(MOON)) continue;
			bodies.add(body);
		}
		// Returned unmodifiable, so cached entries can't be altered by callers.
		return List.copyOf(bodies);
	}

	/**
	 * A body of the sky.
	 *
	 * @param id the body's identity
	 * @param kind what to paint it as
	 * @param tier the glass that resolves it at all
	 * @param frame the constellation frame it sits in
	 * @param x where in that frame
	 * @param y where in that frame
	 * @param radius how big it reads
	 * @param drift how it drifts
	 * @param constellation the constellation it is charted in, or {@code null}
	 * @param dimension the world it lives in, or {@code null}
	 */
	private static void body(String id, SkyBody.Kind kind, TelescopeTier tier, SkyFrame frame, float x, float y,
			float radius, float drift, @Nullable String constellation, @Nullable String dimension) {
		BODIES.add(new SkyBody(id, kind, tier, frame, x, y, radius, drift, constellation, dimension));
	}

	/**
	 * A body placed beside a constellation's anchor star.
	 *
	 * @param id the body's identity
	 * @param kind what to paint it as
	 * @param tier the glass that resolves it
	 * @param constellation the field it is charted in
	 * @param star the anchor
	 * @param dx its offset from the anchor
	 * @param dy its offset from the anchor
	 * @param radius how big it reads
	 * @param drift how it drifts
	 * @param dimension the world it lives in, or {@code null}
	 */
	private static void near(String id, SkyBody.Kind kind, TelescopeTier tier, String constellation, String star,
			float dx, float dy, float radius, float drift, @Nullable String dimension) {
		var under = require(constellation);
		var anchor = star(under, star);
		// Anchor coordinates are already re-centred by `links`, so the offsets apply in centred
		// chart units. For example, scorpius spans x 0..152 and y 0..136, so its centre is (76,
		// 68). Antares (36, 34) becomes (-40, -34), and mars lands at (0, -64).
		body(id, kind, tier, under.frame(), anchor.x() + dx, anchor.y() + dy, radius, drift, constellation, dimension);
	}

	/**
	 * A fixed sight pinned beside a constellation's anchor star.
	 *
	 * @param id the sight's identity
	 * @param kind what to paint it as
	 * @param tier the glass that resolves it
	 * @param constellation the field it is charted on
	 * @param star the anchor it is pinned beside
	 * @param dx its offset from the anchor
	 * @param dy its offset from the anchor
	 * @param degrees how wide it reads, in chart units
	 * @param tint its colour
	 */
	private static void sight(String id, SkySight.Kind kind, TelescopeTier tier, String constellation, String star,
			float dx, float dy, float degrees, int tint) {
		var under = require(constellation);
		var anchor = star(under, star);
		var direction = under.frame().at(anchor.x() + dx, anchor.y() + dy);
		// Width is scaled by the fixed 0.14 factor and ignores the constellation's own multiplier.
		// For example, orion_nebula's 44 becomes 6.16.
		SIGHTS.add(new SkySight(id, kind, tier, direction, degrees * SkyFrame.UNIT, tint));
	}

	private static Constellation require(String id) {
		var constellation = constellation(id);
		if (constellation == null) throw new IllegalStateException("Unknown constellation " + id);
		return constellation;
	}

	/**
	 * Matched by name in insertion order, so with duplicate names the first star wins. An unknown
	 * name throws during class initialisation.
	 */
	public static SkyStar star(Constellation constellation, String id) {
		return constellation.stars().stream()
				.filter(one -> one.name().equals(id)).findFirst()
				.orElseThrow(() -> new IllegalStateException("Unknown star " + id + " of " + constellation.id()));
	}

	/** A star as written, before the constellation is centred; a null color takes the constellation's. */
	public record Draft(String id, float x, float y, int magnitude, SkyStar.@Nullable Tint color) {}

	/**
	 * Registers a constellation given whole, as addons give theirs.
	 *
	 * @param id its map key
	 * @param tier the glass that resolves it
	 * @param azimuth where its center sits
	 * @param altitude where its center sits
	 * @param roll how far its chart is turned about the center, in degrees
	 * @param color the tint of its stars that bring none
	 * @param drafts its stars, in link index order
	 * @param pairs which stars join which, by index
	 * @return the constellation
	 */
	public static Constellation define(String id, TelescopeTier tier, float azimuth, float altitude, float roll,
			SkyStar.Tint color, List<Draft> drafts, int[] pairs) {
		var tinted = drafts.stream()
				.map(draft -> draft.color() != null ? draft
						: new Draft(draft.id(), draft.x(), draft.y(), draft.magnitude(), color))
				.toList();
		// An addon frame has no brightness multiplier, so it reads at the plain scale.
		return place(id, tier, new SkyFrame(azimuth, altitude, SkyFrame.UNIT), tinted, roll, pairs);
	}

	/**
	 * Adds a body. The per-world views are dropped, so the next look from any world sees it.
	 */
	public static void add(SkyBody body) {
		BODIES.add(body);
		SEEN_FROM.clear();
	}

	/**
	 * Centres the stars on the middle of their extent, turns them by {@code roll} degrees and
	 * registers the constellation.
	 */
	private static Constellation place(String id, TelescopeTier tier, SkyFrame frame, List<Draft> drafts, float roll,
			int... pairs) {
		// With no drafts the bounds stay at ±MAX_VALUE and the centre works out to 0.
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (var draft : drafts) {
			minX = Math.min(minX, draft.x()); maxX = Math.max(maxX, draft.x());
			minY = Math.min(minY, draft.y()); maxY = Math.max(maxY, draft.y());
		}
		// The centre is the middle of the bounding box, not the mean of the stars. For
		// example, ursa_major spans x 0..142 and y -8..36, giving a centre of (71, 14).
		float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		// Sheet y grows downward, so a positive roll turns the chart clockwise as seen.
		float cos = (float) Math.cos(Math.toRadians(roll)), sin = (float) Math.sin(Math.toRadians(roll));
		var stars = new ArrayList<SkyStar>();
		for (var draft : drafts) {
			float dx = draft.x() - cx, dy = draft.y() - cy;
			float x = dx * cos - dy * sin, y = dx * sin + dy * cos;
			stars.add(new SkyStar(draft.id(), x, y, draft.magnitude(), draft.color(), frame.at(x, y)));
		}
		var resolved = new ArrayList<Constellation.Link>();
		// The pairs are read two at a time. An odd count throws
		// ArrayIndexOutOfBoundsException, and indices are not checked against the star count.
		for (int i = 0; i < pairs.length; i += 2) resolved.add(new Constellation.Link(pairs[i], pairs[i + 1]));
		var constellation = new Constellation(id, tier, frame, List.copyOf(stars), List.copyOf(resolved));
		CONSTELLATIONS.add(constellation);
		return constellation;
	}

	/**
	 * Start a constellation.
	 *
	 * @param id its map key
	 * @param tier the glass that resolves it
	 * @param azimuth where its center sits
	 * @param altitude where its center sits
	 * @param bright the scale of its frame, as a multiplier
	 * @param color the default tint of its stars
	 * @return the builder
	 */
	private static Builder constellation(String id, TelescopeTier tier, float azimuth, float altitude, float bright, SkyStar.Tint color) {
		// The frame scale is 0.14 times the multiplier; for example, ursa_major with 1.5 gets
		// 0.21.
		return new Builder(id, tier, new SkyFrame(azimuth, altitude, SkyFrame.UNIT * bright), color);
	}

	private static final class Builder {
		private final String id;
		private final TelescopeTier tier;
		private final SkyFrame frame;
		private final SkyStar.Tint color;
		private final List<Draft> drafts = new ArrayList<>();

		private Builder(String id, TelescopeTier tier, SkyFrame frame, SkyStar.Tint color) {
			this.id = id;
			this.tier = tier;
			this.frame = frame;
			this.color = color;
		}

		/**
		 * A star in the constellation's color.
		 *
		 * @param id its name
		 * @param x its place on the chart
		 * @param y its place on the chart
		 * @param magnitude its size
		 * @return the builder
		 */
		private Builder star(String id, float x, float y, int magnitude) {
			return star(id, x, y, magnitude, color);
		}

		/**
		 * A star in its own color.
		 *
		 * @param id its name
		 * @param x its place on the chart
		 * @param y its place on the chart
		 * @param magnitude its size
		 * @param color its color
		 * @return the builder
		 */
		private Builder star(String id, float x, float y, int magnitude, SkyStar.Tint color) {
			// Insertion order is the star's index, which is what the numbers passed to `links`
			// refer to.
			drafts.add(new Draft(id, x, y, magnitude, color));
			return this;
		}

		/**
		 * Finish the constellation, placing its center at the middle of its stars' extent.
		 *
		 * @param pairs which stars join which, by index
		 */
		private void links(int... pairs) {
			place(id, tier, frame, drafts, 0F, pairs);
		}
	}
}
