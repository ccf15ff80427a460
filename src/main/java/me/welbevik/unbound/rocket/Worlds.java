package me.welbevik.unbound.rocket;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Every place a craft knows of, as data rather than labels.
 */
public final class Worlds {
    /**
     * Must stay above every add() call. Static fields start in the order they are written, and
     * add() would find no list yet. Lookups return the first match in this order.
     */
    public static final List<World> ALL = new ArrayList<>();

    public static final World EARTH = add("earth", Level.OVERWORLD, null, RocketTier.LUNAR, 0, false, 1.0f, 1.0f, null);

    public static final World MOON = planet("moon", RocketTier.LUNAR, 4, false, 1.0f, 0.166f);

    public static final World VENUS =
        planet("venus", RocketTier.INTERPLANETARY, 7, false, 0.723f, 0.904f);
    public static final World MARS =
        planet("mars", RocketTier.INTERPLANETARY, 8, false, 1.524f, 0.379f);
    public static final World MERCURY =
        planet("mercury", RocketTier.HEAVY, 10, false, 0.387f, 0.378f);
    public static final World JUPITER =
        planet("jupiter", RocketTier.HEAVY, 12, true, 5.204f, 2.528f);
    public static final World SATURN =
        planet("saturn", RocketTier.DEEP_SPACE, 14, true, 9.583f, 1.065f);
    public static final World URANUS =
        planet("uranus", RocketTier.DEEP_SPACE, 16, true, 19.19f, 0.886f);
    public static final World NEPTUNE =
        planet("neptune", RocketTier.DEEP_SPACE, 18, true, 30.07f, 1.137f);

    /**
     * The realms and their hubs all have orbit 0, so any two of them come out 384,400 km apart.
     */
    public static final World END = add("end", Level.END, null, RocketTier.SHUTTLE, 0, false, 0.0f, 1.0f, null);
    public static final World FACET =
        realm("facet", "rift/facet", RocketTier.SHUTTLE, 3, false, 0.8f, null);
    public static final World BREATH =
        realm("breath", "rift/breath", RocketTier.SHUTTLE, 5, true, 0.9f, RocketModule.GLASS_ARMOUR);
    public static final World HIVE =
        realm("hive", "rift/hive", RocketTier.SHUTTLE, 5, false, 1, RocketModule.MIRROR_BOARDS);
    public static final World EYE =
        realm("eye", "rift/eye", RocketTier.SHUTTLE, 7, false, 1.1f, RocketModule.EYELID);

    public static final World NETHER =
        add("nether", Level.NETHER, null, RocketTier.BELL, 0, false, 0.0f, 1.0f, null);
    public static final World FORGE =
        realm("forge", "vent/forge", RocketTier.BELL, 3, false, 1.0f, null);
    public static final World ASH =
        realm("ash", "vent/ash", RocketTier.BELL, 5, false, 1.0f, RocketModule.HEAT_BELT);
    public static final World MYCELIUM =
        realm("mycelium", "vent/mycelium", RocketTier.BELL, 5, false, 0.9f, RocketModule.SLAG_JACKET);
    public static final World LAMENT =
        realm("lament", "vent/lament", RocketTier.BELL, 7, false, 1.2f, RocketModule.DAMPER);

    // Small worlds sit on their parent's ring; they are listed but refused as
    // flight targets.
    public static final World CERES = small("ceres", 2.77f, 0.06f);
    /**
     * Europa and Io share Jupiter's orbit, so they are 384,400 km from each other and from
     * Jupiter.
     */
    public static final World EUROPA = small("europa", 5.204f, 0.13f);
    public static final World IO = small("io", 5.204f, 0.18f);
    public static final World TITAN = small("titan", 9.583f, 0.14f);
    public static final World ENCELADUS = small("enceladus", 9.583f, 0.06f);
    public static final World MIRANDA = small("miranda", 19.19f, 0.06f);
    public static final World TRITON = small("triton", 30.07f, 0.08f);
    /** Reached by ship only, and opened by an anomaly. */
    public static final World LOW_SUN = add("low_sun",
        ResourceKey.create(Registries.DIMENSION, ModCommon.id("low_sun")),
        "small/low_sun", RocketTier.BELL, 0, false, 0.0f, 0.6f, null);
    public static final World PLUTO = small("pluto", 39.48f, 0.06f);
    public static final World CHARON = small("charon", 39.48f, 0.06f);
    public static final World WANDERER = small("wanderer", 40.0f, 0.6f);

    private Worlds() {
    }

    /**
     * Small worlds all take the deep-space tier and distance 0.
     */
    private static World small(String id, float orbit, float gravity) {
        return add(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(id)),
            "small/" + id, RocketTier.DEEP_SPACE, 0, false, orbit, gravity, null);
    }

    private static World planet(String id, RocketTier tier, int distance,
                                boolean clouds, float orbit, float gravity) {
        return add(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(id)),
            "body/" + id, tier, distance, clouds, orbit, gravity, null);
    }

    /**
     * Realms never get an orbit; it is always 0.
     */
    private static World realm(String id, String progress, RocketTier tier,
                               int distance, boolean clouds, float gravity,
                               @Nullable RocketModule needs) {
        return add(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(id)),
            progress, tier, distance, clouds, 0, gravity, needs);
    }

    private static World add(String id, ResourceKey<Level> dimension,
                             @Nullable String progress, RocketTier tier, int distance,
                             boolean clouds, float orbit, float gravity,
                             @Nullable RocketModule needs) {
        World world = new World(id, dimension, progress, tier, distance, clouds, orbit, gravity, needs);
        ALL.add(world);
        return world;
    }

    /**
     * Lists a world made outside this class, such as an addon's. It goes after the mod's own
     * worlds, so lookups still find those first; the caller checks that id and dimension are free.
     */
    public static void register(World world) {
        ALL.add(world);
    }

    /**
     * Whether a world can only be reached by ship rather than by rocket.
     */
    public static boolean shipOnly(@Nullable World world) {
        // Compares references; null gives false. An addon marks its own destinations ship-only.
        return world == LOW_SUN || AddonWorlds.shipOnly(world);
    }

    /**
     * The progress id that opens a world, or null when none is needed.
     */
    public static @Nullable String openedBy(@Nullable World world) {
        return world == LOW_SUN ? "anomaly/fifth_echo" : null;
    }

    public static @Nullable World byId(String id) {
        // Linear scan; returns null when nothing matches.
        return ALL.stream().filter(w -> w.id().equals(id)).findFirst().orElse(null);
    }

    public static @Nullable World of(ResourceKey<Level> dimension) {
        return ALL.stream().filter(w -> w.dimension().equals(dimension)).findFirst().orElse(null);
    }

    /**
     * Every world on the given route.
     */
    public static List<World> along(Route route) {
        // Grouped by the tier's route, so the low sun is listed with the vent and small worlds
        // with space.
        return ALL.stream().filter(w -> w.tier().route() == route).toList();
    }

    /** The estimate, which is the best the screen can do for a crossing nobody measured. */
    public static int cost(World from, World to) {
        // Otherwise the two distances are added: Earth to Mars is 0 + 8 = 8, and Moon to Mars is 4
        // + 8 = 12.
        if (to.hub() && to.tier().route().tethered()) {
            return 0;
        }
        return from.distance() + to.distance();
    }

    /** Why a flight cannot go, or null when it can. */
    public static @Nullable Refusal refusal(World from, World to, RocketTier tier, Outfit outfit,
                                            int fuel, int charge, Progress progress) {
        // Checks run in a fixed order, and the first one that fails is the refusal shown.
        if (from == to) return Refusal.HERE;
        // A craft only flies between places on its own route.
        if (tier.route() != from.tier().route() || tier.route() != to.tier().route()) {
            return Refusal.NO_ROUTE;
        }
        // Small and ship-only places are refused at either end of the flight.
        if (SmallWorlds.is(to) || SmallWorlds.is(from) || shipOnly(to) || shipOnly(from)) {
            return Refusal.NO_ROUTE;
        }
        // Uncharted is checked before reach, so the player is told they have
        // not looked yet rather than that they cannot go.
        if (to.progress() != null && !progress.has(to.progress())) {
            return Refusal.UNKNOWN;
        }
        if (!tier.reaches(to.tier())) {
            return Refusal.TOO_FAR;
        }
        if (to.needs() != null && !outfit.has(to.needs())) {
            return Refusal.NO_MODULE;
        }
        // Fuel is measured against the outfit's cost, not against cost() above.
        if (fuel < outfit.cost(from, to)) return Refusal.NO_FUEL;
        // A tethered craft going back to its hub needs no charge at all.
        if (charge < tier.spends(from, to)) {
            return Refusal.NO_CHARGE;
        }
        return null;
    }

    public enum Refusal {
        HERE, NO_ROUTE, UNKNOWN, TOO_FAR, NO_MODULE, NO_FUEL, NO_CHARGE
    }
}
