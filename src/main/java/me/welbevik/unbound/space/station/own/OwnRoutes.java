package me.welbevik.unbound.space.station.own;

import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The drone bay's station-to-station routes: each drone flies to a partner station for a full trip, fuelled and
 * stocked from the station's works, and comes home with its value as emeralds plus half as much in goods. A drone
 * that is neither escorted nor crewed with a gifted Neptunian may be caught on the way and lose half its value;
 * a Neptunian in the crew halves that risk and carries bigger loads.
 */
public final class OwnRoutes {
    /**
     * At 20 ticks a second this is 20 minutes; the status line divides the remaining ticks by 20
     * and by 60 to show minutes.
     */
    public static final int TRIP = 24000; // ticks a drone is out per trip
    // fuel and rations drawn for a run
    private static final int HOLD_FUEL = 4000, HOLD_RATIONS = 8;
    /**
     * The roll below is 0 to 99, so a value below 10 catches a trip; with a Neptunian in the crew
     * the bar is 10 / 2 = 5.
     */
    private static final int RISK = 10; // % chance a trip is caught and loses half its value
    /**
     * The bay search box also scales with this: 1.75 * 8 = 14 blocks around the bay spot.
     */
    public static final float SHOWN = 1.75F; // the display is drawn at twice this scale
    /** Entity tag suffixes: the drone's slot, and ({@code _gone_}) the tick it lifted off. */
    private static final String SLOT = "_slot_", GONE = "_gone_";
    /** Ticks the lift-off animation runs. */
    public static final int LIFT = 30;
    /** Blocks a lifting drone climbs. */
    public static final float RISE = 5.2F;

    private OwnRoutes() {}

    private static Component text(String key, Object... args) {
        return Component.translatable("station.unbound.own." + key, args);
    }

    /** What a settle did: drones launched, drones returned, a drone caught on the way. */
    record Settled(boolean departed, boolean arrived, boolean caught) {}

    /**
     * Settles each partnered drone in slot order for up to four rounds: each round closes a trip
     * that is due and relaunches if fuel and rations allow. The routes tag goes back into the
     * works tag, and the station is marked touched, only when a drone launched or returned.
     */
    private static Settled settle(OwnStations stations, OwnStation station, long now) {
        CompoundTag tag = stations.works(station.id());
        CompoundTag routes = tag.getCompoundOrEmpty("routes");
        int drones = routes.getIntOr("drones", 0);
        boolean departed = false, arrived = false, caught = false;
        // a Neptunian in the crew halves the risk and carries bigger loads
        boolean kin = OwnCrew.has(stations, station, "neptunian");
        for (int i = 0; i < drones; i++) {
            // Checked for every drone, so losing the bay stops all flights at once.
            if (!station.has("drone_bay")) break; // no bay, no flights
            CompoundTag drone = routes.getCompoundOrEmpty(String.valueOf(i));
            if (drone.getStringOr("to", "").isEmpty()) continue; // no partner yet
            // A relaunch starts from the return time, so a long-unvisited station can close
            // several trips in one call. Four rounds caps the catch-up per call; any further
            // backlog waits for the next settle.
            for (int burst = 0; burst < 4; burst++) { // settle every trip now due and relaunch, a few rounds at most
            long at = drone.getLongOr("at", 0L);
            boolean out = drone.getBooleanOr("out", false);
            if (out && now >= at + TRIP) {
                int load = drone.getIntOr("value", 0);
                // deterministic roll per station, drone and trip
                long pull = Math.floorMod((station.id().hashCode() * 31L + i) * 0x9E3779B97F4A7C15L + at * 7146057691288625177L, 100);
                // An escort or a gifted Neptunian skips the roll entirely. Halving rounds down: a
                // load of 7 arrives as 3.
                if (!drone.getBooleanOr("escorted", false) && !OwnCrew.gifted(stations, station, "neptunian") && pull < (kin ? RISK / 2 : RISK)) { load /= 2; caught = true; } // a caught drone arrives with half its value
                routes.putInt("till", routes.getIntOr("till", 0) + load);
                // half the value comes back as goods
                routes.putInt("goods", routes.getIntOr("goods", 0) + load / 2);
                routes.putInt("trips", routes.getIntOr("trips", 0) + 1);
                drone.putBoolean("out", false);
                // Cleared here so that the next trip needs a new escort.
                drone.remove("escorted"); // an escort covers one trip
                // This is the scheduled end of the trip, not now, so a late settle does not lose
                // the time that has passed since then.
                drone.putLong("back", at + TRIP); // when the trip ended, so a relaunch can start from there
                out = false; arrived = true;
            }
            if (out) break; // still flying
            // turn her round: a Neptunian in the crew takes a bigger load
            int fuel = Math.round(HOLD_FUEL * (kin ? 1.5F : 1F)), rations = Math.round(HOLD_RATIONS * (kin ? 1.5F : 1F));
            // Freight is counted in units of 500 fuel or 2 rations. Together the offers must reach
            // two units, or the drone stays parked.
            int haveFuel = OwnWorks.offerFuel(stations, station, now, fuel) / 500;
            int haveRations = OwnWorks.offerRations(stations, station, now, rations) / 2;
            if (haveFuel + haveRations < 2) break; // no fuel, no route
            int fuelDrawn = OwnWorks.takeFuel(stations, station, now, fuel);
            int rationsDrawn = OwnWorks.takeRations(stations, station, now, rations);
            // A full normal draw gives 4000 / 500 + 8 / 2 = 12, and a Neptunian draw gives 12 + 6
            // = 18. This becomes the trip's value.
            int freight = fuelDrawn / 500 + rationsDrawn / 2;
            // a drone that came back earlier departs from its return time, not from now
            drone.putLong("at", drone.contains("back") ? Math.min(now, drone.getLongOr("back", now)) : now);
            drone.putBoolean("out", true);
            drone.putInt("value", freight);
            departed = true;
            }
            routes.put(String.valueOf(i), drone);
        }
        if (departed || arrived) { tag.put("routes", routes); stations.touched(); }
        return new Settled(departed, arrived, caught);
    }

    /** Marks a flying drone as escorted, so it cannot be caught on this trip. True if the
     * drone was actually flying. */
    public static boolean escort(MinecraftServer server, String bay, int slot) {
        OwnStations stations = OwnStations.of(server);
        CompoundTag tag = stations.works(bay);
        CompoundTag routes = tag.getCompoundOrEmpty("routes");
        CompoundTag drone = routes.getCompoundOrEmpty(String.valueOf(slot));
        // The slot is checked against the drone count, so a tag for a slot past the count is never
        // escorted.
        if (slot < 0 || slot >= routes.getIntOr("drones", 0) || !drone.getBooleanOr("out", false)) return false;
        drone.putBoolean("escorted", true);
        routes.put(String.valueOf(slot), drone);
        tag.put("routes", routes); stations.touched();
        return true;
    }

    /** Settles due drones, then: {drones, out, till} for the status lines. */
    static int[] values(OwnStations stations, OwnStation station, long now) {
        // Settles first so the counts and till are current. Unlike pass, this neither redraws the
        // bay nor cues players.
        settle(stations, station, now);
        CompoundTag routes = stations.works(station.id()).getCompoundOrEmpty("routes");
        int drones = routes.getIntOr("drones", 0), out = 0;
        for (int i = 0; i < drones; i++) out += routes.getCompoundOrEmpty(String.valueOf(i)).getBooleanOr("out", false) ? 1 : 0;
        return new int[] { drones, out, routes.getIntOr("till", 0) };
    }

    /** The nearest other non-own station in the same space that the player trusts and that no lane goes to yet,
     * or null. */
    private static @Nullable Station partner(ServerPlayer player, OwnStation station, CompoundTag routes, int drones) {
        Station here = Stations.byId(station.id());
        Station best = null;
        for (Station other : Stations.all()) {
            // With the home station unknown, no partner is ever found.
            if (here == null || other.own() || !other.space().equals(here.space())) continue;
            // Creative players skip the trust requirement.
            if (!ProgressManager.of(player).has("trust/" + other.people() + "/1") && !player.getAbilities().instabuild) continue;
            boolean lane = false;
            for (int j = 0; j < drones; j++) lane |= routes.getCompoundOrEmpty(String.valueOf(j)).getStringOr("to", "").equals(other.id());
            if (lane) continue; // one partner, one lane
            // Compared by squared distance; on a tie, the station met first is kept.
            if (best == null || other.center().distanceToSqr(station.center()) < best.center().distanceToSqr(station.center())) best = other;
        }
        return best;
    }

    /** With a cargo drone in hand, adds a lane; empty-handed, gives lanes without a partner one, settles the
     *  drones and pays out or reports the status. */
    static void use(ServerPlayer player, ServerLevel level, OwnStations stations, OwnStation station, BlockPos clicked, boolean here, ItemStack held, long now) {
        if (!here) { Notice.send(player, Notice.Kind.DENY, OwnModules.text("socket_foreign")); return; }
        CompoundTag tag = stations.works(station.id());
        CompoundTag routes = tag.getCompoundOrEmpty("routes");
        int drones = routes.getIntOr("drones", 0);
        // The new lane counts toward this cap even if it gets no partner.
        int socketed = EmitterRules.tier(station.level()).routes(); // the station's tier caps the number of drones
        if (held.is(ModOrbital.GOODS.get("cargo_drone").get())) {
            if (drones >= socketed) { Notice.send(player, Notice.Kind.DENY, text("route_full", drones, socketed)); return; }
            Station partner = partner(player, station, routes, drones);
            CompoundTag lane = new CompoundTag();
            // A lane without a partner is stored with an empty target. Settle skips it until an
            // empty-handed use assigns one.
            lane.putString("to", partner == null ? "" : partner.id());
            routes.put(String.valueOf(drones), lane);
            routes.putInt("drones", drones + 1);
            tag.put("routes", routes); stations.touched();
            // Creative players keep the drone.
            if (!player.getAbilities().instabuild) held.shrink(1);
            Notice.send(player, partner == null ? Notice.Kind.DENY : Notice.Kind.DONE, partner == null ? text("route_no_partner") : text("route_added", partner.name()));
            level.playSound(null, clicked, ModSounds.of("act.station.route"), SoundSource.BLOCKS, 0.8F, 1.4F);
            ProgressManager.grant(player, "own_station/route");
            // launch and show the new drone right away
            pass(level, stations, station, now);
            show(level, stations, station);
            return;
        }
        // empty hands: lanes still waiting for a partner get one
        for (int i = 0; i < drones; i++) {
            CompoundTag drone = routes.getCompoundOrEmpty(String.valueOf(i));
            Station late = drone.getStringOr("to", "").isEmpty() ? partner(player, station, routes, drones) : null;
            // Each assigned lane is put back into routes before the next one is checked. That way
            // the partner search sees it, and two empty lanes never get the same station.
            if (late != null) { drone.putString("to", late.id()); routes.put(String.valueOf(i), drone); tag.put("routes", routes); stations.touched(); player.sendSystemMessage(text("route_added", late.name())); }
        }
        // Runs after the partner assignment, so newly partnered lanes launch in this same use.
        Settled settled = pass(level, stations, station, now);
        CompoundTag after = stations.works(station.id()).getCompoundOrEmpty("routes");
        int till = after.getIntOr("till", 0), goods = after.getIntOr("goods", 0);
        if (settled.caught()) player.sendSystemMessage(text("route_caught"));
        // Goods are half of a load, so goods above zero implies a till above zero, and goods are
        // never left unpaid here.
        if (till > 0) {
            // pay out the earned emeralds, plus the goods in the station's supply item
            Station home = Stations.byId(station.id());
            // With the home station unknown, the goods are also paid as emeralds.
            Item item = home == null ? Items.EMERALD : StationOrders.supply(home);
            OwnWorks.give(player, new ItemStack(Items.EMERALD, till));
            if (goods > 0) OwnWorks.give(player, new ItemStack(item, goods));
            // The counters are reset only after both stacks are given.
            after.putInt("till", 0); after.putInt("goods", 0); stations.works(station.id()).put("routes", after); stations.touched();
            Notice.send(player, Notice.Kind.DONE, text("route_paid", till, goods, item.getName(new ItemStack(item))));
            level.playSound(null, clicked, ModSounds.of("act.station.route.pay"), SoundSource.BLOCKS, 0.8F, 1.0F);
            ProgressManager.grant(player, "own_station/route_paid");
            return;
        }
        int out = 0;
        long soonest = Long.MAX_VALUE;
        for (int i = 0; i < drones; i++) {
            CompoundTag drone = after.getCompoundOrEmpty(String.valueOf(i));
            if (drone.getBooleanOr("out", false)) {
                // Holds the ticks until the earliest return.
                out++; soonest = Math.min(soonest, drone.getLongOr("at", now) + TRIP - now);
            }
        }
        Notice.send(player, drones > 0 && out == 0 ? Notice.Kind.HINT : Notice.Kind.PROGRESS,
                drones > 0 && out == 0 ? text("route_idle") : text("route_status", drones, out, out == 0 ? 0 : Math.max(1, soonest / 20L / 60L)));
    }

    /**
     * Shows a drone display at the {@code drone_{i}} spot for every parked drone; displays of drones that are out lift
     * off and are cleared. Every spawn carries a per-station tag, so re-syncs clear only this station's displays.
     */
    static void show(ServerLevel level, OwnStations stations, OwnStation station) {
        // The displays are reconciled, not rebuilt. A lifting display stays until LIFT + 10 = 40
        // ticks after lift-off and is then discarded. A flying drone's display starts lifting.
        // Each parked slot keeps one display, and extras are discarded.
        Station map = Stations.byId(station.id());
        StationLayout layout = map == null ? null : map.layout();
        if (layout == null || !layout.spots().containsKey("drone_bay")) return;
        String gang = "unbound_drone_" + station.id();
        net.minecraft.world.phys.Vec3 gate = map.toWorld(layout.spot("drone_bay"));
        CompoundTag routes = stations.works(station.id()).getCompoundOrEmpty("routes");
        long tick = level.getGameTime();
        // slots that already have a standing display; duplicates are discarded
        java.util.Set<Integer> out = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity old : level.getEntities((net.minecraft.world.entity.Entity) null,
                new net.minecraft.world.phys.AABB(gate, gate).inflate(SHOWN * 8), e -> e.entityTags().contains(gang))) {
            int lane = -1;
            long lifted = -1;
            // The slot and lift tick are read back from the tags that this class writes on spawn
            // and lift-off.
            for (String tagline : old.entityTags()) { if (tagline.startsWith(gang + SLOT)) lane = Integer.parseInt(tagline.substring(gang.length() + SLOT.length())); else if (tagline.startsWith(gang + GONE)) lifted = Long.parseLong(tagline.substring(gang.length() + GONE.length())); }
            boolean flying = lane >= 0 && routes.getCompoundOrEmpty(String.valueOf(lane)).getBooleanOr("out", false);
            if (lifted >= 0 ? tick - lifted < LIFT + 10 : flying) { // flying, or still lifting off
                // The lift tag is what moves the display onto the timed removal path on later
                // passes.
                if (lifted < 0) { liftOff(level, old, station); old.addTag(gang + GONE + tick); }
                continue;
            }
            // The first display found for a parked slot is kept, and any duplicate or unslotted
            // one is discarded.
            if (lifted < 0 && lane >= 0 && !out.contains(lane)) out.add(lane);
            else old.discard();
        }
        // the drones face the bay desk
        net.minecraft.world.phys.Vec3 socket = layout.spots().containsKey("drone_bay_desk") ? map.toWorld(layout.spot("drone_bay_desk")) : gate;
        // Converts the angle from +X into a Minecraft yaw, where 0 faces +Z. Without a desk spot,
        // atan2(0, 0) is 0 and the drones face -90.
        float facing = (float) (Mth.atan2(socket.z - gate.z, socket.x - gate.x) * (180.0F / (float) Math.PI)) - 90.0F;
        for (int i = 0; i < routes.getIntOr("drones", 0); i++) {
            CompoundTag lane = routes.getCompoundOrEmpty(String.valueOf(i));
            if (lane.getBooleanOr("out", false)) continue; // flying
            // A slot with no spot in the layout gets no display, and neither does a slot that
            // already has one.
            if (!layout.spots().containsKey("drone_" + i) || out.contains(i)) continue;
            net.minecraft.world.phys.Vec3 spot = map.toWorld(layout.spot("drone_" + i)).add(0, 0.67625, 0);
            CompoundTag data = new CompoundTag();
            data.putString("id", "minecraft:item_display");
            CompoundTag stack = new CompoundTag();
            stack.putString("id", BuiltInRegistries.ITEM.getKey(ModOrbital.GOODS.get("cargo_drone").get()).toString());
            stack.putInt("count", 1);
            data.put("item", stack);
            data.putString("item_display", "fixed");
            data.putString("billboard", "fixed");
            CompoundTag transform = new CompoundTag();
            transform.put("translation", floats(0, 0, 0));
            transform.put("left_rotation", floats(0, 0, 0, 1));
            // 1.75 * 2 = 3.5 on each axis.
            transform.put("scale", floats(SHOWN * 2, SHOWN * 2, SHOWN * 2));
            transform.put("right_rotation", floats(0, 0, 0, 1));
            data.put("transformation", transform);
            final float nose = facing;
            net.minecraft.world.entity.Entity drone = net.minecraft.world.entity.EntityType.loadEntityRecursive(data, level, new net.minecraft.world.entity.EntitySpawnRequest(net.minecraft.world.entity.EntitySpawnReason.LOAD, true),
                    pending -> { pending.snapTo(spot, nose, 0); return pending; });
            if (drone == null) continue;
            // These tags are what the next show uses to find, match and clear this display.
            drone.addTag(gang);
            drone.addTag(gang + SLOT + i);
            level.addFreshEntity(drone);
        }
    }

    /** Starts the lift-off: reloads the display with a transformation that climbs {@link #RISE} blocks and shrinks to
     *  nothing over {@link #LIFT} ticks, cues nearby players and plays the lift sound. */
    private static void liftOff(ServerLevel level, net.minecraft.world.entity.Entity drone, OwnStation station) {
        // The display interpolates from its current transform to this end state over LIFT ticks:
        // it rises RISE blocks and shrinks to zero.
        net.minecraft.world.level.storage.TagValueOutput snapshot = net.minecraft.world.level.storage.TagValueOutput.createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess());
        drone.saveWithoutId(snapshot);
        CompoundTag data = snapshot.buildResult();
        CompoundTag end = new CompoundTag();
        end.put("translation", floats(0, RISE, 0));
        end.put("left_rotation", floats(0, 0, 0, 1));
        end.put("scale", floats(0, 0, 0));
        end.put("right_rotation", floats(0, 0, 0, 1));
        data.put("transformation", end);
        data.putInt("interpolation_duration", LIFT);
        data.putInt("start_interpolation", 0);
        drone.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), data));
        // players within 64 blocks get the lift-off cue
        net.minecraft.world.phys.Vec3 bay = drone.position();
        // Yaw is wrapped into 0 to 359, so -90 is sent as 270.
        EmitterCuePayload column = new EmitterCuePayload(10, net.minecraft.core.BlockPos.containing(bay), station.body(), Math.floorMod(Math.round(drone.getYRot()), 360), level.getGameTime(), bay);
        for (ServerPlayer rider : level.players()) if (rider.distanceToSqr(bay) < 64.0 * 64.0) me.welbevik.unbound.platform.Services.NETWORK.sendToPlayer(rider, column);
        level.playSound(null, net.minecraft.core.BlockPos.containing(bay), ModComfort.DRONE_LIFT.get(), SoundSource.BLOCKS, 1F, 0.8F);
    }

    static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        return list;
    }

    /**
     * Settles the drones and, if any launched or returned, redraws the bay, cues nearby players and plays the drone
     * sound.
     */
    static Settled pass(ServerLevel level, OwnStations stations, OwnStation station, long now) {
        // Returns without touching stored data when there is no bay or no drone.
        if (!station.has("drone_bay") || stations.works(station.id()).getCompoundOrEmpty("routes").getIntOr("drones", 0) == 0) return new Settled(false, false, false);
        Settled settled = settle(stations, station, now);
        Station map = Stations.byId(station.id());
        StationLayout layout = map == null ? null : map.layout();
        // The redraw, cue and sound happen only when something launched or returned and the layout
        // has a bay spot.
        if (!settled.departed() && !settled.arrived() || layout == null || !layout.spots().containsKey("drone_bay")) return settled;
        show(level, stations, station);
        // the cue starts eight blocks above the bay
        net.minecraft.world.phys.Vec3 bay = map.toWorld(layout.spot("drone_bay")).add(0, 8, 0);
        // horizontal direction from the station's center out to the bay
        net.minecraft.world.phys.Vec3 bearing = bay.subtract(map.center()).multiply(1, 0, 1).normalize();
        // vertical component: up when departing, down when arriving
        EmitterCuePayload cue = new EmitterCuePayload(9, net.minecraft.core.BlockPos.containing(bay), station.body(), station.slot(), level.getGameTime(), new net.minecraft.world.phys.Vec3(bearing.x, settled.departed() ? 1 : -1, bearing.z));
        // players within 200 blocks get the cue
        for (ServerPlayer rider : level.players()) if (rider.distanceToSqr(bay) < 200.0 * 200.0) me.welbevik.unbound.platform.Services.NETWORK.sendToPlayer(rider, cue);
        // When drones both launch and return in one pass, the departure pitch and the upward cue
        // are used.
        level.playSound(null, net.minecraft.core.BlockPos.containing(bay), ModSounds.of("act.station.route.drone"), SoundSource.BLOCKS, 1.2F, settled.departed() ? 1.6F : 1.1F);
        return settled;
    }
}
