package me.welbevik.unbound.client.sky;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The scripted skies of the mod's dimensions, declared once. A dimension with an entry gets its
 * sun, bodies and rings from here; a dimension without one has no scripted sky.
 */
public final class Skies {

	// Base sizes the sun and moon are scaled from.

	private static final float SUN = 11.0f;
	private static final float MOON = 7.0f;
	/**
	 * Keyed by the mod's id for each scene name. add() uses put, so adding the same name twice
	 * keeps only the later sky.
	 */
	private static final Map<ResourceKey<Level>, Sky> SKIES = new HashMap<>();

	static {
		// Earth is built directly because it needs a last argument of 8, which none of the helpers
		// below set.
		add("moon",
			sun("sun", 1.0f), null,
			new CelestialBody(sprite("earth"), 25.9f, 0, 47.7f, 24, -95, 1.0f, 8));

		add("mercury",
			sun("sun", 2.6f), null,
			fixed("venus_star", 2.5f, -62, 30, 140));

		// Venus: a wide, faint glow takes the place of the sun disc.
		add("venus",
			new CelestialBody(sprite("sun_glow"), 44.0f, 0, 0, 0, 0, 0.4f, 0), null);

		add("mars",
			sun("sun", 0.66f), null,
			moving("phobos", 3.8500001f, -11100.0f, 40, 8, 0),
			moving("deimos", 1.8199999f, 133000.0f, 200, -14, 0));

		add("jupiter",
			sun("distant_sun", 0.7f), null,
			moving("io", 8.05f, 12940.0f, 30, 6, 0),
			moving("europa", 4.2000003f, 11228.0f, 140, -9, 0),
			moving("ganymede", 4.2000003f, 10533.0f, 250, 14, 0),
			moving("callisto", 2.1000001f, 10176.0f, 320, -20, 0));

		add("saturn",
			sun("distant_sun", 0.55f), new Rings(sprite("saturn_rings"), 1.24f, 2.27f, 28, 0.6f),
			moving("titan", 3.1499999f, 11360.0f, 60, -24, 0),
			moving("rhea", 1.4f, 11900.0f, 190, -30, 0));

		add("uranus",
			sun("distant_sun", 0.45f), new Rings(sprite("uranus_rings"), 1.64f, 2.0f, 62, 0.45f),
			moving("titania", 1.75f, 19500.0f, 80, 30, 60),
			moving("oberon", 1.4f, 18400.0f, 230, 36, 60));

		add("neptune",
			sun("distant_sun", 0.4f), null,
			moving("triton", 3.5f, -21000.0f, 100, -18, 0));

		// Dimensions with an empty sky: no sun, no bodies, no rings.
		for (String deep : List.of("facet", "hive", "breath", "eye", "forge", "ash", "mycelium", "lament")) {
			add(deep, null, null);
		}

		// Like the loop above, these map to a Sky with no sun, an empty body list and no rings.
		// of() returns that Sky, not null.
		add("solar_system", null, null);
		add("interrift", null, null);
		add("depths", null, null);
		add("interstellar", null, null);
		add("underweave", null, null);
		add("underdeep", null, null);
		add("ceres", null, null);
		add("europa", null, null);
		add("io", null, null);
		add("titan", null, null);
		add("enceladus", null, null);
		add("miranda", null, null);
		add("triton", null, null);
		add("low_sun", null, null);
		add("pluto", null, null);
		add("charon", null, null);
		add("wanderer", null, null);
		add("overlook", null, null);
	}

	private Skies() {}

	/** The scripted sky for a dimension, or null when it has none. */
	public static @Nullable Sky of(ResourceKey<Level> dimension) {
		// Null only for dimensions never passed to add().
		return SKIES.get(dimension);
	}

	/**
	 * bodies goes through List.of, so the stored list can't be modified and a null body is
	 * rejected.
	 */
	private static void add(String scene, @Nullable CelestialBody sun, @Nullable Rings rings, CelestialBody... bodies) {
		SKIES.put(ResourceKey.create(Registries.DIMENSION, ModCommon.id(scene)),
			new Sky(sun, List.of(bodies), rings));
	}

	private static Identifier sprite(String name) {
		return ModCommon.id(name);
	}

	private static CelestialBody sun(String texture, float scale) {
		// The size slot is SUN times scale: for mars, 11 × 0.66 ≈ 7.26. The slot moving() fills
		// with period gets 0 here.
		return new CelestialBody(sprite(texture), SUN * scale, 0, 0, 0, 0, 1.0f, 0);
	}

	private static CelestialBody fixed(String texture, float size, float phase, float tilt, float heading) {
		// Same as moving() with a period of 0.
		return new CelestialBody(sprite(texture), size, 0, phase, tilt, heading, 1.0f, 0);
	}

	private static CelestialBody moving(
		String texture, float size, float period, float phase, float tilt, float heading
	) {
		// Every helper ends with 1.0f and 0. Only the Venus glow (0.4f) and the moon's earth (8)
		// differ, and both build CelestialBody directly.
		return new CelestialBody(sprite(texture), size, period, phase, tilt, heading, 1.0f, 0);
	}
}
