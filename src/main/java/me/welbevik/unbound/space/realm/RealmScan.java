/*
 * Reports scan marks in the two realm dimensions by walking the drift islands of the dimension's
 * layout within the scan radius. Each island in range can yield a cache mark, a rich-ore mark and
 * a shard mark. The marks are gathered into three lists, and each list is sorted by distance from
 * the scan point and cut to its own cap before it is passed to the consumer.
 */
package me.welbevik.unbound.space.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Scan marks for the realm dimensions, read from their drift layouts: caches, rich ores and shard islands.
 */
public final class RealmScan {

    private static final String KEY = "space.unbound.realm.scan.";

    private static final double ORE_RANGE = 400;
    private static final int CACHES = 24;
    private static final int ORES = 16;
    private static final int SHARDS = 16;

    static {
        ScanSources.register(RealmSpaces.INTERRIFT, RealmScan::scan);
        ScanSources.register(RealmSpaces.DEPTHS, RealmScan::scan);
    }

    private RealmScan() {}

    /**
     * Has no body; calling it initializes the class, which runs the static block that registers
     * scan for both dimensions.
     */
    public static void bootstrap() {}

    private record Found(ScanMark mark, double distance) {}

    private static void scan(ServerLevel level, ServerPlayer player, Vec3 at, double radius, Consumer<ScanMark> out) {
        DriftLayout layout = RealmLayouts.of(level.dimension());
        if (layout == null) { return; }
        boolean depths = RealmSpaces.DEPTHS.equals(level.dimension());
        List<Found> caches = new ArrayList<>();
        List<Found> ores   = new ArrayList<>();
        List<Found> shards = new ArrayList<>();
        // The box spans the full height range -128 to 127 whatever at.y is, and the 3D distance
        // check below trims it to a sphere.
        layout.forEach(at.x - radius, -128, at.z - radius, at.x + radius, 127, at.z + radius, isle -> {
            double d = Math.sqrt((isle.x() - at.x) * (isle.x() - at.x) + (isle.y() - at.y) * (isle.y() - at.y) + (isle.z() - at.z) * (isle.z() - at.z));
            if (d > radius) { return; }
            DriftLayout.Kind kind = layout.kind(isle.kind());
            int[] top = layout.cache(isle);
            if (top != null) {
                // Places the mark at the center of the block one above the cache's top position,
                // labelled casket in the depths and capsule in the interrift.
                caches.add(new Found(new ScanMark(ScanMark.Kind.CACHE, top[0] + 0.5, top[1] + 1, top[2] + 0.5,
                    KEY+(depths?"casket":"capsule"), KEY+"cache_on." + kind.id(), 4f), d));
            }
            // Richness is the island size relative to its kind's max. Ore marks are also held
            // within 400 even when the scan radius is larger.
            String ore = ore(kind.id(), isle.size() / kind.max());
            if (ore != null && d <= Math.min(radius, ORE_RANGE)) {
                ores.add(new Found(new ScanMark(ScanMark.Kind.ORE, isle.x(), isle.y(), isle.z(),
                    KEY + "rich", KEY + "ore." + ore, isle.size()), d));
            }
            // Kinds with zero weight are reported as shards.
            if (kind.weight()==0f) {
                shards.add(new Found(new ScanMark(ScanMark.Kind.OTHER, isle.x(), isle.y(), isle.z(),
                    KEY +"shard", KEY + "shard_of." + kind.id(), isle.size()), d));
            }
        });
        emit(caches, CACHES, out);
        emit(ores, ORES, out);
        emit(shards, SHARDS, out);
    }

    private static String ore(String kind, float richness) {
        return switch (kind) {
            case "void" -> "condensed_void";
            // Thresholds are strict. Richness 0.52 gives ringwoodite for rock but nothing for
            // isle, which needs more than 0.55. Void islands always yield condensed_void.
            case "rock", "obsidian" -> richness > 0.5f ? "ringwoodite" : null;
            case "isle" -> richness > 0.55f ? "chorus_quartz" : null;
            default -> null;
        };
    }

    private static void emit(List<Found> found, int max, Consumer<ScanMark> out) {
        // Sorting first means the cap keeps the nearest marks: with 30 caches found, only the
        // closest 24 are sent.
        found.sort(Comparator.comparingDouble(Found::distance));
        for (int i = 0; i < Math.min(max, found.size()); i++) { out.accept(found.get(i).mark()); }
    }
}
