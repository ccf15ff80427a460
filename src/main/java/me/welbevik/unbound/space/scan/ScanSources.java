package me.welbevik.unbound.space.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where scan marks come from.
 *
 * One registry of providers per dimension, asked whenever somebody sweeps.
 * The system's asteroid belts are always registered.
 */
public final class ScanSources {

    /**
     * One list per dimension. Copy-on-write lists let a source be registered while a sweep is
     * iterating the same list.
     */
    private static final Map<ResourceKey<Level>, List<Source>> SOURCES = new ConcurrentHashMap<>();

    /**
     * Somebody sweeps; the source reports what it finds within range.
     */
    @FunctionalInterface
    public interface Source {
        void scan(ServerLevel level, ServerPlayer player, Vec3 at, double range, Consumer<ScanMark> out);
    }

    static {
        // The belts of the solar system are reported without anyone having to register them.
        register(SpaceMap.SOLAR_SYSTEM, ScanSources::belts);
    }

    private ScanSources() {}

    public static void register(ResourceKey<Level> dimension, Source source) {
        // The list is created once per dimension. Registering the same source twice reports its
        // marks twice.
        SOURCES.computeIfAbsent(dimension, name -> new CopyOnWriteArrayList<>()).add(source);
    }

    /** Marks within {@code range} of {@code at}. */
    public static List<ScanMark> gather(ServerLevel level, ServerPlayer player, Vec3 at, double range) {
        List<ScanMark> out = new ArrayList<>();
        // A dimension with no sources gives an empty result, never null.
        for (Source source : SOURCES.getOrDefault(level.dimension(), List.of()))
            source.scan(level, player, at, range, out::add);
        return out;
    }

    /** Single rocks are never reported further away than this. */
    private static final double ORE_RANGE = 260;

    private static final String KEY = "space.unbound.";

    private static void belts(ServerLevel level, ServerPlayer player, Vec3 at, double range, Consumer<ScanMark> out) {
        AsteroidField field = AsteroidField.of(level);
        // The belt lookup only takes x and z, so the distance in three dimensions is checked
        // below. It goes by pocket centre, so it reaches out by the widest pocket radius, 360.
        for (AsteroidField.Field belt : field.fieldsNear(at.x, at.z, range + 360)) {
            // Distance from the sweep point to the belt's surface, treating the belt as a sphere.
            // A centre 500 away with radius 300 gives a gap of 200. Inside the belt the gap is
            // negative and always passes.
            double gap = Math.sqrt(Math.pow(belt.x() - at.x, 2) + Math.pow(belt.y() - at.y, 2)
                    + Math.pow(belt.z() - at.z, 2)) - belt.radius();
            if (gap > range) continue;

            String zone = switch (belt.zone()) {
                case MAIN -> "main";
                case TROJAN -> "trojan";
                case KUIPER -> "kuiper";
                case CLUSTER -> "cluster";
                case VOID -> "void";
            };
            out.accept(new ScanMark(ScanMark.Kind.FIELD, belt.x(), belt.y(), belt.z(),
                    KEY + "zone." + zone, KEY + "kind." + belt.main().name().toLowerCase(Locale.ROOT),
                    (float) belt.radius()));

            AsteroidField.Cache cache = belt.cache();
            // A cache counts by the distance to its own spot, not to the belt's edge. The mark
            // sits at the block centre, one above the floor.
            if (cache != null && Math.sqrt(Math.pow(cache.x() - at.x, 2) + Math.pow(cache.floor() - at.y, 2)
                    + Math.pow(cache.z() - at.z, 2)) <= range)
                out.accept(new ScanMark(ScanMark.Kind.CACHE, cache.x() + 0.5, cache.floor() + 1,
                        cache.z() + 0.5, KEY + "cache.name",
                        KEY + "cache.variant." + cache.variant(), (float) cache.rock().reach()));
        }

        // single rocks worth a name: the metal ones and the big chunks
        double reach = Math.min(range, ORE_RANGE);
        // The box reaches past the sphere at its corners, so each rock is checked again by its
        // true distance. With range 400, reach is capped at 260.
        field.rocksIn(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach, rock -> {
            // Only big rocks, metal and pallasite rocks, and trojan rocks reaching further than 10
            // are named.
            boolean rich = rock.big() || rock.kind() == AsteroidField.Kind.METAL
                    || rock.kind() == AsteroidField.Kind.PALLASITE
                    || (rock.kind() == AsteroidField.Kind.TROJAN && rock.reach() > 10);
            if (!rich) return;
            double dx = rock.x() - at.x, dy = rock.y() - at.y, dz = rock.z() - at.z;
            if (dx * dx + dy * dy + dz * dz > reach * reach) return;
            String ore = switch (rock.kind()) {
                case METAL -> "tetrataenite";
                case PALLASITE -> "olivine";
                case TROJAN -> "osmiridium";
                // Given the filter above, only big rocks of the other kinds land here.
                default -> rock.big() ? "core" : "tetrataenite";
            };
            out.accept(new ScanMark(ScanMark.Kind.ORE, rock.x(), rock.y(), rock.z(),
                    KEY + "scan.rich", KEY + "scan.ore." + ore, (float) rock.reach()));
        });
    }
}
