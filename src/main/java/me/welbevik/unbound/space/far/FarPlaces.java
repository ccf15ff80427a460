package me.welbevik.unbound.space.far;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.far.weave.WeavePlaces;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The registry of far places, and the abstract star bodies that stand in
 * for far targets ({@link #target}). Bootstrapping runs once.
 */
public final class FarPlaces {

	/** The distance between place centres along the x axis. */
	public static final double SPACING = 1_000_000.0;
	/** How far out the target bodies are placed. */
	private static final double FAR = 4E07;

	/**
	 * Insertion order drives all() and of(). Re-adding an id replaces the place but keeps its
	 * original position in the order.
	 */
	private static final Map<String, FarPlace> PLACES = new LinkedHashMap<>();
	/** The target bodies, built once per id. */
	private static final Map<String, SpaceMap.Body> TARGETS = new ConcurrentHashMap<>();
	private static boolean booted;

	private FarPlaces() {}

	/**
	 * The flag is set before the work, so later calls return at once, even if the first one threw.
	 */
	public static synchronized void bootstrap() {
		if (booted) return;
		booted = true;
		// far dimensions define no bodies of their own on the space map
		for (FarRoad road : FarRoads.all()) {
			// Each far dimension is defined with an empty body list.
			SpaceMap.define(road.dimension(), List.of());
		}
		WeavePlaces.bootstrap();
		DeepPlaces.bootstrap();
	}

	public static FarPlace add(
			FarRoad road, String id, int index, float distance, int tier, int tint,
			float azimuth, float altitude, Vec3 arrival, Vec3 gaze, double radius
	) {
		// Without an explicit fare, the fare is 1.0.
		return add(road, id, index, distance, tier, tint, azimuth, altitude, arrival, gaze, radius, 1.0f);
	}

	public static FarPlace add(
			FarRoad road, String id, int index, float distance, int tier, int tint,
			float azimuth, float altitude, Vec3 arrival, Vec3 gaze, double radius,
			float fare
	) {
		FarPlace place = new FarPlace(
				road, id, index, distance, tier, tint, azimuth, altitude,
				arrival, gaze, radius, fare
		);
		PLACES.put(id, place);
		return place;
	}

	public static Collection<FarPlace> all() {
		// This is a read-only view; places added later show up in it.
		return Collections.unmodifiableCollection(PLACES.values());
	}

	/** The places of a road, in registration order. */
	public static List<FarPlace> of(FarRoad road) {
		List<FarPlace> out = new ArrayList<>();
		for (FarPlace place : PLACES.values()) {
			if (place.road() == road) out.add(place);
		}
		return out;
	}

	public static @Nullable FarPlace byId(String id) {
		return PLACES.get(id);
	}

	/** Whether this dimension is a far dimension. */
	public static boolean isFar(@Nullable ResourceKey<Level> dimension) {
		return FarRoads.ofPlaces(dimension) != null;
	}

	public static boolean isFar(Level level) {
		return isFar(level.dimension());
	}

	/** The road's place whose region contains this position, if any. */
	public static @Nullable FarPlace at(FarRoad road, double x, double z) {
		// The index is rounded to the nearest centre. The region reaches a quarter spacing,
		// 250,000, from the centre in x and in z. Index below 1 never matches. Example: x
		// 2,900,000 gives index 3, 100,000 off, so it is inside; x 2,600,000 is 400,000 off, so
		// null.
		long index = Math.round(x / SPACING);
		if (index < 1 || Math.abs(z) > SPACING * 0.25
				|| Math.abs(x - index * SPACING) > SPACING * 0.25) return null;
		// The first place of this road with that index wins.
		for (FarPlace place : PLACES.values()) {
			if (place.road() == road && place.index() == index) return place;
		}
		return null;
	}

	public static @Nullable FarPlace at(Level level, Vec3 position) {
		FarRoad road = FarRoads.ofPlaces(level.dimension());
		return road == null ? null : at(road, position.x, position.z);
	}

	/** Whether the id names a far target. */
	public static boolean isTarget(@Nullable String id) {
		return FarTarget.is(id);
	}

	public static boolean isTarget(SpaceMap.@Nullable Body body) {
		return body != null && FarTarget.is(body.id());
	}

	/**
	 * The target's direction: towards the destination, away from the origin's
	 * gaze on the way home, or from origin to destination between two places.
	 */
	public static Vec3 heading(FarTarget target) {
		// Outbound from the road's start: the destination's sky direction.
		if (target.from() == null && target.to() != null) return target.to().direction();
		if (target.from() != null && target.to() == null) {
			// Way home: opposite of the origin's arrival-to-gaze direction. This uses the place's
			// arrival field, not a per-player point.
			return target.from().gaze().subtract(target.from().arrival()).normalize().scale(-1.0);
		}
		// With neither end set, the heading is a fixed -z.
		if (target.from() == null) return new Vec3(0.0, 0.0, -1.0);
		Vec3 heading = target.to().direction().subtract(target.from().direction());
		// nearly equal directions: fall back to the destination's
		return heading.lengthSqr() < 1.0e-6 ? target.to().direction() : heading.normalize();
	}

	/**
	 * The body standing in for a far target: a dwarf of size 2000 placed far
	 * out along the heading from the origin's centre, tinted like the
	 * destination, or like the road on the way home. {@code null} if the id
	 * is not a far target.
	 */
	public static SpaceMap.@Nullable Body target(String id) {
		// Cached bodies return at once. An id that does not parse is never cached.
		SpaceMap.Body body = TARGETS.get(id);
		if (body != null) return body;
		FarTarget target = FarTarget.parse(id);
		if (target == null) return null;
		Vec3 from = target.from() == null ? Vec3.ZERO : target.from().center();
		// FAR is 40,000,000 blocks, forty spacings out.
		Vec3 position = from.add(heading(target).scale(FAR));
		int tint = target.to() == null ? target.road().tint() : target.to().tint();
		// computeIfAbsent keeps the first body built for an id. A body built by a concurrent
		// caller may be discarded.
		return TARGETS.computeIfAbsent(id, key -> new SpaceMap.Body(
				key, null, SpaceMap.Kind.DWARF, position, 2000.0,
				0.0f, 0.0f, 0, false, null, null, tint
		));
	}

	public static SpaceMap.Body target(FarTarget target) {
		// This throws if the target's id does not parse back into a target.
		return Objects.requireNonNull(target(target.id()));
	}

	/** The display name of a target body. */
	public static Component name(SpaceMap.Body body) {
		FarTarget target = FarTarget.parse(body.id());
		// Bodies that are not far targets show their raw id.
		if (target == null) return Component.literal(body.id());
		return target.to() != null ? target.to().name() : target.road().text("home");
	}
}
