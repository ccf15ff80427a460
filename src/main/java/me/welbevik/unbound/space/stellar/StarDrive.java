package me.welbevik.unbound.space.stellar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.api.travel.TravelEvents;
import me.welbevik.unbound.network.MomentPayload;
import me.welbevik.unbound.network.StarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.ship.DriveRest;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The stellar drive: booked jumps between star places, the emergency beacon
 * home, and the hazards of interstellar space.
 */
public final class StarDrive {
    public static final String KIND = "star_drive";
    /** Ticks of a full jump. */
    public static final int TICKS = 200;
    public static final int CHARGE = 60;
    /** Two minutes between jumps. */
    public static final int COOLDOWN = 2400;
    /** Stardust spent per jump. */
    public static final int DUST = 16;
    /** Stardust the emergency beacon home costs. */
    public static final int BEACON_DUST = 32;
    public static final double QUIET = 0.5;
    /** Stardust handed back on a first visit. */
    public static final int FIRST_VISIT = 12;

    /** Per-tier reach, light-years. */
    private static final float[] REACH = {1500f, 8000f, 30000f};
    /** Per-tier fuel thrift. */
    private static final float[] THRIFT = {1f, 0.8f, 0.65f};
    /** Per-tier soft fuel ceiling in buckets; zero means none. */
    private static final float[] CEILING = {0f, 0f, 5.8f};
    private static final double KNEE = 5.0;

    /** Per-player one-shot return warnings: destination and game time. */
    private static final Map<ServerPlayer, Object[]> WARNED = new WeakHashMap<>();
    /** Ships mid-jump, by UUID; their arrival chunks stay ticketed until the deadline. */
    private static final Map<UUID, Departure> DEPARTING = new HashMap<>();
    /** Last hazard cue sent per player, resent only on change. */
    private static final Map<ServerPlayer, float[]> SENT = new WeakHashMap<>();
    /** Per-player exposure meter: builds under heat or wind, cools otherwise. */
    private static final Map<ServerPlayer, float[]> EXPOSURE = new WeakHashMap<>();
    /** Reach of a cocoon jet along its axis. */
    public static final double JET = 240.0;

    /**
     * The deadline is overworld game time.
     */
    private record Departure(ResourceKey<Level> from, ResourceKey<Level> to,
                             Vec3 arrival, long until) {}

    private StarDrive() {}

    /** The reach tier: the all-roads form, the drive modules, or a sewn road. */
    public static int tier(ShipEntity ship) {
        if (ship.form().has("all_roads")) return 3;
        int modules = tier(ship.kit().moduleIds());
        // A sewn road lifts the tier to 3 only when no drive module is enabled; with any module
        // the module tier stands, even a lower one.
        if (modules == 0 && (SewnRoads.thread(ship)
                || SewnRoads.master(ship))) return 3;
        return modules;
    }

    /** The reach tier out of an enabled module set. */
    public static int tier(List<String> moduleIds) {
        int tier = 0;
        for (String id : moduleIds) {
            ShipCatalog.Module module = ShipCatalog.module(id);
            if (module != null && module.kind().equals(KIND)) {
                // Module tiers count from zero, so adding one keeps 0 meaning no drive; the
                // highest enabled drive wins.
                tier = Math.max(tier, module.tier() + 1);
            }
        }
        return tier;
    }

    /** A drive of this tier can hold the helm at this world. */
    public static boolean fits(String space, int tier) {
        // Only the "space" world, and only from tier 2.
        return "space".equals(space) && tier >= 2;
    }

    public static float reach(int tier) {
        // Tier 1 reaches 1500 ly; tiers above 3 use the last entry.
        return tier <= 0 ? 0f : REACH[Math.min(tier, REACH.length) - 1];
    }

    /** Fuel in mB for a jump of the given distance and tier, softly capped per tier. */
    public static float fuel(float lightYears, int tier) {
        // Tier is clamped to 1..3 before indexing, so tier 0 prices like tier 1 and tiers above 3
        // price like tier 3.
        int stage = Math.max(1, Math.min(tier, THRIFT.length)) - 1;
        // Fuel in buckets grows with the square root of distance. Tier 1 over 1500 ly gives (3.5 +
        // 4.2) * 1 = 7.7 buckets, returned as 7700 mB.
        double raw = (3.5 + 4.2 * Math.sqrt(lightYears / 1500.0)) * THRIFT[stage];
        if (CEILING[stage] > 0f)
            raw /= Math.pow(1.0 + Math.pow(raw / CEILING[stage], 5.0), 0.2);
        return (float) (1000.0 * raw);
    }

    /** Jump duration: a full jump for star targets, a short one otherwise. */
    public static int ticks(String destinationId) {
        return StarPlaces.isTarget(destinationId)
                ? TICKS
                : 80;
    }

    /** A point far ahead toward the destination. */
    public static Vec3 cinema(Vec3 at, SpaceMap.Body destination) {
        // 3600 blocks ahead along the line to the destination's center.
        return at.add(destination.center().subtract(at).normalize().scale(3600));
    }

    /** Ticks left before the star drive may jump again. */
    public static int cooling(MinecraftServer server, ShipEntity ship) {
        return DriveRest.cooling(server, DriveRest.Drive.STAR, ship.getUUID());
    }

    public static Component message(String key, Object... args) {
        return Component.translatable("space.unbound.stellar." + key, args);
    }

    /**
     * Book a jump to {@code destinationId}. Returns the target if it passed
     * every check and the ship departs, null otherwise - telling the pilot
     * why where there is a reason.
     */
    public static SpaceMap.@Nullable Body request(ServerPlayer pilot, ShipEntity ship, String destinationId) {
        SpaceMap.Body destination = StarPlaces.target(destinationId);
        ServerLevel here = pilot.level();
        if (destination == null) return null;
        StarPlace home = StarPlaces.at(here, ship.position());
        StarPlace origin = StarPlaces.origin(destination);
        StarPlace target = StarPlaces.destination(destination);
        boolean solar = SpaceMap.SOLAR_SYSTEM.equals(here.dimension());
        // Without an origin the jump must start in the solar system; otherwise the ship must sit
        // in the destination's origin star place. Both cases fail without a notice.
        if (origin == null ? !solar : home != origin) return null;
        int tier = tier(ship);
        if (tier <= 0) {
            Notice.send(pilot, Notice.Kind.DENY, message("no_drive"));
            return null;
        }
        // A ship whose only reach is a sewn thread, and not a master road, may go only to SGR_A;
        // every other target, home included, is refused.
        if (target != StarPlaces.SGR_A && tier(ship.kit().moduleIds()) == 0 && SewnRoads.thread(ship) && !SewnRoads.master(ship)) {
            Notice.send(pilot, Notice.Kind.DENY, message("sewn_only"));
            return null;
        }
        MinecraftServer server = here.getServer();
        // Star targets need the interstellar level, the way home the solar system; a missing level
        // refuses quietly.
        ServerLevel deep = server.getLevel(target == null ? SpaceMap.SOLAR_SYSTEM : StarPlaces.INTERSTELLAR);
        if (deep == null) return null;
        boolean creative = pilot.hasInfiniteMaterials();

        if (Magnetar.jams(pilot, ship, "jump")) return null;

        if (target != null) {
            // Creative skips the record and cooldown checks, but reach by tier still applies.
            if (!creative && !StarRecords.known(pilot, target)) {
                Notice.send(pilot, Notice.Kind.DENY, message("no_record", target.name()));
                return null;
            }
            if (target.tier() > tier) {
                Notice.send(pilot, Notice.Kind.DENY, message("no_reach",
                        target.name(),
                        Component.translatable("space.unbound.stellar.tier." + target.tier())));
                return null;
            }
        }
        int cooling = cooling(server, ship);
        if (cooling > 0 && !creative) {
            // Ticks to seconds, rounded up: 21 ticks shows as 2.
            Notice.send(pilot, Notice.Kind.DENY, message("cooling", (cooling + 19) / 20));
            return null;
        }
        // The bill: fuel from the kit, stardust from the pilot.
        float lightYears = StarPlaces.lightYears(origin, target);
        float need = fuel(lightYears, tier);
        ShipKit kit = ship.kit();
        // Counts stardust only; the removal comes after every check passes.
        int dust = ContainerHelper.clearOrCountMatchingItems(pilot.getInventory(),
                item -> item.is(ModItems.STARDUST.get()), 0, true);
        if (!creative) {
            float tankEnergy = ship.form().tank() * 1000f;
            // Tank size limits only star targets; the jump home is checked against the fuel on
            // hand alone. The 0.001 slack absorbs float rounding.
            if (target != null && tankEnergy + 0.001f < need) {
                Notice.send(pilot, Notice.Kind.DENY, message("small_tank",
                        Buckets.of(need), Buckets.of(tankEnergy)));
                return null;
            }
            if (kit.fuel() + 0.001f < need) {
                Notice.send(pilot, Notice.Kind.DENY, target == null
                        ? message("no_fuel_home", Buckets.of(need), Buckets.of(kit.fuel()))
                        : message("no_fuel", Buckets.of(need), Buckets.of(kit.fuel())));
                return null;
            }
            if (dust < DUST) {
                Notice.send(pilot, Notice.Kind.DENY, target == null
                        ? message("no_dust_home", DUST, dust)
                        : message("no_dust", DUST, dust));
                return null;
            }
            // Warn once when the way back would not be affordable; pressing
            // again for the same destination within 30 seconds goes through.
            if (target != null) {
                float back = fuel(StarPlaces.lightYears(target, null), tier);
                // Short when the fuel left after this jump cannot pay the way back, or when the
                // stardust left cannot pay another DUST.
                boolean short_ = kit.fuel() - need + 0.001f < back
                        || dust - DUST < DUST;
                Object[] warned = WARNED.get(pilot);
                long tick = server.overworld().getGameTime();
                // Re-warns for a different destination or once more than 600 ticks (30 s) of
                // overworld time have passed. A repeat press inside that window falls through and
                // pays.
                if (short_ && (warned == null || !destinationId.equals(warned[0])
                        || tick - (long) warned[1] > 600L)) {
                    WARNED.put(pilot, new Object[]{destinationId, tick});
                    Component text = message("warn_return", target.name(),
                            Buckets.of(back), Buckets.of(Math.max(0f, kit.fuel() - need)), DUST,
                            Math.max(0, dust - DUST));
                    Notice.send(pilot, Notice.Kind.WARN, text);
                    pilot.sendSystemMessage(text);
                    here.playSound(null, ship.blockPosition(), ModSounds.of("act.stellar.refuse"),
                            SoundSource.PLAYERS, 1f, 0.6f);
                    return null;
                }
            }
            kit.setFuel(kit.fuel() - need);
            ship.syncKit(true);
            ContainerHelper.clearOrCountMatchingItems(pilot.getInventory(),
                    item -> item.is(ModItems.STARDUST.get()), DUST, false);
            DriveRest.rest(server, DriveRest.Drive.STAR, ship.getUUID(), 2600L);
        }
        // Cleared on every departure, creative included, so the next booking starts with a fresh
        // warning.
        WARNED.remove(pilot);
        depart(here, ship, destination, target);
        ModCommon.LOGGER.debug("Ship {} starts an interstellar jump {} ({} ly, fuel {}, tier {})",
                ship.form().id(), destinationId, Math.round(lightYears), Math.round(need), tier);
        return destination;
    }

    /**
     * Starts the departure: records the arrival chunk to keep ticketed until
     * the jump is due, cues nearby players and plays the launch sounds.
     */
    private static void depart(ServerLevel here, ShipEntity ship, SpaceMap.Body heading, @Nullable StarPlace destination) {
        Vec3 arrival = arrival(ship, destination);
        // Keyed by ship UUID, so a new departure for the same ship replaces the old record.
        DEPARTING.put(ship.getUUID(), new Departure(here.dimension(),
                destination == null ? home(here, ship) : StarPlaces.INTERSTELLAR, arrival,
                here.getServer().overworld().getGameTime() + TICKS + 40L));
        StarCuePayload wire = new StarCuePayload(0,
                destination == null ? "sol" : destination.id(), ship.getId(),
                StarPlaces.lightYears(StarPlaces.origin(heading), destination));
        for (ServerPlayer seer : here.players()) {
            if (seer.distanceToSqr(ship) < 320 * 320.0)
                Services.NETWORK.sendToPlayer(seer, wire);
        }
        here.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT),
                SoundSource.PLAYERS, 3f, 0.5f);
        here.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.BEACON_ACTIVATE),
                SoundSource.PLAYERS, 2f, 0.6f);
    }

    /**
     * The arrival point, spread deterministically by the ship's own UUID:
     * the core dock, the destination's arrival point, the home world's exit,
     * or a standoff point off Earth.
     */
    private static Vec3 arrival(ShipEntity ship, @Nullable StarPlace destination) {
        // The spread comes from the low three bytes of the UUID's least significant bits, each
        // mapped onto -1..1, so x and z fall within ±28 blocks and y within ±10; a byte of 0 gives
        // -28 and 255 gives +28. Being deterministic, depart, prepare and carry all compute the
        // same point, so the chunk kept ticketed is the one the ship lands in.
        long seed = ship.getUUID().getLeastSignificantBits();
        Vec3 spread = new Vec3(
                (((seed & 0xFF) - 127.5) / 127.5) * 28,
                (((seed >> 8 & 0xFF) - 127.5) / 127.5) * 10,
                (((seed >> 16 & 0xFF) - 127.5) / 127.5) * 28);
        if (destination != null) {
            if (destination == StarPlaces.SGR_A) {
                Vec3 dock = Focus.arrival(Focus.dock(ship.level().dimension(), ship));
                // The dock arrival shrinks the spread to 40%, about ±11 blocks across and ±4 high.
                if (dock != null) return dock.add(spread.scale(0.4));
            }
            return destination.center().add(destination.arrival()).add(spread);
        }
        // A ship with a home world exits at that world's gate with no spread.
        if (Focus.homeWorld(ship.level(), ship) != null)
            return Focus.homeExit(Focus.exit(ship), ship);
        SpaceMap.Body earth = SpaceMap.EARTH;
        Vec3 roam = earth.center().add(new Vec3(-0.62, 0.22, 0.75)
                .normalize().scale(earth.radius() * 2.2 + 900.0));
        return roam.add(spread);
    }

    /** Ends a jump to a star target by carrying the ship to its destination. */
    public static boolean finish(ShipEntity ship, ServerLevel origin, SpaceMap.Body heading) {
        // Non-star headings return false and leave their DEPARTING entry to expire at its
        // deadline.
        if (!StarPlaces.isTarget(heading)) return false;
        DEPARTING.remove(ship.getUUID());
        carry(ship, StarPlaces.destination(heading));
        return true;
    }

    /** Teleports the ship and its passengers to the destination, facing its gaze point. */
    public static boolean carry(ShipEntity ship, @Nullable StarPlace destination) {
        if (ship.level() instanceof ServerLevel origin) {
            ServerLevel deep = origin.getServer().getLevel(destination == null
                    ? home(origin, ship) : StarPlaces.INTERSTELLAR);
            if (deep == null) return false;
            Vec3 arrival = arrival(ship, destination);
            Vec3 face = destination != null ? destination.center().add(destination.gaze())
                    : SpaceMap.EARTH.center();
            String portal = destination == null && Focus.homeWorld(origin, ship) != null
                    ? Focus.exit(ship) : null;
            if (destination == StarPlaces.SGR_A) {
                // the core dock supplies its own facing
                Vec3 homeFace = Focus.gaze(Focus.dock(origin.dimension(), ship));
                if (homeFace != null) face = homeFace;
            } else if (portal != null)
                face = arrival.add(Focus.gate(portal).pole().scale(100.0));
            Vec3 drift = face.subtract(arrival).normalize();
            Vec3 motion = drift.scale(0.5);
            float[] look = Orbit.rotation(drift);
            // Copied so the same rider list feeds both moments, the arrival rewards and the dock
            // after the teleport.
            List<Entity> parked = List.copyOf(ship.getPassengers());
            if (ship.pilot() instanceof ServerPlayer pilot)
                pilot.forceSetRotation(look[0], false, look[1], false);
            ModCommon.LOGGER.debug("Ship {} leaves the interstellar jump at {} in {} ({})",
                    ship.form().id(), arrival, deep.dimension().identifier(),
                    destination == null ? "sol" : destination.id());
            // depart and arrive moments for onlookers
            int best = destination == null ? 0xFFE8B0 : destination.tint();
            witness(origin, "stellar/depart", ship.position(), best, parked);
            Entity carried = ship.teleport(new TeleportTransition(
                    deep, arrival, motion, look[0], look[1],
                    TeleportTransition.DO_NOTHING));
            witness(deep, "stellar/arrive", arrival, best, parked);
            // The teleport may return another entity; pause and motion go to the returned ship.
            if (carried instanceof ShipEntity moved) {
                moved.pauseTravel();
                moved.setDeltaMovement(motion);
            }
            TravelHooks.ship(carried, origin, TravelEvents.ShipLeg.STAR_JUMP);
            float lightYears = destination == null ? 0f : destination.lightYears();
            for (Entity passenger : parked)
                if (passenger instanceof ServerPlayer rider) {
                    arrived(rider, destination, lightYears);
                }
            if (destination == StarPlaces.SGR_A)
                Focus.docked(origin.dimension(), ship, parked);
            deep.playSound(null, BlockPos.containing(arrival),
                    ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 2f, 0.5f);
            SewnRoads.landed(ship);
            return true;
        }
        return false;
    }

    /** Tickets the arrival chunk; true once it is loaded, or when there is no interstellar level. */
    public static boolean prepare(ServerLevel origin, ShipEntity ship, StarPlace destination) {
        ServerLevel deep = origin.getServer().getLevel(StarPlaces.INTERSTELLAR);
        // With no interstellar level there is nothing to load, so the caller is not left waiting.
        if (deep == null) return true;
        Vec3 arrival = arrival(ship, destination);
        ShipTravel.ticket(deep, arrival.x, arrival.z);
        // Only checks the chunk is loaded now; block to chunk coordinates by floor then shift by
        // 4.
        return deep.getChunkSource().getChunkNow(Mth.floor(arrival.x) >> 4,
                Mth.floor(arrival.z) >> 4) != null;
    }

    /** Sends one moment packet to nearby players who are not aboard. */
    private static void witness(ServerLevel world, String pose, Vec3 at, int best, List<Entity> parked) {
        long when = world.getGameTime();
        for (ServerPlayer seer : world.players()) {
            if (!parked.contains(seer) && seer.distanceToSqr(at) < 224 * 224.0)
                Services.NETWORK.sendToPlayer(seer,
                        new MomentPayload(pose,
                                at.x, at.y, at.z, best & 0xFFFFFF, -1, when, false, 0f));
        }
    }

    /** One passenger's arrival: milestones, first-visit stardust, the arrival cue. */
    private static void arrived(ServerPlayer pilot, @Nullable StarPlace destination, float lightYears) {
        grant(pilot, "stardrive/jump");
        StarHazards.arrived(pilot, destination);
        boolean flagship = false;
        if (destination != null) {
            flagship = grant(pilot, destination.visited());
            // a first visit hands back some stardust
            if (flagship) pilot.getInventory().placeItemBackInInventory(
                    new ItemStack(ModItems.STARDUST.get(), FIRST_VISIT),
                    Prediction.SERVER_ONLY);
        } else {
            grant(pilot, "stardrive/home");
        }
        // Cue kind 3 marks a first visit carrying the stardust amount; kind 1 is a plain arrival.
        Services.NETWORK.sendToPlayer(pilot, new StarCuePayload(
                flagship ? 3 : 1,
                destination == null ? "sol" : destination.id(), lightYears,
                flagship ? FIRST_VISIT : 0f));
    }

    private static boolean grant(ServerPlayer pilot, String path) {
        // Grants only what is not yet held, so a true result marks a first grant and the
        // first-visit stardust is given once.
        return !ProgressManager.of(pilot).has(path)
                && ProgressManager.grant(pilot, path);
    }

    /**
     * The emergency beacon: from a star place, the piloted ship jumps home.
     * It costs stardust or, lacking it, hull down to a quarter.
     */
    public static void beacon(ServerPlayer pilot) {
        // Only the seated pilot, on a server level, of a ship not already jumping.
        if (!(pilot.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != pilot
                || !(pilot.level() instanceof ServerLevel overworld)
                || ship.jumping()) return;
        StarPlace where = StarPlaces.at(overworld, ship.position());
        if (where == null) {
            Notice.send(pilot, Notice.Kind.DENY, message("beacon_home"));
            return;
        }
        int dust = ContainerHelper.clearOrCountMatchingItems(pilot.getInventory(),
                item -> item.is(ModItems.STARDUST.get()), 0, true);
        if (!pilot.hasInfiniteMaterials()) {
            if (dust >= BEACON_DUST) {
                ContainerHelper.clearOrCountMatchingItems(pilot.getInventory(),
                        item -> item.is(ModItems.STARDUST.get()), BEACON_DUST, false);
                pilot.sendSystemMessage(message("beacon_paid", BEACON_DUST));
            } else {
                // Hull drops to a quarter of the form's maximum: with form hull 200 and 120 left,
                // 70 damage brings it to 50. At or under the floor nothing is taken and the beacon
                // still fires.
                float floor = ship.form().hull() * 0.25f;
                if (ship.hull() > floor)
                    ShipUpkeep.damage(overworld, ship,
                            ship.hull() - floor);
                pilot.sendSystemMessage(message("beacon_hull"));
            }
            // Either payment starts the 2600-tick rest; creative pays nothing and starts none. The
            // beacon never spends fuel.
            DriveRest.rest(overworld.getServer(), DriveRest.Drive.STAR, ship.getUUID(),
                    2600L);
        }
        SpaceMap.Body home = StarPlaces.target(where, null);
        depart(overworld, ship, home, null);
        // cue every rider for the trip home
        for (Entity rider : ship.getPassengers())
            if (rider instanceof ServerPlayer flier)
                Services.NETWORK.sendToPlayer(flier,
                        new StarCuePayload(5, "sol", ship.getId(), 0f));
        ship.startJump(home);
        ModCommon.LOGGER.debug("Ship {} lights the emergency beacon home from {}",
                ship.form().id(), where.id());
    }

    /**
     * Fuel to call the {@code far} ship to the player across star places,
     * or {@code -1} when no jump lies between them.
     */
    public static float callFuel(ShipEntity far, ServerPlayer pilot) {
        boolean farInSpace = StarPlaces.is(far.level());
        boolean pilotInSpace = StarPlaces.is(pilot.level());
        StarPlace farPlace = StarPlaces.at(far.level(), far.position());
        StarPlace pilotPlace = StarPlaces.at(pilot.level(), pilot.position());
        // No jump between two worlds outside star places, nor inside one star place.
        if (!farInSpace && !pilotInSpace) return -1f;
        // the same star place needs no jump
        if (farInSpace && pilotInSpace && farPlace == pilotPlace) return -1f;
        if (tier(far) <= 0) return -1f;
        ResourceKey<Level> at = farInSpace ? pilot.level().dimension()
                : far.level().dimension();
        // The side outside star places must be the solar system or a body in it; any other space
        // gives -1.
        if (!farInSpace || !pilotInSpace) {
            SpaceMap.Body body = SpaceMap.isSpace(at) ? null : SpaceMap.bodyOf(at);
            if (!SpaceMap.SOLAR_SYSTEM.equals(SpaceMap.isSpace(at) ? at : body == null ? null
                    : SpaceMap.spaceOf(body))) return -1f;
        }
        return fuel(StarPlaces.lightYears(farPlace, pilotPlace), tier(far));
    }

    /** Sends the ship off towards the given place, or towards the core when none. */
    public static void cross(ServerLevel far, ShipEntity ship, @Nullable StarPlace destination) {
        SpaceMap.Body goal = StarPlaces.target(destination == null ? StarPlaces.SGR_A : null, destination);
        depart(far, ship, goal, destination);
        ship.startJump(goal);
    }

    /** The level a ship returns to: its home world, or the solar system. */
    private static ResourceKey<Level> home(Level level, ShipEntity ship) {
        ResourceKey<Level> own = Focus.homeWorld(level, ship);
        return own != null ? own : SpaceMap.SOLAR_SYSTEM;
    }

    /** Per-level tick: the Focus, departure tickets and, in star places, hazards every 10 ticks. */
    public static void tick(ServerLevel level) {
        Focus.tick(level);
        // Runs on every level; each call tickets only departures from that level, but expired
        // entries are dropped from whichever level sees them first.
        if (!DEPARTING.isEmpty() && level.getGameTime() % 10L == 0L) tickets(level);
        if (!StarPlaces.is(level) || level.players().isEmpty()) return;
        if (level.getGameTime() % 10L == 0L)
            for (ServerPlayer pilot : level.players())
                hazards(level, pilot);
    }

    /** Keeps arrival chunks ticketed for departures from this level, dropping expired ones. */
    private static void tickets(ServerLevel current) {
        long now = current.getServer().overworld().getGameTime();
        var iterator = DEPARTING.values().iterator();
        while (iterator.hasNext()) {
            Departure departure = iterator.next();
            // Expiry is checked first so a lapsed departure never re-tickets its chunk.
            if (now > departure.until()) {
                iterator.remove();
                continue;
            }
            if (departure.from().equals(current.dimension())) {
                ServerLevel target = current.getServer().getLevel(departure.to());
                if (target != null) ShipTravel.ticket(target,
                        departure.arrival().x, departure.arrival().z);
            }
        }
    }

    /** Star exposure: wind, heat and jets build the meter, which rides to the client with the cooldown. */
    private static void hazards(ServerLevel level, ServerPlayer player) {
        StarPlace home = StarPlaces.at(level, player.position());
        ShipEntity ship = player.getVehicle() instanceof ShipEntity s ? s : null;
        float[] warmth = EXPOSURE.computeIfAbsent(player, ignored -> new float[1]);
        float driver = 0f;
        // Creative and spectator players build no exposure; creative still gets magnetar and star
        // hazard ticks, spectators none.
        if (home != null && !player.isCreative() && !player.isSpectator()) {
            StarField field = StarField.of(home);
            driver = field.wind(player.position());
            // cover from the wind only shields players outside a ship
            if (driver > 0f && ship == null && covered(level, player, field))
                driver = 0f;
            driver = Math.max(driver, StarHazards.heat(home, player.position()));
            if (ship != null) for (String module : ship.kit().moduleIds()) {
                ShipCatalog.Module spec = ShipCatalog.module(module);
                if (spec != null && spec.kind().equals("heat_shield"))
                    driver *= spec.value("heat", 1f);
            }
            jets(level, player, ship, field);
            Swarm.hazards(level, player, ship, field);
            Magnetar.hazards(level, player, ship, field);
            StarHazards.tick(level, player, ship, home);
        } else if (home != null && player.isCreative()) {
            Magnetar.hazards(level, player, ship, StarField.of(home));
            StarHazards.tick(level, player, ship, home);
        }
        // Runs every 10 ticks. At driver 1 the meter climbs 0.022 per pass, about 46 passes (460
        // ticks) from 0 to 1; it caps at 1.2 and cools 0.05 per pass, 24 passes from the cap to 0.
        if (driver > 0f) warmth[0] = Math.min(1.2f, warmth[0] + driver * 0.022f);
        else warmth[0] = Math.max(0f, warmth[0] - 0.05f);
        // Harm only while the meter is full and still driven. Aboard a ship only the pilot's
        // presence damages the hull; other passengers take nothing.
        if (warmth[0] >= 1f && driver > 0f) {
            if (ship != null) {
                if (ship.pilot() == player)
                    ShipUpkeep.damage(level, ship,
                            1.5f * driver * ResearchModules.screen(level, ship));
            } else {
                player.hurtServer(level, level.damageSources().magic(), 2f);
            }
        }
        // Cooldown in seconds, rounded up; sent back as ticks below.
        int cooling = ship == null ? 0 : (cooling(level.getServer(), ship) + 19) / 20;
        // Rounded to steps of 1/25 to limit resends; the sign carries whether the meter is rising
        // or cooling.
        float meter = Math.round(warmth[0] * 25f) / 25f * (driver > 0f ? 1f : -1f);
        // Seeds -1 and 99 match no real value, so the first pass always sends.
        float[] sent = SENT.computeIfAbsent(player, ignored -> new float[]{-1f, 99f});
        // A cooldown change is resent only on whole-second ticks, a meter change at once.
        if ((sent[0] != cooling && level.getGameTime() % 20L == 0L) || sent[1] != meter) {
            sent[0] = cooling;
            sent[1] = meter;
            Services.NETWORK.sendToPlayer(player,
                    new StarCuePayload(2, home == null ? "" : home.id(),
                            cooling * 20f, meter));
        }
    }

    /** Does a motion-blocking block stand between the player's eyes and the
     * wind source? No source counts as cover. */
    private static boolean covered(ServerLevel level, Player player,
                                   StarField field) {
        Vec3 sun = field.windSource();
        if (sun == null) return true;
        Vec3 eye = player.getEyePosition();
        Vec3 toward = sun.subtract(eye).normalize();
        // Samples six points, 1.5 to 9 blocks out toward the wind source.
        for (double along = 1.5; along <= 9.0; along += 1.5)
            if (level.getBlockState(BlockPos.containing(
                            eye.add(toward.scale(along)))).is(BlockTags
                    .BLOCKS_MOTION)) return true;
        return false;
    }

    /** The cocoon jet cadence: firing for 100 of every 160 ticks. */
    public static boolean jetFiring(long time) {
        // floorMod keeps the cadence right for negative times.
        return Math.floorMod(time, 160L) < 100L;
    }

    /** Cocoon jets along each body's axis hurt players close to the beam,
     * beyond the body and within the jet's reach. */
    private static void jets(ServerLevel level, ServerPlayer player,
                             @Nullable ShipEntity ship, StarField field) {
        if (!jetFiring(level.getGameTime())) return;
        Vec3 at = player.position();
        for (StarField.Body body : field.bodies()) {
            if (body.kind != StarField.Kind.COCOON) continue;
            double dx = at.x - body.x, dy = at.y - body.y, dz = at.z - body.z;
            double alongBeam = dx * body.ax + dy * body.ay + dz * body.az;
            // The beam spares the body itself and ends at JET; both directions along the axis
            // count.
            if (Math.abs(alongBeam) <= body.size || Math.abs(alongBeam) >= JET) continue;
            // Squared distance from the axis, treating (ax, ay, az) as a unit vector.
            double across2 = dx * dx + dy * dy + dz * dz - alongBeam * alongBeam;
            // Inside 6 blocks: 4 damage and a warning on each 10-tick pass.
            if (across2 < 6.0 * 6.0) {
                if (ship != null) {
                    if (ship.pilot() == player)
                        ShipUpkeep.damage(level,
                                ship, 4f);
                } else {
                    player.hurtServer(level, level.damageSources().magic(), 4f);
                }
                Notice.send(player, Notice.Kind.WARN, message("jet"));
            }
        }
    }

}
