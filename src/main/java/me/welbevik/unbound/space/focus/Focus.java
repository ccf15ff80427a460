package me.welbevik.unbound.space.focus;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Focus station at Sagittarius A*, reachable by three roads: star, dark (Interrift) and fire (Depths). */
public final class Focus {

    public static final String ID = "focus";

    /** The three roads to and from the Focus. */
    public static final List<String> ROADS = List.of("star", "dark", "fire");

    public static final int ACCENT = 0xFFB070;
    public static final int STAR = 0xFFE6A8;
    public static final int DARK = 0xB48CFF;
    public static final int FIRE = 0xFF7A3C;
    public static final int TOLL = 128;

    public static final String HEART = "focus/heart";

    public static final String FOUND = "focus/found";

    private static final double VEIL = 18;
    /** Ticks a ship must exist before it may leave through a veil. */
    private static final int SETTLE = 160;
    private static final Map<ServerPlayer, Long> WARNED = new WeakHashMap<>();

    private static final StarPlace PLACE = StarPlaces.SGR_A;

    private static final SpaceMap.Body FRONT = new SpaceMap.Body(ID + "_front", null,
            SpaceMap.Kind.DWARF, PLACE.center().add(PLACE.arrival().scale(10)), 1, 0, 0, 0, false);

    public static final Station STATION = Stations.add(Stations.at(ID, StarPlaces.INTERSTELLAR, "ringwright",
            "", FRONT, PLACE.center(), 90, 40, ACCENT));

    private Focus() {
    }

    /**
     * Calling this loads the class, and its static initializer registers STATION.
     */
    public static void init() {
    }

    public static int color(String road) {
        return switch (road) {
            case "dark" -> DARK;
            case "fire" -> FIRE;
            default -> STAR;
        };
    }

    public static MutableComponent text(String path, Object... args) {
        return Component.translatable("message.unbound.focus." + path, args);
    }

    /** The translated name of a road. */
    public static MutableComponent roadName(String road) {
        return Component.translatable("message.unbound.focus.road." + road);
    }

    /** The progress key for a road's first dock home. */
    public static String dockKey(String road) {
        return ID + "/dock/" + road;
    }

    /** The progress key for a wing. */
    public static String wingKey(String wing) {
        return ID + "/wing/" + wing;
    }

    /** The road a ship travels, or {@code null} if its form has none of the three. */
    public static @Nullable String road(ShipEntity ship) {
        // In any dimension other than the Interrift and the Depths, an all-roads ship counts as
        // being on the star road.
        if (ship.form().has("all_roads")) { // resolve by the current dimension
            ResourceKey<Level> at = ship.level().dimension();
            return RealmSpaces.INTERRIFT.equals(at) ? "dark" : RealmSpaces.DEPTHS.equals(at) ? "fire" : "star";
        }
        return switch (ship.form().road()) {
            case "space" -> "star";
            case "rift" -> "dark";
            case "vent" -> "fire";
            default -> null;
        };
    }

    /** The ship's drive tier on a road. */
    public static int tier(ShipEntity ship, String road) {
        return switch (road) {
            case "dark" -> FarRoads.WEAVE.tier(ship);
            case "fire" -> FarRoads.DEEP.tier(ship);
            default -> StarDrive.tier(ship);
        };
    }

    /** The home dimension of a road, or {@code null} for the star road. */
    public static @Nullable ResourceKey<Level> home(String road) {
        return switch (road) {
            case "dark" -> RealmSpaces.INTERRIFT;
            case "fire" -> RealmSpaces.DEPTHS;
            default -> null;
        };
    }

    /** The portal that leads from a road's home to the Focus. */
    public static RealmSpaces.Portal gate(String road) {
        // Every road except fire, star included, maps to the Loom Fold.
        return "fire".equals(road) ? RealmSpaces.CRUCIBLE_WELL : RealmSpaces.LOOM_FOLD;
    }

    /** The far road whose fuel and supply costs apply to a toll road. */
    private static FarRoad far(String road) {
        return "fire".equals(road) ? FarRoads.DEEP : FarRoads.WEAVE;
    }

    public static float toll(String road) {
        FarRoad far = far(road);
        // The toll is the fuel a tier-3 drive needs for its own reach on the matching far road.
        return far.fuel(far.reach(3), 3);
    }

    public static int tollSupply(String road) {
        return far(road).supplyCost(null, 3);
    }

    /** The return line for a road; the star road has no toll. */
    public static Component backLine(String road) {
        return "star".equals(road) ? text("sewn.ui.back.star")
                : text("sewn.ui.back." + road, Buckets.of(toll(road)), tollSupply(road));
    }

    public static Component tollLine(String road) {
        // Uses the ROOT locale so uppercasing does not follow the player's locale rules.
        return text("toll.hud." + road, Component.literal(Buckets.of(toll(road)).getString().toUpperCase(Locale.ROOT)), tollSupply(road));
    }

    /** The road whose home a ship is docked in. */
    public static String dock(ResourceKey<Level> system, ShipEntity ship) {
        // The road depends only on the dimension; the ship is not consulted.
        if (RealmSpaces.INTERRIFT.equals(system)) return "dark";
        if (RealmSpaces.DEPTHS.equals(system)) return "fire";
        return "star";
    }

    /** The road a ship leaves by: its set course if any, its own road otherwise. */
    public static @Nullable String exit(ShipEntity ship) {
        String course = SewnRoads.course(ship);
        return course != null ? course : road(ship);
    }

    /**
     * Whether a player may take a road to the Focus: creative players always, others with a tier 3 drive on that road
     * once the Focus is found. Reads server progress on the server and client progress on the client.
     */
    public static boolean ready(Player holder, ShipEntity ship, String road) {
        Progress proven = holder instanceof ServerPlayer player
                ? ProgressManager.of(player) : ModCommon.client().progress();
        // && binds tighter than ||: creative players pass, others need both tier 3 on the road and
        // FOUND.
        return holder.isCreative() || tier(ship, road) >= 3 && proven.has(FOUND);
    }

    public static @Nullable Vec3 spot(String spot) {
        StationLayout layout = STATION.layout();
        // Null while the station has no layout or the layout lacks the spot.
        return layout != null && layout.spots().containsKey(spot) ? STATION.toWorld(layout.spot(spot)) : null;
    }

    /** The arrival spot for a road, or {@code null} if the station layout lacks it. */
    public static @Nullable Vec3 arrival(String road) {
        return spot("arrival_" + road);
    }

    /** The pad spot for a road. */
    public static @Nullable Vec3 gaze(String road) {
        return spot("pad_" + road);
    }

    /** The veil spot for a road, where a ship leaves the Focus. */
    public static @Nullable Vec3 veil(String road) {
        return spot("veil_" + road);
    }

    /** Where a ship comes out on a road's home side: beyond the gate along its pole, offset by the ship's UUID. */
    public static Vec3 homeExit(String road, ShipEntity ship) {
        RealmSpaces.Portal gate = gate(road);
        long bits = ship.getUUID().getLeastSignificantBits();
        // Each of the three low bytes of the UUID is mapped to -1..1 and scaled to ±20 on x and z
        // and ±8 on y. Byte 0 gives -20 and byte 255 gives +20, so a given ship always comes out
        // at the same offset.
        Vec3 jitter = new Vec3(((bits & 0xffL) - 127.5) / 127.5 * 20,
                ((bits >> 8 & 0xffL) - 127.5) / 127.5 * 8, ((bits >> 16 & 0xffL) - 127.5) / 127.5 * 20);
        // The exit lies 140 blocks past the gate's entry radius along its pole.
        return gate.body().center().add(gate.pole().scale(gate.body().entry() + 140)).add(jitter);
    }

    /**
     * Whether a position near the Focus lies inside one of the station's air volumes.
     */
    public static boolean gravity(Level level, Vec3 pos) {
        if (!StarPlaces.is(level)) return false;
        Vec3 center = PLACE.center();
        double dx = pos.x - center.x, dz = pos.z - center.z;
        // A quick bound of 120 blocks horizontally and 60 vertically around the centre comes
        // before the per-volume test.
        if (dx * dx + dz * dz > 120 * 120 || Math.abs(pos.y - center.y) > 60) return false;
        StationLayout layout = STATION.layout();
        if (layout == null) return false;
        Vec3 local = STATION.toLocal(pos);
        List<AABB> roofed = layout.air();
        for (int i = 0, n = roofed.size(); i < n; i++)
            if (roofed.get(i).contains(local)) return true;
        return false;
    }

    public static void tick(ServerLevel level) {
        // Runs once every 10 ticks.
        if (level.getGameTime() % 10 != 0) return;
        ResourceKey<Level> system = level.dimension();
        boolean away = StarPlaces.is(system);
        boolean homeward = RealmSpaces.INTERRIFT.equals(system) || RealmSpaces.DEPTHS.equals(system);
        if (!away && !homeward || level.players().isEmpty()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Only the piloting player counts, and never while the ship is jumping.
            if (!(player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) || ship.jumping()) continue;
            String road = road(ship);
            if (away) {
                // a set course departs first; otherwise leave by the ship's own road
                if (!SewnRoads.depart(level, player, ship) && road != null && !road.equals("star")) leave(level, player, ship, road);
            } else {
                String home = RealmSpaces.INTERRIFT.equals(system) ? "dark" : "fire";
                // enter on the ship's own road, or when a course is open
                if (home.equals(road) || SewnRoads.open(player)) enter(level, player, ship, home);
            }
        }
    }

    /** Takes a ship near a road's gate to the Focus after paying the toll in fuel and supply. */
    private static void enter(ServerLevel level, ServerPlayer player, ShipEntity ship, String road) {
        RealmSpaces.Portal gate = gate(road);
        SpaceMap.Body entry = gate.body();
        // A ship must be within the gate's entry radius plus 58 blocks.
        if (ship.position().distanceTo(entry.center()) > entry.entry() + 58) return;
        // An open course also waives the tier and FOUND requirement.
        if (!ready(player, ship, road) && !SewnRoads.open(player)) return;
        if (!player.hasInfiniteMaterials()) {
            FarRoad far = far(road);
            float cost = toll(road);
            int supply = tollSupply(road);
            ShipKit kit = ship.kit();
            // With a limit of 0 and simulate set, this only counts the supply items and removes
            // nothing.
            int stock = ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
                    stack -> stack.is(far.supply().get()), 0, true);
            // The 0.001 slack keeps float rounding from refusing a tank that holds exactly the
            // toll.
            if (kit.fuel() + 0.001f < cost || stock < supply) {
                long now = level.getGameTime();
                Long prev = WARNED.get(player);
                // A shortfall warning goes out at most once every 100 ticks per player.
                if (prev == null || now - prev >= 100) {
                    WARNED.put(player, now);
                    Notice.send(player, Notice.Kind.DENY,
                            Focus.text("toll." + road, Buckets.of(cost), Buckets.of(kit.fuel()), supply, stock));
                }
                return;
            }
            // Both checks above have passed, so fuel and items are taken together or not at all.
            kit.setFuel(kit.fuel() - cost);
            ship.syncKit(true);
            ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
                    stack -> stack.is(far.supply().get()), supply, false);
            // Clearing the stamp lets the next shortfall warn at once.
            WARNED.remove(player);
        }
        ModCommon.LOGGER.debug("{} takes the {} way to the Focus ({} at {})", player.getScoreboardName(),
                road, ship.form().id(), ship.blockPosition().toShortString());
        Notice.send(player, Notice.Kind.PROGRESS, Focus.text("crossing." + road));
        StarDrive.cross(level, ship, PLACE);
    }

    /** Sends a settled ship at the Focus home once it is within reach of its road's veil. */
    private static void leave(ServerLevel level, ServerPlayer player, ShipEntity ship, String road) {
        if (StarPlaces.at(level, ship.position()) != PLACE) {
            return;
        }
        // Ships younger than SETTLE ticks cannot leave, even when they sit inside a veil.
        if (ship.tickCount < SETTLE) {
            return;
        }
        Vec3 veil = veil(road);
        if (veil == null || ship.position().distanceTo(veil) > VEIL) {
            return;
        }
        ModCommon.LOGGER.debug("{} leaves the Focus through the {} veil", player.getScoreboardName(), road);
        Notice.send(player, Notice.Kind.PROGRESS, text("homeward." + road));
        StarDrive.cross(level, ship, null);
    }

    public static @Nullable ResourceKey<Level> homeWorld(Level system, ShipEntity ship) {
        if (StarPlaces.at(system, ship.position()) != PLACE) {
            return null;
        }
        String road = exit(ship);
        return road == null ? null : home(road);
    }

    public static void docked(ResourceKey<Level> home, ShipEntity ship, List<Entity> riders) {
        String road = dock(home, ship);
        // only counts on the ship's own road, unless its form travels all roads
        if (!road.equals(road(ship)) && !ship.form().has("all_roads")) return;
        for (Entity rider : riders) {
            // Each player is granted a road's dock key and notice only once.
            if (rider instanceof ServerPlayer player && !ProgressManager.of(player).has(dockKey(road))) {
                ProgressManager.grant(player, dockKey(road));
                Notice.send(player, Notice.Kind.PROGRESS, text("docked." + road));
            }
        }
    }
}
