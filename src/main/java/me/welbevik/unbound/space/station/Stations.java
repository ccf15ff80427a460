package me.welbevik.unbound.space.station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Course;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftEnd;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.small.Kuiper;
import me.welbevik.unbound.space.small.Planetoids;
import me.welbevik.unbound.space.station.order.StationOrders;
import me.welbevik.unbound.space.stellar.SwarmArchive;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Registry of dockable stations per space, with lookups used by scanning, the map and the autopilot.
 */
public final class Stations {
    /** Altitude of a station above its parent body's surface. */
    public static final double ABOVE = 800.0;
    /** How far a course stops short of a station's hull. */
    private static final double COURSE_GAP = 140.0;

    /** Every station by id, in registration order. */
    private static final Map<String, Station> ALL = new LinkedHashMap<>();
    /** Stations per space, in registration order. */
    private static final Map<ResourceKey<Level>, List<Station>> BY_SPACE = new ConcurrentHashMap<>();

    // ---- the solar system stations --------------------------------------------------------------

    public static final Station STILLWATCH = add(solar("stillwatch", "lunarian", "orbit_watcher", SpaceMap.MOON, 46, 34, 0x9CD8FF));
    /**
     * The station constants must stay below ALL and BY_SPACE. add() runs during static
     * initialisation and would otherwise find them null.
     */
    public static final Station FEARS_NEST = add(solar("fears_nest", "martian", "phobos_driller", SpaceMap.MARS, 44, 36, 0xFF9A50));
    public static final Station ARK_BUBBLE = add(solar("ark_bubble", "venusian", "ark_keeper", SpaceMap.VENUS, 44, 40, 0xF4E070));
    public static final Station IO_MAST = add(solar("io_mast", "jovian", "flux_tapper", SpaceMap.JUPITER, 40, 78, 0xB49CFF));
    /** Placed straight along +Z from Saturn rather than on the sunward side. */
    public static final Station CROWN_STATION = add(at("crown_station", SpaceMap.SOLAR_SYSTEM, "saturnian", "crown_tender",
            SpaceMap.SATURN, SpaceMap.SATURN.center().add(0, 0, SpaceMap.SATURN.radius() + ABOVE), 50, 34, 0xFFD890));
    public static final Station TRITON_ANCHOR = add(solar("triton_anchor", "neptunian", "cargo_master", SpaceMap.NEPTUNE, 44, 44, 0x5CA8FF));

    /** Distance of a native station's harbour exit in front of its centre. */
    public static final double HARBOUR_EXIT = 235;
    public static final double HARBOUR_SPEED = 0.25;

    static {
        // StationOrders::scan is registered for these three spaces here. Stations::scan is
        // registered per space by add().
        for (var space : List.of(SpaceMap.SOLAR_SYSTEM, RealmSpaces.INTERRIFT, RealmSpaces.DEPTHS)) {
            ScanSources.register(space, StationOrders::scan);
        }
        // Courses stop short of stations.
        Course.add(Stations::clear);
        RealmStations.init();
        Planetoids.init();
        Kuiper.init();
        RiftEnd.init();
        SwarmArchive.init();
        Focus.init();
    }

    private Stations() {}

    // ---- bootstrap ------------------------------------------------------------------------------

    public static void init() {
        // Calling this loads the class, which registers the stations.
    }

    // ---- authored placement --------------------------------------------------------------------

    /**
     * A station {@link #ABOVE} the body's surface on its sunward side, at height 0 in the solar system.
     */
    private static Station solar(String id, String people, String structure, SpaceMap.Body world, double reach, double height, int tint) {
        // Only the horizontal part of the sunward direction is used, and y is fixed at 0. A body
        // of radius 200 gets its station 1000 blocks out from its centre.
        Vec3 toward = SpaceMap.sunward(world.center());
        Vec3 plane = new Vec3(toward.x, 0, toward.z).normalize();
        Vec3 anchor = new Vec3(world.center().x + plane.x * (world.radius() + ABOVE), 0,
                world.center().z + plane.z * (world.radius() + ABOVE));
        return at(id, SpaceMap.SOLAR_SYSTEM, people, structure, world, anchor, reach, height, tint);
    }

    /** A station at the given anchor, facing the centre of the named body. */
    public static Station at(String id, ResourceKey<Level> space, String people, String structure,
                             SpaceMap.Body world, Vec3 anchor, double reach, double height, int tint) {
        // facing() turns local north toward the body centre. The anchor is rounded to whole
        // blocks.
        Vec3 out = world.center().subtract(anchor);
        // An authored layout overrides the given reach and height.
        var layout = StationLayout.of(id);
        if (layout != null) {
            reach = layout.reach() + 1;
            // Example: a layout with low -12 and high 20 gives height 21, used by near() as a
            // half-extent above and below the centre.
            height = Math.max(-layout.low(), layout.high()) + 1;
        }
        return new Station(id, space, people, structure, world.id(),
                new Vec3(Math.round(anchor.x), Math.round(anchor.y), Math.round(anchor.z)),
                reach, height, facing(out.x, out.z), tint);
    }

    /** The rotation that points local NORTH (-Z) closest to a world direction, out of the four cardinals. */
    static Rotation facing(double x, double z) {
        Rotation best = Rotation.NONE;
        double top = -Double.MAX_VALUE;
        for (Rotation rotation : Rotation.values()) {
            Direction fore = rotation.rotate(Direction.NORTH);
            double aligned = fore.getStepX() * x + fore.getStepZ() * z;
            // The strict comparison keeps the earliest rotation on ties, so a zero direction
            // yields NONE.
            if (aligned > top) { top = aligned; best = rotation; }
        }
        return best;
    }

    // ---- registry -------------------------------------------------------------------------------

    public static synchronized Station add(Station station) {
        ALL.put(station.id(), station);
        // The scan source is registered only the first time a space gains a station. remove()
        // leaves the space's key in place, so it is never registered twice.
        if (!BY_SPACE.containsKey(station.space()))
            ScanSources.register(station.space(), Stations::scan);
        // Lists in BY_SPACE are immutable and replaced whole, so a list returned by in() never
        // changes while it is iterated. A re-added id moves to the end of its space's list but
        // keeps its place in ALL.
        List<Station> here = new ArrayList<>(BY_SPACE.getOrDefault(station.space(), List.of()));
        here.removeIf(s -> s.id().equals(station.id()));
        here.add(station);
        BY_SPACE.put(station.space(), List.copyOf(here));
        return station;
    }

    public static synchronized void remove(String id) {
        Station station = ALL.remove(id);
        // Unknown ids are ignored.
        if (station == null) return;
        List<Station> here = new ArrayList<>(BY_SPACE.getOrDefault(station.space(), List.of()));
        here.removeIf(s -> s.id().equals(id));
        BY_SPACE.put(station.space(), List.copyOf(here));
    }

    public static @Nullable Station byId(String id) {
        return ALL.get(id);
    }

    /** Resolves a structure id of the form "station_&lt;id&gt;". */
    public static @Nullable Station byStructure(String id) {
        // For example, "station_stillwatch" resolves STILLWATCH; any other form gives null.
        return id.startsWith("station_") ? ALL.get(id.substring("station_".length())) : null;
    }

    public static List<Station> all() {
        return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
    }

    public static List<Station> in(ResourceKey<Level> space) {
        return BY_SPACE.getOrDefault(space, List.of());
    }

    public static @Nullable Station near(ResourceKey<Level> space, Vec3 point, double margin) {
        return near(space, point.x, point.y, point.z, margin);
    }

    /** The first station whose footprint and height, widened by the margin, contain the point. */
    public static @Nullable Station near(ResourceKey<Level> space, double x, double y, double z, double margin) {
        List<Station> here = in(space);
        for (int i = 0, n = here.size(); i < n; i++) {
            Station s = here.get(i);
            double dx = x - s.center().x;
            double dz = z - s.center().z;
            double horizontal = s.radius() + margin;
            // Height is a half-extent above and below the centre. Both tests are strict, and the
            // first match in registration order wins.
            if (dx * dx + dz * dz < horizontal * horizontal && Math.abs(y - s.center().y) < s.height() + margin)
                return s;
        }
        return null;
    }

    /** Footprint-only lookup, ignoring height. */
    public static boolean column(ResourceKey<Level> space, double x, double z, double margin) {
        List<Station> here = in(space);
        for (int i = 0, n = here.size(); i < n; i++) {
            Station s = here.get(i);
            double dx = x - s.center().x;
            double dz = z - s.center().z;
            double horizontal = s.radius() + margin;
            if (dx * dx + dz * dz < horizontal * horizontal) return true;
        }
        return false;
    }

    /** Only stations with a layout have air; stations without one are sealed. */
    public static boolean air(ResourceKey<Level> space, Vec3 point) {
        // Only the first station containing the point with no margin is checked. The point must
        // also lie in one of that layout's air boxes, in local coordinates.
        Station station = near(space, point.x, point.y, point.z, 0);
        if (station == null) return false;
        StationLayout layout = station.layout();
        if (layout == null) return false;
        Vec3 local = station.toLocal(point);
        List<AABB> openings = layout.air();
        for (int i = 0, n = openings.size(); i < n; i++)
            if (openings.get(i).contains(local)) return true;
        return false;
    }

    // ---- recognition ----------------------------------------------------------------------------

    /**
     * The progress key for visiting a station: own stations and jobless ones key on the id,
     * the rest on their structure.
     */
    public static String visitKey(Station station) {
        if (station.own()) return "own_station/" + station.id();
        // Keying on the structure makes stations that share a structure count as one visit.
        return station.job().isEmpty()
                ? "haunt/" + station.id()
                : "structure/" + station.structure();
    }

    public static String vaultKey(Station station) {
        return "station/" + station.id() + "/vault";
    }

    /** The station as a map mark. */
    public static SpaceMap.Body mark(Station station) {
        return SpaceMap.mark(ScanMark.Kind.STATION.name(), station.center().x, station.center().y, station.center().z,
                markSize(station), station.nameKey());
    }

    /** Footprint plus 200 blocks. */
    public static double markSize(Station station) {
        return station.radius() + 200;
    }

    /** Whether the player knows the station behind a mark: visited, or always in creative. */
    public static boolean knows(ServerPlayer player, SpaceMap.Body body) {
        if (!SpaceMap.isMark(body)) return false;
        for (Station station : in(player.level().dimension()))
            if (station.center().distanceToSqr(body.center()) < 16) {
                return player.isCreative() || ProgressManager.of(player).has(visitKey(station));
            }
        return false;
    }

    /** Reports stations within ten times the scan boost, and at least 6000 blocks. */
    private static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double boost, Consumer<ScanMark> out) {
        for (Station station : in(level.dimension())) {
            // Range is measured from the hull edge. Example: boost 1000 gives 10000 blocks, and
            // boost 200 gets the floor of 6000.
            if (station.center().distanceTo(from) - station.radius() >= Math.max(boost * 10, 6000)) continue;
            out.accept(new ScanMark(ScanMark.Kind.STATION, station.center().x, station.center().y, station.center().z,
                    station.nameKey(), station.own() ? "station.unbound.own.detail" : "native.unbound." + station.people() + ".people",
                    (float) markSize(station)));
        }
    }

    // ---- autopilot seams ------------------------------------------------------------------------

    /**
     * Where a ship stands off a station: out from the first pad, or above the station when it has no pads.
     */
    public static Vec3 approach(Station station) {
        StationLayout layout = station.layout();
        if (layout == null || layout.pads().isEmpty())
            return station.center().add(0, station.height() + 40, 0);
        Vec3 pad = layout.pads().getFirst().center();
        if (station.own()) {
            // Own stations push the pad direction out horizontally to reach + 34, 5 blocks above
            // the pad. A pad within 1 block of the centre axis falls through to the general case.
            double planarLength = Math.sqrt(pad.x * pad.x + pad.z * pad.z);
            double framing = layout.reach() + 34;
            if (planarLength > 1.0)
                return station.toWorld(pad.x / planarLength * framing, pad.y + 5, pad.z / planarLength * framing);
        }
        // Otherwise the ship stands off along local -Z at reach + 34, level with the pad plus 5.
        return station.toWorld(pad.x, pad.y + 5, -(layout.reach() + 34));
    }

    /**
     * The harbour exit of the station behind a mark target, if within the radius of the given point.
     */
    public static @Nullable Vec3 harbourExit(ResourceKey<Level> room, SpaceMap.Body target, Vec3 at, double radius) {
        // Only mark targets in spaces with a realm layout, and only stations with a layout, have a
        // harbour exit. The radius test is inclusive.
        if (!SpaceMap.isMark(target) || RealmLayouts.of(room) == null) return null;
        Station station = byMark(room, target.id());
        if (station == null || station.layout() == null) return null;
        Vec3 harbour = harbourExit(station);
        return at.distanceTo(harbour) <= radius ? harbour : null;
    }

    /**
     * Where a ship leaves a station: the layout's "arrival" spot, or otherwise a point in front of it.
     */
    public static Vec3 harbourExit(Station station) {
        StationLayout layout = station.layout();
        // An authored arrival spot takes precedence over both computed exits.
        if (layout != null && layout.spots().containsKey("arrival"))
            return station.toWorld(layout.spot("arrival"));
        Vec3 approach = approach(station);
        if (station.own()) {
            Vec3 outward = new Vec3(approach.x - station.center().x, 0, approach.z - station.center().z);
            // When the approach point sits straight above the centre, local -Z is used instead.
            Vec3 front = outward.lengthSqr() > 1 ? outward.normalize() : station.toWorldDirection(new Vec3(0, 0, -1));
            double standOff = 96;
            return new Vec3(station.center().x + front.x * standOff, approach.y,
                    station.center().z + front.z * standOff);
        }
        // Native stations exit HARBOUR_EXIT blocks along local -Z, at the approach height.
        Vec3 front = station.toWorldDirection(new Vec3(0, 0, -1));
        return new Vec3(station.center().x + front.x * HARBOUR_EXIT, approach.y, station.center().z + front.z * HARBOUR_EXIT);
    }

    /** What a ship at the harbour exit looks at. */
    public static Vec3 harbourLook(Station station) {
        StationLayout layout = station.layout();
        // A ship at the arrival spot faces the centre; otherwise it faces the approach point.
        if (layout != null && layout.spots().containsKey("arrival")) return station.center();
        return approach(station);
    }

    /**
     * The first spot near the muzzle with no other ship in it, or a point 48 blocks above the muzzle.
     */
    public static Vec3 freeExit(ServerLevel level, Entity self, Vec3 muzzle, Vec3 hull) {
        // Side is hull turned a quarter turn about Y. Its length scales the sideways offsets, so a
        // unit hull gives offsets in blocks.
        Vec3 side = new Vec3(-hull.z, 0, hull.x);
        // Candidates are tried in order, each as a 22 by 14 by 22 box ignoring self. The 48-block
        // fallback is not checked.
        for (double[] spot : new double[][]{{0, 0}, {0, 16}, {22, 0}, {-22, 0}, {22, 16}, {-22, 16}, {0, 32}}) {
            Vec3 mouth = muzzle.add(side.x * spot[0], spot[1], side.z * spot[0]);
            if (level.getEntitiesOfClass(ShipEntity.class, AABB.ofSize(mouth, 22, 14, 22), s -> s != self).isEmpty())
                return mouth;
        }
        return muzzle.add(0, 48, 0);
    }

    /** The station at a map mark. */
    public static @Nullable Station byMark(ResourceKey<Level> space, String markId) {
        // Only ids starting with "mark:" are resolved.
        SpaceMap.Body mark = markId.startsWith("mark:") ? SpaceMap.byId(markId) : null;
        if (mark == null) return null;
        for (Station station : in(space))
            if (station.center().distanceToSqr(mark.center()) < 16) return station;
        return null;
    }

    /**
     * How far a course along a direction may run before reaching a station's approach point or hull.
     */
    private static double clear(ServerLevel level, Vec3 at, Vec3 ahead, double reach) {
        double limit = Double.MAX_VALUE;
        for (Station station : in(level.dimension())) {
            // Stop at the approach point when the course runs through it.
            Vec3 mouth = approach(station).subtract(at);
            double reached = mouth.dot(ahead);
            // The approach point counts when it is in front and within 6 blocks of the line (36
            // squared). The hull test is then skipped for this station.
            if (reached > 0 && mouth.lengthSqr() - reached * reached < 36) {
                limit = Math.min(limit, reached);
                continue;
            }
            // The hull is a sphere of max(radius, height) + 24. Stations whose centre is behind,
            // or whose sphere starts beyond reach, are skipped.
            double radius = Math.max(station.radius(), station.height()) + 24;
            Vec3 offset = station.center().subtract(at);
            double ahead0 = offset.dot(ahead);
            if (ahead0 < 0) continue;
            if (ahead0 - radius > reach) continue;
            double far = offset.lengthSqr() - ahead0 * ahead0;
            // The course stops COURSE_GAP before the sphere entry, never below 0. Example: a
            // centre 1000 ahead on the line with radius 50 and height 30 gives 1000 - 74 - 140 =
            // 786. Returns Double.MAX_VALUE when nothing blocks.
            if (far < radius * radius)
                limit = Math.min(limit, Math.max(0, ahead0 - Math.sqrt(radius * radius - far) - COURSE_GAP));
        }
        return limit;
    }

    /** A station's tile texture, keyed on its structure. */
    public static Identifier tile(Station station, int x, int y) {
        // Stations that share a structure share tiles.
        return ModCommon.id("space/" + station.structure() + "/" + x + "_" + y);
    }
}
