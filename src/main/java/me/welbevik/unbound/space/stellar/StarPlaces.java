package me.welbevik.unbound.space.stellar;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The navigable star places. Each stands at a grid point along x inside the interstellar dimension:
 * {@code index} n sits at {@code x = n * }{@value #SPACING}, and a place covers 250 000 blocks around that point.
 * Points without a place are empty.
 */
public final class StarPlaces {
    /** The dimension the places stand in. */
    public static final ResourceKey<Level> INTERSTELLAR = ResourceKey.create(Registries.DIMENSION, ModCommon.id("interstellar"));

    /** Grid spacing between places along x. */
    public static final double SPACING = 1e6;

    /** Target-id prefix; ids are {@code "star:<origin>:<destination>"}, {@code "sol"} for the home terminal. */
    public static final String PREFIX = "star:";
    public static final String HOME = "sol";

    /** Distance along the heading at which a star target is plotted on the space map. */
    private static final double FAR = 4e7;

    /**
     * Insertion-ordered, so all(), bySight() and at() walk the places in declaration order. Only
     * add() writes to it, during static initialisation.
     */
    private static final Map<String, StarPlace> PLACES = new LinkedHashMap<>();
    /**
     * Target bodies built so far, keyed by target id. Only well-formed ids are stored, and
     * computeIfAbsent keeps the first body made for an id.
     */
    private static final Map<String, SpaceMap.Body> TARGETS = new ConcurrentHashMap<>();

    /**
     * PLACES must be declared above these constants, because add() runs during static
     * initialisation. index is the grid number along x and must be at least 1 for at() to find the
     * place: index 3 stands at x = 3 000 000.
     */
    public static final StarPlace PLEIADES = add("pleiades", 1, 444, 1, "pleiades", 0x8CB8FF, 166.6f, new Vec3(0, 24, 520), new Vec3(0, 80, -400), 3700);
    public static final StarPlace ORION = add("orion", 2, 1344, 1, "orion_nebula", 0xFF7CA8, 209f, new Vec3(0, 0, 600), new Vec3(0, 60, -400), 6600);
    public static final StarPlace HELIX = add("helix", 3, 650, 1, "helix_nebula", 0x6CE0C8, 36.2f, new Vec3(0, 60, 980), new Vec3(0, 0, 0), 1500);
    public static final StarPlace CRAB = add("crab", 4, 6500, 2, "crab_nebula", 0xFFA868, 184.6f, new Vec3(0, 200, 1100), new Vec3(0, 0, 0), 1600);
    public static final StarPlace CYGNUS = add("cygnus", 5, 7200, 2, "cygnus_x1", 0xB48CFF, 71.3f, new Vec3(-60, 90, 820), new Vec3(0, 0, 0), 2600);
    /**
     * These take an explicit direction, so the overload without a catalogue lookup is used.
     */
    public static final StarPlace TABBY = add("tabby", 6, 1470, 1, "tabby", 0xFFE6A8, 80.04f, Swarm.direction(), new Vec3(0, 24, 600), new Vec3(0, 0, 0), 3100);
    public static final StarPlace SGR_A = add("sgr_a", 7, 26_000, 3, "sagittarius_a", 0xFFB070, 359.94f, Interferometer.direction(), new Vec3(0, 0, 600), new Vec3(0, 0, 0), 1500);
    public static final StarPlace MAGNETAR = add("magnetar", 8, 30_000, 3, "magnetar", 0xFF6A8C, 57.25f, Magnetar.direction(), new Vec3(0, 30, 1150), new Vec3(0, 0, 0), 1700);

    static {
        // The region has no bodies of its own on the space map.
        SpaceMap.define(INTERSTELLAR, List.of());
    }

    private StarPlaces() {
    }

    public static void bootstrap() {
        StarScan.bootstrap();
    }

    /**
     * A place whose sky direction comes from the catalogued sight or sky body of the same id; a matching body
     * wins over a sight, and with neither the direction is -Z.
     */
    private static StarPlace add(String id, int index, float lightYears, int ring, String sight, int tint, float years,
                                 Vec3 galactic, Vec3 showcase, double dimension) {
        Vec3 direction = new Vec3(0, 0, -1);
        // If several sights share the id, the last one wins.
        for (SkySight s : SkyMap.SIGHTS) {
            if (s.id().equals(sight)) {
                direction = new Vec3(s.direction().x(), s.direction().y(), s.direction().z()).normalize();
            }
        }
        // Bodies are checked after sights, so a body of the same id overrides a sight's direction.
        for (SkyBody b : SkyMap.BODIES) {
            if (b.id().equals(sight)) {
                Vector3f d = b.directionAt(0f);
                direction = new Vec3(d.x(), d.y(), d.z()).normalize();
            }
        }
        StarPlace place = new StarPlace(id, index, lightYears, ring, sight, tint, direction, years, galactic, showcase, dimension);
        PLACES.put(id, place);
        return place;
    }

    private static StarPlace add(String id, int index, float lightYears, int ring, String sight, int tint, float years,
                                 Vec3 direction, Vec3 galactic, Vec3 showcase, double dimension) {
        StarPlace place = new StarPlace(id, index, lightYears, ring, sight, tint, direction.normalize(), years, galactic, showcase, dimension);
        PLACES.put(id, place);
        return place;
    }

    public static Collection<StarPlace> all() {
        return Collections.unmodifiableCollection(PLACES.values());
    }

    public static @Nullable StarPlace byId(String id) {
        return PLACES.get(id);
    }

    /** The place a sight names, or null when no place uses that sight. */
    public static @Nullable StarPlace bySight(String sightId) {
        // Returns the first place in declaration order that uses the sight.
        for (StarPlace place : PLACES.values()) {
            if (place.sight().equals(sightId)) {
                return place;
            }
        }
        return null;
    }

    public static boolean is(@Nullable ResourceKey<Level> key) {
        return INTERSTELLAR.equals(key);
    }

    public static boolean is(Level level) {
        return INTERSTELLAR.equals(level.dimension());
    }

    /** The place whose area contains a horizontal position, or null outside every place. */
    public static @Nullable StarPlace at(double x, double z) {
        // Rounds to the nearest grid point, e.g. x = 2 200 000 gives n = 2 with an offset of 200
        // 000, so Orion. x = 2 400 000 is 400 000 off its point, so null. n < 1 rules out the
        // origin and negative x.
        long n = Math.round(x / SPACING);
        if (n < 1 || Math.abs(z) > 250000.0 || Math.abs(x - n * SPACING) > 250000.0) {
            return null;
        }
        // A grid point with no place of that index yields null.
        for (StarPlace place : PLACES.values()) {
            if (place.index() == n) {
                return place;
            }
        }
        return null;
    }

    public static @Nullable StarPlace at(Level level, Vec3 pos) {
        return is(level) ? at(pos.x, pos.z) : null;
    }

    /** A place's name, or Sol's for the home terminal (null). */
    public static Component name(@Nullable StarPlace place) {
        return place != null ? place.name() : Component.translatable("space.unbound.place.sol");
    }

    // ---- distances & target ids ---------------------------------------------------------------

    /** A light-year count as text with its plural form; 10 000 and more are given in thousands. */
    public static Component years(float lightYears) {
        // Plural forms: "one" for counts ending in 1 except 11, "few" for counts ending in 2–4
        // except 12–14, "many" otherwise. 444 is "few" and 650 is "many".
        long y = Math.round(lightYears);
        String root = "space.unbound.stellar.years.";
        if (y >= 10_000) {
            // Integer division: 26 000 shows as 26, and 10 999 as 10.
            return Component.translatable(root + "thousands", y / 1000);
        }
        long mod100 = y % 100;
        long mod10 = y % 10;
        String key = mod10 == 1 && mod100 != 11 ? "one" : mod10 < 2 || mod10 > 4 || mod100 >= 12 && mod100 <= 14 ? "many" : "few";
        // Digits are grouped with spaces regardless of locale: 6500 becomes "6 500".
        return Component.translatable(root + key, String.format(Locale.ROOT, "%,d", y).replace(',', ' '));
    }

    /** Light-years between two places' galactic positions; null is Sol at the origin. */
    public static float lightYears(@Nullable StarPlace origin, @Nullable StarPlace destination) {
        Vec3 a = origin == null ? Vec3.ZERO : origin.galactic();
        Vec3 b = destination == null ? Vec3.ZERO : destination.galactic();
        return (float) a.distanceTo(b);
    }

    /**
     * The unit heading from one place toward another. A null place is Sol; when both positions coincide the
     * heading falls back to -Z.
     */
    public static Vec3 heading(@Nullable StarPlace origin, @Nullable StarPlace destination) {
        Vec3 a = origin == null ? Vec3.ZERO : origin.galactic();
        Vec3 delta = (destination == null ? Vec3.ZERO : destination.galactic()).subtract(a);
        // A squared length below 1e-6 means the two places lie less than 0.001 apart.
        return delta.lengthSqr() < 1e-6 ? new Vec3(0, 0, -1) : delta.normalize();
    }

    /** {@code "star:<origin>:<destination>"} with {@code "sol"} standing for the home terminal (null). */
    public static String targetId(@Nullable StarPlace origin, @Nullable StarPlace destination) {
        // The id is split on ':' when parsed, so a place id must not contain one.
        return PREFIX + (origin == null ? HOME : origin.id()) + ":" + (destination == null ? HOME : destination.id());
    }

    public static boolean isTarget(String targetId) {
        return targetId.startsWith(PREFIX);
    }

    public static boolean isTarget(SpaceMap.@Nullable Body body) {
        return body != null && body.id().startsWith(PREFIX);
    }

    /**
     * The space-map body plotted for a star target id, cached per id. It lies {@value #FAR} out from the
     * origin's center along the heading to the destination. Null for malformed ids, unknown places or
     * a place paired with itself.
     */
    public static SpaceMap.@Nullable Body target(String targetId) {
        if (!isTarget(targetId)) {
            return null;
        }
        // Lookup comes before parsing, so repeated calls skip the parsing.
        SpaceMap.Body cached = TARGETS.get(targetId);
        if (cached != null) {
            return cached;
        }
        // split drops trailing empty parts, so "star:sol:" gives one part and is rejected.
        // "star:sol:sol" is rejected as a self pair.
        String[] pair = targetId.substring(PREFIX.length()).split(":");
        if (pair.length != 2 || pair[0].equals(pair[1])) {
            return null;
        }
        StarPlace origin = PLACES.get(pair[0]);
        StarPlace destination = PLACES.get(pair[1]);
        // Only the literal "sol" may stand for a missing place. Any other unknown name rejects the
        // id.
        if ((origin == null && !pair[0].equals(HOME)) || (destination == null && !pair[1].equals(HOME))) {
            return null;
        }
        // The body is plotted from the origin's center, or from the map origin for Sol. The
        // heading still comes from galactic positions.
        Vec3 from = origin == null ? Vec3.ZERO : origin.center();
        Vec3 position = from.add(heading(origin, destination).scale(FAR));
        // Sol as destination gets a fixed tint instead of a place's tint.
        return TARGETS.computeIfAbsent(targetId, id -> new SpaceMap.Body(id, null, SpaceMap.Kind.DWARF,
                position, 2000, 0f, 0f, 0, false, null, null, destination == null ? 0xFFF0C0 : destination.tint()));
    }

    public static SpaceMap.Body target(@Nullable StarPlace origin, @Nullable StarPlace destination) {
        // Throws when both sides name the same place or both are Sol, because target(String)
        // returns null for those.
        return Objects.requireNonNull(target(targetId(origin, destination)));
    }

    /** The origin place a target id departs from (null = Sol). */
    public static @Nullable StarPlace origin(SpaceMap.Body body) {
        String[] pair = body.id().substring(PREFIX.length()).split(":");
        // "sol" is never a key in PLACES, so Sol comes back as null.
        return PLACES.get(pair[0]);
    }

    /** The destination place a target id names (null for Sol or a malformed id). */
    public static @Nullable StarPlace destination(SpaceMap.Body body) {
        String[] pair = body.id().substring(PREFIX.length()).split(":");
        return pair.length < 2 ? null : PLACES.get(pair[1]);
    }
}
