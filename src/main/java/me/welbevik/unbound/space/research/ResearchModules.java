package me.welbevik.unbound.space.research;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.Wormhole;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.depths.TheRising;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.worldgen.GeodeShape;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The effects of research modules fitted to a ship's kit, each read fresh from the hull.
 *
 * <p>The one thing kept on the heap is per-tick bookkeeping of whether a stabilizer holds a
 * throat, keyed to the level and the tick.
 */
public final class ResearchModules {

    /** The module kinds, once each, in code. */
    public static final String DIRECTION_FINDER = "direction_finder", ANCHOR = "gravity_anchor",
        SCREEN = "radiation_screen", SAIL = "solar_sail", CLOAK = "cloak",
        STABILIZER = "throat_stabilizer", WAVE = "wave_rider", NACRE = "nacre_navigator",
        SOUNDER = "deep_sounder";

    /** Distance from the sun within which the sail draws in the solar system. */
    public static final double SAIL_REACH = 40_000;

    /** How close to a wormhole mouth a stabilized hull must be to hold it open. */
    public static final double THROAT_REACH = 1_500;

    static {
        // The deep sounder adds its marks to scans in the Depths.
        ScanSources.register(RealmSpaces.DEPTHS, ResearchModules::sound);
    }

    private ResearchModules() {
    }

    /**
     * Calling this loads the class, which runs the static block that registers the sounder with
     * Depths scans; it does nothing else.
     */
    public static void init() {
    }

    // == Reading a hull =====================================================

    /** The first module of this kind the hull's kit fits, or null. */
    public static ShipCatalog.@Nullable Module module(@Nullable ShipEntity ship, String kind) {
        if (ship == null) return null;
        for (String id : ship.kit().moduleIds()) {
            // An empty slot id is skipped without a catalog lookup, and an id the catalog returns
            // null for is passed over.
            var m = id.isEmpty() ? null : ShipCatalog.module(id);
            // The first match wins, so a second module of the same kind has no effect.
            if (m != null && m.kind().equals(kind)) return m;
        }
        return null;
    }

    public static boolean has(@Nullable ShipEntity ship, String kind) {
        return module(ship, kind) != null;
    }

    private static float value(@Nullable ShipEntity ship, String kind, String key, float fallback) {
        var m = module(ship, kind);
        // Without the module the fallback comes back untouched, which is why callers pass 1 for
        // "no effect".
        return m == null ? fallback : m.value(key, fallback);
    }

    /** The entity itself if it is a ship, otherwise the ship it rides, or null. */
    public static @Nullable ShipEntity ship(@Nullable Entity entity) {
        if (entity instanceof ShipEntity s) return s;
        if (entity != null && entity.getVehicle() instanceof ShipEntity s) return s;
        return null;
    }

    // == The effects =========================================================

    /** The anchor's multiplier on pull, and its multiplier on strain; 1 without an anchor. */
    public static float anchor(@Nullable ShipEntity ship) {
        return value(ship, ANCHOR, "pull", 1.0f);
    }

    public static float strain(@Nullable ShipEntity ship) {
        return value(ship, ANCHOR, "strain", 1.0f);
    }

    /**
     * The fraction of a hazard the screen lets through, 1 without one. When the screen
     * lessens it, the hull shows particles, an entity event and a sound.
     */
    public static float screen(ServerLevel level, @Nullable ShipEntity ship) {
        float s = value(ship, SCREEN, "screen", 1.0f);
        // Effects play only when the screen actually lessens the hazard, and again on every call.
        if (s < 1f && ship != null) {
            Vec3 c = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
            float w = ship.form().width() * 0.6f;
            level.sendParticles(new BossParticle(BossParticle.Kind.SHIELD, 0x9CF060, 1.6f),
                c.x, c.y, c.z, 10, w, w * 0.6, w, 0.02);
            level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xC8F878, 2.2f),
                c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.broadcastEntityEvent(ship, (byte) 101);
            level.playSound(null, c.x, c.y, c.z, ModSounds.of("act.research.screen"),
                SoundSource.NEUTRAL, 1.2f, 0.6f);
        }
        return s;
    }

    /** Whether the hull carries a solar sail. */
    public static boolean sail(@Nullable ShipEntity ship) {
        return has(ship, SAIL);
    }

    /**
     * Whether this hull is in starlight: within {@link #SAIL_REACH} of the sun in the solar
     * system, or anywhere in interstellar space.
     */
    public static boolean starlit(ShipEntity ship) {
        var level = ship.level();
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            // Squared distances avoid a square root: 40,000 squared is 1.6e9.
            return ship.position().distanceToSqr(SpaceMap.SUN.center())
                < SAIL_REACH * SAIL_REACH;
        }
        return StarPlaces.INTERSTELLAR.equals(level.dimension());
    }

    /** Whether the sail is actually drawing — carried and in the light. */
    public static boolean sailing(@Nullable ShipEntity ship) {
        return ship != null && sail(ship) && starlit(ship);
    }

    /** The drive cost multiplier: nothing while sailing, otherwise the travel cost. */
    public static float boost(@Nullable ShipEntity ship) {
        // A drawing sail zeroes the cost outright, overriding any nacre discount.
        return sailing(ship) ? 0f : travel(ship);
    }

    /** The travel cost multiplier; the nacre navigator's in the Interrift, otherwise 1. */
    public static float travel(@Nullable ShipEntity ship) {
        return ship != null && RealmSpaces.INTERRIFT.equals(ship.level().dimension())
            ? value(ship, NACRE, "cost", 1f) : 1f;
    }

    /** The fraction of a beam let through: nothing for a sail, otherwise the screen's. */
    public static float beam(ServerLevel level, @Nullable ShipEntity ship) {
        // A sail stops beams entirely, and the screen is then not consulted, so its effects don't
        // play.
        return sail(ship) ? 0f : screen(level, ship);
    }

    /** The knockback multiplier, tripled for a hull with a sail. */
    public static float kick(@Nullable ShipEntity ship) {
        return sail(ship) ? 3.0f : 1.0f;
    }

    /** Whether this entity's hull carries a cloak. */
    public static boolean cloaked(@Nullable Entity entity) {
        return has(ship(entity), CLOAK);
    }

    /** The range a scan can reach this hull at — the shorter of the normal range and the cloak's own. */
    public static double sight(@Nullable Entity entity, double normal) {
        var ship = ship(entity);
        // With no "sight" value the cloak falls back to the normal range. With a normal range of
        // 200, a cloak sight of 50 gives 50 and one of 500 gives 200.
        return ship == null ? normal : Math.min(normal, value(ship, CLOAK, "sight", (float) normal));
    }

    /** The distance as a scan sees it — infinite when the body is beyond its sight range. */
    public static double sighted(@Nullable Entity entity, double distance) {
        // The float fallback of Double.MAX_VALUE becomes infinity, and the min brings it back to
        // MAX_VALUE, so a hull without a cloak is never hidden.
        return distance > sight(entity, Double.MAX_VALUE) ? Double.MAX_VALUE : distance;
    }

    /** Whether this entity's hull carries a throat stabilizer. */
    public static boolean stabilized(@Nullable Entity entity) {
        return has(ship(entity), STABILIZER);
    }

    /**
     * The given wormhole pass, or without one the previous pass, extended by its own length
     * while a stabilized hull holds its mouth; otherwise the given pass unchanged.
     */
    public static Passes.@Nullable Pass throat(Level level, Passes.@Nullable Pass ranged, long tick) {
        var last = ranged;
        if (last == null) {
            var next = Passes.next(Passes.Kind.WORMHOLE, tick);
            // Index 0 has no earlier pass, so there is nothing to extend.
            last = next.index() > 0 ? Passes.byIndex(Passes.Kind.WORMHOLE, next.index() - 1) : null;
        }
        if (last == null) return ranged;
        // This doubles the pass's length: start 1000 and end 1600 become start 1000 and end 2200.
        var wide = new Passes.Pass(last.kind(), last.index(), last.start(), last.end() + (last.end() - last.start()));
        // Outside the widened window, or with no hull at the mouth, the caller's pass comes back
        // as given, null included.
        return wide.active(tick) && held(level, Wormhole.mouth(last), tick) ? wide : ranged;
    }

    /* Per level: the tick last asked and whether a stabilized player hull held the mouth then. */
    private static final Map<Level, long[]> HELD = new WeakHashMap<>();

    /**
     * The answer is kept per level and tick only, so repeated asks within one tick scan the
     * players once and get the first result.
     */
    private static boolean held(Level level, Vec3 mouth, long tick) {
        // The map is shared across callers, and the weak keys let an unloaded level drop out.
        synchronized (HELD) {
            var cached = HELD.get(level);
            if (cached == null || cached[0] != tick) {
                boolean held = false;
                // Only players count; ship() finds the hull a player rides.
                for (var p : level.players()) {
                    var s = ship(p);
                    if (s != null && s.position().distanceToSqr(mouth) < THROAT_REACH * THROAT_REACH
                        && has(s, STABILIZER)) {
                        held = true;
                        break;
                    }
                }
                HELD.put(level, cached = new long[]{tick, held ? 1 : 0});
            }
            return cached[1] != 0;
        }
    }

    // == The scanner's report ==============================================

    /** Adds the deep sounder's marks for geodes and the Rising to a scan. */
    private static void sound(ServerLevel level, ServerPlayer player, Vec3 at, double near,
            Consumer<ScanMark> sink) {
        var ship = ship(player);
        if (!has(ship, SOUNDER)) return;

        // A band beyond the base scan: from its range out to the sounder's multiple of it.
        double far = near * value(ship, SOUNDER, "range", 3.0f);
        var progress = ProgressManager.of(player);

        for (var g : DepthsPlaces.geodes()) {
            var sounder = g == DepthsPlaces.GREAT_GEODE
                || progress.has("anomaly/cold_spot") || progress.has("geode/cold");
            // Without the needed progress, the inner edge drops to at most 400. With near 1000 and
            // far 3000, geodes from 400 to 3000 are marked instead of from 1000 to 3000.
            mark(sink, at, sounder ? near : Math.min(near, 400.0), far,
                g.x(), g.y(), g.z(), g.id(), g.radius());
        }

        var live = TheRising.active(level);
        if (live != null) {
            // The Rising follows the same rule, keyed on its own progress entries.
            mark(sink, at, progress.has("anomaly/wandering_heat") || progress.has("anomaly/wandering_heat/rising")
                ? near : Math.min(near, 400.0), far, live.getX(), live.getY(), live.getZ(),
                "the_rising", 21f);
        }
    }

    private static void mark(Consumer<ScanMark> sink, Vec3 at, double near, double far,
            double x, double y, double z, String id, float radius) {
        double d = at.distanceTo(new Vec3(x, y, z));
        // A body exactly at the inner edge is left out, and one exactly at the far edge is kept.
        if (d > near && d <= far) {
            // The name and the scan text share one key, the latter with ".scan" added.
            String key = "space.unbound.place." + id;
            sink.accept(new ScanMark(ScanMark.Kind.OTHER, x, y, z, key, key + ".scan", radius));
        }
    }
}
