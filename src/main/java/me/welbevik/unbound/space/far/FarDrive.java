package me.welbevik.unbound.space.far;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.api.travel.TravelEvents;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.network.FarSightPayload;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.ship.DriveRest;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The far drive on the server: checks and charges far crossings, carries ships to their arrival, and tells
 * nearby players about departures and arrivals.
 */

public final class FarDrive {
    /**
     * One pending far crossing. until is arrive + ANNOUNCE, both in overworld game time. told
     * records that a stitch arrival was already sent to witnesses.
     */
    private record Departure(ResourceKey<Level> from, ResourceKey<Level> to, Vec3 arrival, long until, long arrive, float yaw, float pitch, int tint, float size, double pivot, boolean stitch, boolean told) {
        Departure toldNow() { return new Departure(from, to, arrival, until, arrive, yaw, pitch, tint, size, pivot, stitch, true); }
    }

    public static final double QUIET = 0.5;

    /**
     * Last return warning per player: {target id, game time}. Weak keys let departed players fall
     * out.
     */
    private static final Map<ServerPlayer, Object[]> WARNED = new WeakHashMap<>();
    /**
     * Keyed by ship id. Emptied by finish, by tickets once the window closes, and by abandoned.
     */
    private static final Map<UUID, Departure> DEPARTING = new HashMap<>();
    /**
     * Last cooldown seconds sent to each pilot. It starts at -1 so the first pass sends a value.
     */
    private static final Map<ServerPlayer, int[]> SENT = new WeakHashMap<>();

    /**
     * 40 ticks, two seconds at 20 ticks per second.
     */
    private static final long ANNOUNCE = 40L;

    private FarDrive() {}

    /** `space.unbound.far.*` message. */
    public static Component message(String key, Object... args) {
        return Component.translatable("space.unbound.far." + key, args);
    }

    /** Transit ticks for a far target id, else the star drive's. */
    public static int ticks(String id) {
        var t = FarTarget.parse(id);
        return t != null ? t.road().ticks(t.mode()) : StarDrive.ticks(id);
    }

    /** A point 1200 blocks from {@code center} towards the body's center. */
    public static Vec3 cinema(Vec3 center, SpaceMap.Body body) {
        return center.add(body.center().subtract(center).normalize().scale(1200.0));
    }

    /** The far drive's cooldown left on a ship (ticks). */

    public static int cooling(MinecraftServer server, ShipEntity ship) {
        return DriveRest.cooling(server, DriveRest.Drive.FAR, ship.getUUID());
    }

    /** The far road this ship rides — the road of the places it is in, else the road whose home it is in. */
    public static @Nullable FarRoad roadOf(ShipEntity ship) {
        var road = FarRoads.ofPlaces(ship.level().dimension());
        return road != null ? road : FarRoads.ofHome(ship.level().dimension(), ship);
    }

    /** How many items matching the cost the player carries. */
    public static int count(ServerPlayer player, FarRoad.Cost cost) {
        // A limit of 0 with simulate set only counts; nothing is removed.
        return ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> matches(stack, cost.items()), 0, true);
    }

    private static boolean matches(ItemStack stack, List<Supplier<Item>> items) {
        for (var it : items) if (stack.is(it.get())) return true;
        return false;
    }

    /** How many of the road's supply item the player carries. */
    private static int supply(ServerPlayer player, FarRoad road) {
        return ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(road.supply().get()), 0, true);
    }

    private static void takeSupply(ServerPlayer player, FarRoad road, int amount) {
        // With simulate off this removes up to amount matching items.
        ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(road.supply().get()), amount, false);
    }

    /**
     * What this crossing burns: the road's burn for the leg's distance at the ship's tier (a leg between two
     * places counts their difference plus half the nearer distance; a single place adds its fare), halved going
     * back and free when pulled.
     */
    public static float fuel(FarTarget target, int tier) {
        var leg = target.to() != null ? target.to() : target.from();
        boolean round = target.from() != null && target.to() != null;
        // Example for a chained leg from a place at 300 to one at 500: |500 - 300| + min(300, 500)
        // * 0.5 = 200 + 150 = 350. A chained leg ignores the fare, which only scales a single
        // place. With no place the distance is 0.
        float distance = leg == null ? 0F
                : round ? Math.abs(target.to().distance() - target.from().distance())
                        + Math.min(target.to().distance(), target.from().distance()) * 0.5F
                        : leg.distance();
        float raw = target.road().fuel(distance, Math.max(1, tier))
                * (leg == null || round ? 1F : leg.fare());
        return switch (target.mode()) {
            case JUMP -> raw;
            case BACK -> raw * 0.5F;
            case PULL -> 0F;
        };
    }

    /** Can this ship start this crossing right now? Tells the player why not (creative skips the costs). */
    public static boolean check(ServerPlayer player, ShipEntity ship, FarTarget target, boolean paid, boolean warn) {
        var level = player.level();
        var road = target.road();
        boolean home = road.home().equals(level.dimension());
        var from = FarPlaces.at(level, ship.position());
        // From home the ship must fly this road or be a master. A chained leg must start from the
        // very place the ship is in (identity compare).
        boolean here = target.from() == null
                ? home && (ship.form().flies(road.shipRoad()) || SewnRoads.master(ship))
                : from == target.from(); // chained: only from the place you are at
        if (!here) return false;
        var server = level.getServer();
        // Fails silently when the destination level, home for a crossing home, is not loaded.
        if (server.getLevel(target.to() == null ? road.home() : road.dimension()) == null) return false;
        boolean creative = player.hasInfiniteMaterials();
        int tier = road.tier(ship);
        // Only a JUMP needs a drive tier; BACK and PULL work at tier 0.
        if (target.mode() == FarTarget.Mode.JUMP && tier <= 0) {
            Notice.send(player, Notice.Kind.DENY, road.text("no_drive"));
            return false;
        }
        // The charge check applies only at home; a non-null result is the reason shown.
        var trapped = home ? road.cannotCharge(ship) : null;
        if (trapped != null) {
            Notice.send(player, Notice.Kind.DENY, trapped);
            return false;
        }
        if (target.to() != null) {
            if (!creative && !ProgressManager.of(player).has(target.to().record())) {
                Notice.send(player, Notice.Kind.DENY, road.text("no_record", target.to().name()));
                return false;
            }
            if (target.to().tier() > tier) {
                Notice.send(player, Notice.Kind.DENY, road.text("no_reach", target.to().name(), road.text("tier." + target.to().tier())));
                return false;
            }
            // Leaving home needs the road's minimum ship class
            if (home && ship.kit().shipClass() < road.minimumClass() && !creative && !ship.form().has("all_roads")) {
                Notice.send(player, Notice.Kind.DENY, road.text("no_class"));
                return false;
            }
        }
        if (target.mode() == FarTarget.Mode.BACK) { // going back needs a whole thread
            var thread = FarThreads.of(server).get(ship.getUUID());
            if (thread == null || thread.cut()) {
                Notice.send(player, Notice.Kind.DENY, road.text(thread == null ? "no_thread" : "thread_cut"));
                return false;
            }
        }
        int cooling = cooling(server, ship);
        // Cooldown only blocks JUMP. The tick count rounds up to seconds: 21 ticks shows as 2.
        if (cooling > 0 && !creative && target.mode() == FarTarget.Mode.JUMP) {
            Notice.send(player, Notice.Kind.DENY, road.text("cooling", (cooling + 19) / 20));
            return false;
        }
        // Creative skips fuel, items, supply and the return warning.
        if (creative) return true;
        float fuel = fuel(target, tier);
        var kit = ship.kit();
        // The 0.001 slack lets a kit holding exactly the needed fuel pass despite float rounding.
        if (kit.fuel() + 0.001F < fuel) {
            Notice.send(player, Notice.Kind.DENY, road.text(
                    target.to() == null ? "no_fuel_home" : "no_fuel",
                    Buckets.of(fuel), Buckets.of(kit.fuel())));
            return false;
        }
        if (target.mode() == FarTarget.Mode.JUMP) {
            // The auto cost applies only when paid.
            int supplies = (paid ? road.autoCost() : 0) + supplyCost(target, tier);
            for (var cost : costs(target, tier)) {
                int have = count(player, cost);
                if (have < cost.count()) {
                    Notice.send(player, Notice.Kind.DENY, road.text("no_" + cost.key(), cost.count(), have));
                    return false;
                }
            }
            int stock = supply(player, road);
            if (stock < supplies) {
                Notice.send(player, Notice.Kind.DENY, road.text(paid ? "no_supply_auto" : "no_supply", supplies, stock));
                return false;
            }
            // The warning makes this check fail once, so the player must confirm. Asking again for
            // the same target within 600 ticks passes: warned at 1000, a retry at 1300 goes
            // through, but one at 1700 warns again. Only a fresh jump from home to a place is
            // warned.
            if (warn && target.to() != null && target.from() == null) {
                // Warn (once per target every 600 ticks) when the fuel left would not cover the way back
                float homeFuel = fuel(new FarTarget(road, target.to(), null, FarTarget.Mode.BACK), tier);
                // Compares the fuel left after this jump with what a BACK crossing from the
                // destination would burn, using the same 0.001 slack as the fuel check.
                boolean noReturn = kit.fuel() - fuel + 0.001F < homeFuel;
                var prev = WARNED.get(player);
                long gt = server.overworld().getGameTime();
                // prev holds {target id, Long game time}, written just below.
                if (noReturn && (prev == null || !target.id().equals(prev[0]) || gt - (long) prev[1] > 600L)) {
                    WARNED.put(player, new Object[]{target.id(), gt});
                    var warning = road.text("warn_return",
                                target.to().name(),
                                Buckets.of(homeFuel),
                                Buckets.of(Math.max(0F, kit.fuel() - fuel)));
                    Notice.send(player, Notice.Kind.WARN, warning);
                    player.sendSystemMessage(warning);
                    level.playSound(null, ship.blockPosition(), ModSounds.of("act.far.warn"), SoundSource.PLAYERS, 1F, 0.6F);
                    Services.NETWORK.sendToPlayer(player, new FarCuePayload(4, target.id(), 0F, 0F));
                    return false;
                }
            }
        }
        return true;
    }

    /** The item costs of this crossing: the place's costs when jumping, else none. */
    public static List<FarRoad.Cost> costs(FarTarget target, int tier) {
        var leg = target.to() != null ? target.to() : target.from();
        return leg != null && target.mode() == FarTarget.Mode.JUMP ? target.road().costs(leg, tier) : List.of();
    }

    /** The supply items this crossing takes: the place's supply cost when jumping, else none. */
    public static int supplyCost(FarTarget target, int tier) {
        var leg = target.to() != null ? target.to() : target.from();
        return leg != null && target.mode() == FarTarget.Mode.JUMP ? target.road().supplyCost(leg, tier) : 0;
    }

    /** Checks, charges and starts a far crossing. Returns false (nothing charged) if the check fails. */
    public static boolean launch(ServerPlayer player, ShipEntity ship, FarTarget target, boolean paid) {
        // A ship already jumping is refused. The check runs without the warning, so a launch never
        // stops on it.
        var approved = !ship.jumping() && check(player, ship, target, paid, false);
        if (!approved) return false;
        var level = player.level();
        var server = level.getServer();
        var road = target.road();
        // Tier is floored at 1 so costs and fuel are never priced at tier 0.
        int tier = Math.max(1, road.tier(ship));
        var threads = FarThreads.of(server);
        var active = threads.get(ship.getUUID());
        int freed = 0;
        if (!player.hasInfiniteMaterials()) {
            var kit = ship.kit();
            // Fuel is charged for every mode. Items, supply and the cooldown are charged only for
            // JUMP. Creative pays none of these.
            kit.setFuel(kit.fuel() - fuel(target, tier));
            ship.syncKit(true);
            if (target.mode() == FarTarget.Mode.JUMP) {
                for (var cost : costs(target, tier)) {
                    ContainerHelper.clearOrCountMatchingItems(
                            player.getInventory(), stack -> matches(stack, cost.items()), cost.count(), false);
                    // Items from costs marked returned become spools, paid back on a BACK arrival
                    // home.
                    if (cost.returned()) freed += cost.count();
                }
                takeSupply(player, road, (paid ? road.autoCost() : 0) + supplyCost(target, tier));
                // The cooldown covers the transit too, so it counts from departure.
                DriveRest.rest(server,
                        DriveRest.Drive.FAR, ship.getUUID(), road.ticks(target.mode()) + road.cooldown());
            }
        }
        // Home-bound crossings leave the thread alone here; carry removes it on arrival.
        if (target.to() != null) {
            // a chained leg keeps the thread's origin and spools
            var origin = target.from() != null && active != null ? active.origin() : ship.position();
            int spools = target.from() != null && active != null ? active.spools() : 0;
            threads.put(new FarThreads.Thread(ship.getUUID(), road.id(), target.to().id(), origin, spools + freed, false));
        }
        // Clears any pending warning so a later jump warns afresh.
        WARNED.remove(player);
        var focus = FarPlaces.target(target);
        // Computed before any thread change by carry, matching where carry will put the ship.
        var center = arrival(server, ship, target);
        // Registered so tickets keeps the arrival chunks loaded and can announce a stitch arrival.
        DEPARTING.put(ship.getUUID(), departure(level, ship, target, center));
        level.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.PLAYERS, 3F, 0.6F);
        level.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), SoundSource.PLAYERS, 3F, 0.5F);
        ship.startJump(focus);

        ProgressManager.grant(player, road.id() + "/charge");
        ModCommon.LOGGER.debug("Ship {} starts a far crossing {} (tier {}, fuel {}, auto {})",
                ship.form().id(), target.id(), tier, Math.round(fuel(target, tier)), paid);
        return true;
    }

    /** The ticket window and stitch pose for a departure to {@code target}. */
    private static Departure departure(ServerLevel level, ShipEntity ship, FarTarget target, Vec3 center) {
        var road = target.road();
        // Times are kept in overworld game time so a departure and its arrival, in different
        // levels, share one clock. The window stays open ANNOUNCE ticks past the arrival.
        long arrive = level.getServer().overworld().getGameTime() + road.ticks(target.mode());
        var aim = Orbit.rotation(heading(ship, target)); // the stitch looks where the ship will be facing
        return new Departure(level.dimension(), target.to() == null ? road.home() : road.dimension(),
                center, arrive + ANNOUNCE, arrive, aim[0], aim[1],
                target.to() != null ? target.to().tint() : road.tint(), ship.form().width(), ship.fxPivot(),
                road == FarRoads.WEAVE, false);
    }

    /** The heading a ship arrives with along {@code target} — the same one {@link #carry} aims the arrival by. */
    private static Vec3 heading(ShipEntity ship, FarTarget target) {
        return target.to() != null
                ? target.to().heading(ship.getUUID())
                : target.road().homeHeading(target.from(), ship);
    }

    /** Where a crossing arrives: the place's arrival point, or home — the thread's origin, else the road's exit. */
    private static Vec3 arrival(MinecraftServer server, ShipEntity ship, FarTarget target) {
        if (target.to() != null) return target.to().arrival(ship.getUUID());
        var active = FarThreads.of(server).get(ship.getUUID());
        // A home crossing returns to the thread's origin only when the thread is whole and the
        // crossing is BACK or PULL. A JUMP home, or a cut or missing thread, uses the road's exit.
        return active != null && !active.cut() && target.mode() != FarTarget.Mode.JUMP
                ? active.origin()
                : target.road().homeExit(ship);
    }

    /** Ends a far crossing by carrying the ship to its arrival; returns false if the body is no far target. */
    public static boolean finish(ShipEntity ship, ServerLevel from, SpaceMap.Body target) {
        var far = FarTarget.parse(target.id());
        if (far == null) return false;
        // Removed here so tickets no longer tracks it. A told arrival was already sighted, so
        // carry skips sending it again.
        var departure = DEPARTING.remove(ship.getUUID());
        carry(ship, far, departure != null && departure.told());
        return true;
    }

    /**
     * Carry a ship to a far crossing's arrival, in the same dimension or across: witnesses, the thread,
     * the riders' grants and cues. Returns false if the destination level can't be found.
     */
    public static boolean carry(ShipEntity ship, FarTarget target) {
        // With no departure record the arrival sight is always sent.
        return carry(ship, target, false);
    }

    private static boolean carry(ShipEntity ship, FarTarget target, boolean told) {
        if (!(ship.level() instanceof ServerLevel from)) return false;
        var road = target.road();
        var server = from.getServer();
        var to = server.getLevel(target.to() == null ? road.home() : road.dimension());
        if (to == null) return false;
        var center = arrival(server, ship, target);
        var heading = heading(ship, target);
        var velocity = heading.scale(0.5);
        var aim = Orbit.rotation(heading);
        // Riders are fixed before the teleport. The same set is left out of both sights and
        // receives the arrival grants.
        var riders = List.copyOf(ship.getPassengers());
        if (ship.pilot() instanceof ServerPlayer pilot) pilot.forceSetRotation(aim[0], false, aim[1], false);

        int tint = target.to() != null ? target.to().tint() : road.tint();
        ModCommon.LOGGER.debug("Ship {} leaves the far crossing at {} in {} ({})",
                ship.form().id(), center, to.dimension().identifier(), target.id());
        boolean stitch = road == FarRoads.WEAVE;
        float size = ship.form().width();
        double pivot = ship.fxPivot(); // the stitch is drawn at the ship's effect pivot
        // A departure is shown with the ship's current rotation; the arrival uses the aim it is
        // given.
        if (stitch) sight(from, 0, ship.position().add(0, pivot, 0), ship.getYRot(), ship.getXRot(), tint, size, from.getGameTime(), riders);
        else witness(from, road.moment(true), ship.position(), tint, riders);

        // Later steps work on the returned entity, which is the one in the destination. A null or
        // non-ship result skips the travel pause.
        var carried = ship.teleport(new TeleportTransition(to, center, velocity, aim[0], aim[1], TeleportTransition.DO_NOTHING));
        // an arrival already told ahead needs no second sight
        if (!stitch) witness(to, road.moment(false), center, tint, riders);
        else if (!told) sight(to, 1, center.add(0, pivot, 0), aim[0], aim[1], tint, size, to.getGameTime(), riders);
        if (carried instanceof ShipEntity roamer) {
            roamer.pauseTravel();
            roamer.setDeltaMovement(velocity);
        }
        TravelHooks.ship(carried, from, TravelEvents.ShipLeg.FAR_ROAD);

        // Thread
        var threads = FarThreads.of(server);
        var active = threads.get(ship.getUUID());
        // Every arrival home ends the thread, so PULL or a JUMP home forfeit its spools. Only BACK
        // with a player pilot hands them back, as the first item of the first returned cost.
        if (target.to() == null) { // thread ends at home; going back returns its spools
            if (active != null && target.mode() == FarTarget.Mode.BACK && active.spools() > 0 && ship.pilot() instanceof ServerPlayer pilot) {
                // With no origin place the spool item is read from the road's first place at tier
                // 1.
                for (var cost : road.costs(target.from() != null ? target.from() : FarPlaces.of(road).getFirst(), 1)) {
                    if (cost.returned() && !cost.items().isEmpty()) {
                        pilot.getInventory().placeItemBackInInventory(
                                new ItemStack(cost.items().getFirst().get(), active.spools()), Prediction.SERVER_ONLY);
                        break;
                    }
                }
            }
            threads.remove(ship.getUUID());
        }
        for (var victim : riders) if (victim instanceof ServerPlayer pilot) arrived(pilot, road, target);

        to.playSound(null, BlockPos.containing(center), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 2F, 0.6F);
        return true;
    }

    /** Tell players within 224 blocks, except {@code except}, about a crossing moment. */
    private static void witness(ServerLevel level, String moment, Vec3 center, int tint, List<Entity> except) {
        long time = level.getGameTime();
        double range = 224.0;
        for (var player : level.players()) {
            // Squared distances avoid a square root: 224 blocks is 50176.
            if (except.contains(player) || player.distanceToSqr(center) >= range * range) continue;
            // The tint is masked to its RGB bits.
            Services.NETWORK.sendToPlayer(player, new MomentPayload(moment, center.x, center.y, center.z, tint & 0xFFFFFF, -1, time, false, 0F));
        }
    }

    /** Stitch witness — kind 0 departure, 1 arrival — sent to players within 224 blocks, except {@code except}. */
    private static void sight(ServerLevel level, int kind, Vec3 pivot, float yaw, float pitch, int tint, float size, long since, List<Entity> except) {
        double range = 224.0;
        // The packet is built lazily, so nothing is encoded when no one is in range.
        FarSightPayload packet = null; // one encode, not one per witness
        int seen = 0;
        for (var player : level.players()) {
            if (except.contains(player) || player.distanceToSqr(pivot) >= range * range) continue;
            if (packet == null) packet = new FarSightPayload(kind, pivot.x, pivot.y, pivot.z, yaw, pitch, tint & 0xFFFFFF, size, since);
            Services.NETWORK.sendToPlayer(player, packet);
            seen++;
        }
        if (seen > 0) ModCommon.LOGGER.debug("Stitch {} seen by {} witness(es) at {}",
                kind == 0 ? "departure" : "arrival", seen, Math.round(pivot.x) + " " + Math.round(pivot.y) + " " + Math.round(pivot.z));
    }

    private static void arrived(ServerPlayer pilot, FarRoad road, FarTarget target) {
        var place = target.to();

        boolean firstVisit = false;
        
        if (place != null) {
            // The supply payout goes only with the first grant of the visit, and not in creative,
            // though the grant is still spent.
            firstVisit = grant(pilot, place.visited()); // a first visit pays out supplies
            if (firstVisit && !pilot.hasInfiniteMaterials())
                pilot.getInventory().placeItemBackInInventory(
                        new ItemStack(road.supply().get(), road.firstVisit()), Prediction.SERVER_ONLY);
            grant(pilot, road.id() + "/jump");
        }
        else grant(pilot, road.id() + "/home");
        
        road.arrived(pilot, place, firstVisit);
        // Cue kind 1 marks a first visit and 0 any other arrival. This class also sends kind 2 for
        // cooldown and 4 for the return warning.
        Services.NETWORK.sendToPlayer(
                pilot, new FarCuePayload(firstVisit ? 1 : 0, target.id(),
                        place == null ? 0F : place.distance(),
                        firstVisit ? road.firstVisit() : 0F));
    }

    /** Grants unless already had; true if newly granted. */
    private static boolean grant(ServerPlayer player, String id) {
        // The grant is attempted only when the player lacks it.
        return !ProgressManager.of(player).has(id) && ProgressManager.grant(player, id);
    }

    /**
     * The emergency exit: pull the piloted ship home from the far place it is at. Outside creative it costs the
     * road's emergency supply; without that supply, or with the thread lost, the hull drops to a quarter.
     */
    public static void pull(ServerPlayer player) {
        // Only the pilot of a ship that is not jumping, on the server, may pull.
        if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player
                || !(player.level() instanceof ServerLevel level) || ship.jumping()) return;
        var road = FarRoads.ofPlaces(level.dimension());
        // The ship must be inside one of the road's places.
        var here = road == null ? null : FarPlaces.at(road, ship.getX(), ship.getZ());
        if (road == null || here == null) {
            Notice.send(player, Notice.Kind.DENY, message("pull_home"));
            return;
        }
        var server = level.getServer();
        var thread = FarThreads.of(server).get(ship.getUUID());
        boolean cut = thread == null || thread.cut();
        if (!player.hasInfiniteMaterials()) {
            // The emergency supply is taken whole or not at all.
            boolean paid = supply(player, road) >= road.emergencyCost();
            if (paid) takeSupply(player, road, road.emergencyCost());
            // Example: hull 200 gives a floor of 50. A ship at 120 takes 70 damage; one already at
            // 40 takes none.
            if (!paid || cut) {
                float floor = ship.form().hull() * 0.25F; // leave a quarter of the hull
                if (ship.hull() > floor) ShipUpkeep.damage(level, ship, ship.hull() - floor);
            }
            player.sendSystemMessage(road.text(cut ? "pull_knot" : paid ? "pull_paid" : "pull_hull", road.emergencyCost()));
            // Pulling sets the cooldown but is not blocked by one.
            DriveRest.rest(server, DriveRest.Drive.FAR, ship.getUUID(), road.ticks(FarTarget.Mode.PULL) + road.cooldown());
        }
        // A PULL burns no fuel and ignores the thread's state; arrival still uses the origin when
        // the thread is whole.
        var target = new FarTarget(road, here, null, FarTarget.Mode.PULL);
        var focus = FarPlaces.target(target);
        var center = arrival(server, ship, target);
        DEPARTING.put(ship.getUUID(), departure(level, ship, target, center));
        level.playSound(null, ship.blockPosition(), ModSounds.of("act.far.pull"), SoundSource.PLAYERS, 3F, 0.5F);
        ship.startJump(focus);
        ModCommon.LOGGER.debug("Ship {} pulls the thread home from {} (thread {})", ship.form().id(), here.id(), cut ? "lost" : "whole");
    }

    public static void tick(ServerLevel level) {
        long time = level.getGameTime();

        RoadMarks.pace(level);
        if (!DEPARTING.isEmpty()) {
            // Abandoned crossings are checked every tick; ticketing runs every 10 ticks.
            abandoned(level);
            if (time % 10 == 0 && !DEPARTING.isEmpty()) tickets(level);
        }

        // let the road tend its places
        if (time % 10 == 5 && !level.players().isEmpty()) {
            FarRoad road = FarRoads.ofPlaces(level.dimension());
            if (road != null) road.places(level);
        }
        // The cooldown cue goes out once a second, and only in a road's home or far levels.
        if (time % 20 != 0 || level.players().isEmpty()) return;

        boolean far = FarPlaces.isFar(level.dimension());
        boolean home = false;
        for (FarRoad road : FarRoads.all()) home |= road.home().equals(level.dimension());
        if (!far && !home) return;

        // send pilots their cooldown in seconds whenever it changes
        var server = level.getServer();
        for (var player : level.players()) {
            if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) continue;
            var road = roadOf(ship);
            // Reads as road null, or (no drive tier and not far). In far places every pilot gets
            // the cue.
            if (road == null || road.tier(ship) <= 0 && !far) continue;
            int ticks = (cooling(server, ship) + 19) / 20;
            var sent = SENT.computeIfAbsent(player, player0 -> new int[]{-1});
            if (sent[0] == ticks) continue;
            sent[0] = ticks;
            Services.NETWORK.sendToPlayer(player, new FarCuePayload(2, road.id(), ticks, 0F));
        }
    }

    /** Keeps arrival chunks ticketed while a departure's window is open, and tells a stitch arrival {@link #ANNOUNCE} ticks ahead. */
    private static void tickets(ServerLevel level) {
        long time = level.getServer().overworld().getGameTime();
        var departures = DEPARTING.entrySet().iterator();
        while (departures.hasNext()) {
            var entry = departures.next();
            var departure = entry.getValue();
            // Expired departures are dropped by whichever level reaches them first. Ticketing
            // below is left to the departure's own level.
            if (time > departure.until()) {
                departures.remove();
                continue;
            }
            // Only the departure's own level tickets its arrival, so it is ticketed once per pass.
            if (!departure.from().equals(level.dimension())) continue;
            var destination = level.getServer().getLevel(departure.to());
            if (destination != null) {
                ShipTravel.ticket(destination, departure.arrival().x, departure.arrival().z);
                RoadMarks.ahead(destination, departure.arrival());
                // The stitch arrival is told at most once, inside [arrive - ANNOUNCE, arrive).
                // Since this runs every 10 ticks, the telling lands within the first 10 ticks of
                // that window.
                if (departure.stitch() && !departure.told() && time >= departure.arrive() - ANNOUNCE && time < departure.arrive()) {
                    announce(destination, entry.getKey(), departure);
                    // Replacing the entry's value during iteration is allowed; it does not change
                    // the map's structure.
                    entry.setValue(departure.toldNow());
                }
            }
        }
    }

    /** Drops departures from this level whose ship is gone or no longer jumping, calling off an arrival already told. */
    private static void abandoned(ServerLevel level) {
        var departures = DEPARTING.entrySet().iterator();
        while (departures.hasNext()) {
            var entry = departures.next();
            var departure = entry.getValue();
            if (!departure.from().equals(level.dimension())) continue; // each level tends its own departures
            // A departure stays while its ship is loaded in this level and still jumping. An
            // unloaded, removed or landed ship drops it.
            if (level.getEntity(entry.getKey()) instanceof ShipEntity ship && ship.jumping()) continue;
            departures.remove();
            // Only a told arrival needs calling off.
            var destination = departure.told() ? level.getServer().getLevel(departure.to()) : null;
            int called = destination == null ? 0 : callOff(destination, entry.getKey(), departure);
            ModCommon.LOGGER.debug("Far crossing of ship {} broken off {} ticks before arrival; stitch arrival {}",
                    entry.getKey(), departure.arrive() - level.getServer().overworld().getGameTime(),
                    departure.told() ? "called off for " + called + " witness(es)" : "not told yet");
        }
    }

    /** Calls off an already told stitch arrival for nearby players; returns how many were told. */
    private static int callOff(ServerLevel destination, UUID ship, Departure departure) {
        double range = 224.0;
        var pivot = departure.arrival().add(0, departure.pivot(), 0);
        FarSightPayload packet = null;  // one encode, not one per witness
        int sent = 0;

        for (var player : destination.players()) {
            // Riders of the arriving ship itself are skipped.
            if (player.getVehicle() instanceof ShipEntity mine && mine.getUUID().equals(ship)) continue;
            if (player.distanceToSqr(pivot) >= range * range) continue;

            // Kind 2 calls off a told arrival, stamped with the current overworld time.
            if (packet == null) packet = new FarSightPayload(2, pivot.x, pivot.y, pivot.z, departure.yaw(), departure.pitch(), departure.tint() & 0xFFFFFF, departure.size(), destination.getServer().overworld().getGameTime());
            Services.NETWORK.sendToPlayer(player, packet);
            sent++;
        }

        return sent;
    }

    /** A stitch arrival, told ahead to nearby players with its arrival time as the {@code since} anchor. */
    private static void announce(ServerLevel destination, UUID ship, Departure departure) {
        double range = 224.0;
        var pivot = departure.arrival().add(0, departure.pivot(), 0);
        FarSightPayload packet = null; // one encode, not one per witness
        int sent = 0;

        for (var player : destination.players()) {
            if (player.getVehicle() instanceof ShipEntity mine && mine.getUUID().equals(ship)) continue;
            if (player.distanceToSqr(pivot) >= range * range) continue;

            // Since is the arrival time, so witnesses can time the stitch ahead of it.
            if (packet == null) packet = new FarSightPayload(1, pivot.x, pivot.y, pivot.z, departure.yaw(), departure.pitch(), departure.tint() & 0xFFFFFF, departure.size(), departure.arrive());
            Services.NETWORK.sendToPlayer(player, packet);
            sent++;
        }

        if (sent > 0) ModCommon.LOGGER.debug("Stitch arrival told {} witness(es) ahead ({} ticks) at {}",
                sent, departure.arrive() - destination.getServer().overworld().getGameTime(), Math.round(pivot.x) + " " + Math.round(pivot.y) + " " + Math.round(pivot.z));
    }
}
