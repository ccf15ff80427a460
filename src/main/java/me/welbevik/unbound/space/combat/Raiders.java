package me.welbevik.unbound.space.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.order.ConvoyDrone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spawns raider groups against piloted ships, keeps the account of each raid,
 * and hands out what downed raiders leave behind.
 */
public final class Raiders {

    /** Most live raiders allowed around one spot. */
    public static final int LIMIT = 6;
    /** Ticks between raid checks per pilot. */
    private static final int CHECK = 40;
    /** Ticks a pilot must fly before raiders may notice them. */
    private static final int REST = 24000;
    /** Default chance per check that raiders notice a pilot. */
    private static final float CHANCE = 0.03f;
    /** Share of encounters that come as a warned raid instead of an ambush. */
    private static final float RAID_SHARE = 0.4f;
    /** Ticks between the warning and the raid. */
    public static final int WARN = 400;

    /** No raiders form within this distance of a station. */
    private static final double STATION = 400;
    /** Distance to an asteroid field or a station lane where raiders lurk. */
    private static final double HAUNT = 260;
    /** Reach of a spoils pile. */
    public static final double PICK = 22;
    /** Ticks a spoils pile lasts. */
    private static final int KEEP = 3600;
    /** Share of a raider's hull a player must have dealt to earn a share. */
    private static final float SHARE = 0.10f;

    public static final String KILL = "combat/raider", RAID = "combat/raid", DISABLED = "combat/disabled";
    /** Most derelict raiders kept around one spot. */
    private static final int DERELICTS = 3;

    /** The account of one raid: who was involved and how its ships ended. */
    private static final class Raid {
        final ResourceKey<Level> space;
        final Set<UUID> victims = new HashSet<>();
        int alive, downed, gone;

        Raid(ResourceKey<Level> space) { this.space = space; }
    }

    /**
     * An entry goes when its last counted raider leaves.
     */
    private static final Map<Integer, Raid> RAIDS = new HashMap<>();
    /** Per pilot: ticks flown since the last encounter, tick a warned raid launches at (-1 for none), warned size. */
    private static final Map<UUID, long[]> PILOTS = new ConcurrentHashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Ids start at 1, so the -1 of lair raiders and -2 never match a raid account.
     */
    private static int raids;
    /** Whether raiders find pilots on their own. */
    public static volatile boolean natural = true;
    /** Chance per check that raiders notice a pilot. */
    public static volatile float chance = CHANCE;

    private Raiders() {}

    public static void tick(ServerPlayer player) {
        // Runs every 10 ticks for any rider of a ship, not only the pilot.
        if (player.tickCount % 10 == 4 && player.getVehicle() instanceof ShipEntity) {
            spoils(player);
        }
        // Only on the one tick where tickCount is 100.
        if (player.tickCount == 100) HavenLair.settle(player);
        if (player.tickCount % 5 == 3) ArkFight.Watch.approach(player);
        // The id offset staggers pilots across the CHECK cycle. Past this point only the pilot of
        // a ship in space and not landed goes on.
        if ((player.tickCount + player.getId() * 7) % CHECK != 17
                || !(player.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != player
                || !(player.level() instanceof ServerLevel level)
                || !ship.inSpace() || ship.landed()) return;
        // state[0] is ticks flown, state[1] the launch tick of a warned raid or -1, and state[2]
        // its size.
        long[] state = PILOTS.computeIfAbsent(player.getUUID(), id -> new long[]{0, -1, 0});
        long now = level.getGameTime();
        // While a warned raid is pending, the flown count does not grow, no encounter is rolled,
        // and the lair and ark watches are not ticked. The pending raid survives leaving the ship.
        // It launches on the first qualifying check at or after its tick.
        if (state[1] >= 0) {
            if (now >= state[1]) {
                state[1] = -1;
                launch(level, ship, player, (int) state[2], true);
            }
            return;
        }
        HavenLair.tick(player, level, ship);
        ArkFight.Watch.tick(player, level, ship);
        // This runs once per CHECK ticks, so adding CHECK keeps state[0] in ticks; REST of 24000
        // takes 600 checks.
        state[0] += CHECK;
        if (!notice(player, level, ship, state[0])) return;
        state[0] = 0;
        boolean raid = RANDOM.nextFloat() < RAID_SHARE;
        int cls = ship.kit().shipClass();
        // Raids: class 0 always gets 3, class 1 gets 3 to 4, class 2 and up gets 3 to 5. Ambushes:
        // 2 for class 0, otherwise 2 or 3.
        int size = raid
                ? 3 + RANDOM.nextInt(Math.min(3, 1 + cls))
                : 2 + (cls > 0 ? RANDOM.nextInt(2) : 0);
        if (raid) warn(player, level, size);
        else launch(level, ship, player, size, false);
    }

    /**
     * Whether raiders notice a pilot who has flown {@code dark} ticks: an armed,
     * intact ship in a haunted spot with no raiders around, on a chance roll.
     */
    public static boolean notice(ServerPlayer player, ServerLevel level, ShipEntity ship, long dark) {
        // The chance roll comes before the lair and entity lookups, so most checks end early. A
        // chance of 0 never passes and 1 always does.
        if (!natural || dark < REST || player.isCreative() || player.isSpectator()
                || ship.kit().wrecked()
                || ShipGuns.mount(ship).count() == 0
                || RANDOM.nextFloat() >= chance) return false;
        if (HavenLair.quiet(level)) return false;
        Vec3 at = ship.position();
        // The 512 cube around the ship must hold no live raider for a new encounter.
        return haunt(level, at) && count(level, at, 512.0) == 0;
    }

    /**
     * Whether raiders lurk at a point: away from stations, and near an asteroid
     * field in the solar system or near a lane between two stations.
     */
    public static boolean haunt(ServerLevel level, Vec3 point) {
        ResourceKey<Level> dim = level.dimension();
        // Nearness to a station rules a point out before fields or lanes are considered.
        if (Stations.near(dim, point, STATION) != null) return false;
        if (dim == SpaceMap.SOLAR_SYSTEM
                && !AsteroidField.of(level).fieldsNear(point.x, point.z, HAUNT).isEmpty()) return true;
        List<Station> havens = Stations.in(dim);
        for (int i = 0; i < havens.size(); i++) {
            Vec3 a = havens.get(i).center();
            for (int j = i + 1; j < havens.size(); j++) {
                Vec3 axis = havens.get(j).center().subtract(a);
                double length2 = axis.lengthSqr();
                // Pairs whose centres are under a block apart are skipped, since the projection
                // divides by the squared length.
                if (length2 < 1) continue;
                // Projects the point onto the segment between the two station centres, clamped to
                // its ends. Stations at x 0 and x 1000 and a point at x 500, z 200 give the
                // nearest point at x 500, 200 away, which is inside HAUNT.
                Vec3 on = a.add(axis.scale(Mth.clamp(point.subtract(a).dot(axis) / length2, 0, 1)));
                if (on.distanceToSqr(point) < HAUNT * HAUNT) return true;
            }
        }
        return false;
    }

    /** Live, non-derelict raiders within {@code room} of a point. */
    public static int count(ServerLevel level, Vec3 around, double room) {
        // The box is a cube of half-side room, not a sphere. Derelicts do not count toward LIMIT.
        return level.getEntities(ModEntities.RAIDER.get(), new AABB(around, around).inflate(room),
                r -> r.isAlive() && !r.derelict()).size();
    }

    /** Live, non-derelict raiders near a ship that are hunting it. */
    public static int chasing(ServerLevel level, ShipEntity ship, double room) {
        int id = ship.getId();
        return level.getEntities(ModEntities.RAIDER.get(), ship.getBoundingBox().inflate(room),
                r -> r.isAlive() && !r.derelict() && r.brain().prey() == id).size();
    }

    /** Raiders downed and gone since the last reset. */
    private static final int[] TALLY = new int[2];

    /**
     * Returns a copy taken before any reset.
     */
    public static int[] tally(boolean reset) {
        int[] out = TALLY.clone();
        if (reset) { TALLY[0] = 0; TALLY[1] = 0; }
        return out;
    }

    /** Sets how many ticks the pilot counts as having flown since the last encounter. */
    public static void flown(ServerPlayer player, long now) {
        PILOTS.computeIfAbsent(player.getUUID(), k -> new long[]{0, -1, 0})[0] = now;
    }

    public static void forget(ServerPlayer player) {
        HavenLair.forget(player);
        // Dropping the state cancels a pending warned raid and the flown count.
        PILOTS.remove(player.getUUID());
    }

    /** Warns the pilot of a raid of the given size that launches {@link #WARN} ticks later. */
    public static void warn(ServerPlayer player, ServerLevel level, int shape) {
        long[] state = PILOTS.computeIfAbsent(player.getUUID(), k -> new long[]{0, -1, 0});
        // Launch happens in tick(), on the first check at or after this tick that finds the player
        // piloting in space.
        state[1] = level.getGameTime() + WARN;
        state[2] = shape;
        // The size is or-ed into the low bits of the cue value.
        send(player, CombatCuePayload.of(CombatCuePayload.Kind.RAID_WARN, 0, 0, 0x1400 | shape));
    }

    /** The named road of a dimension, or "space" when it has none. */
    public static String road(ResourceKey<Level> dim) {
        String road = RealmSpaces.road(dim);
        return road == null ? "space" : road;
    }

    /**
     * Launches a group of up to {@code shape} raiders of the dimension's road at a
     * ship, keeping within {@link #LIMIT} around it; small groups against the
     * smallest ships are all shells.
     */
    public static int launch(
        ServerLevel level, ShipEntity player, ServerPlayer who, int shape, boolean raid) {
        // Only the room left under LIMIT is filled: shape 5 with 4 raiders already around gives 2,
        // and a full spot gives none.
        int size = Math.min(shape, LIMIT - count(level, RaiderBrain.middle(player), 512.0));
        if (size <= 0) return 0;
        String road = road(level.dimension());
        String[] frame = {"patcher", "shell", "shell", "tug", "patcher", "shell"};
        List<RaiderKind> kinds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            RaiderKind kind = RaiderKind.of(road,
                    size <= 2 && player.kit().shipClass() == 0 ? "shell" : frame[i % frame.length]);
            if (kind != null) kinds.add(kind);
        }
        return spawn(level, player, who, kinds, 0, raid);
    }

    /**
     * Spawns raiders in formation at a free, ticking spot off the ship, flying at
     * it; a distance of zero or less picks one from the simulation distance.
     * Returns how many were added.
     */
    public static int spawn(ServerLevel level, ShipEntity player, ServerPlayer who, List<RaiderKind> kinds, double distance, boolean raid) {
        if (kinds.isEmpty()) return 0;
        Vec3 center = RaiderBrain.middle(player);
        Vec3 forward = Vec3.directionFromRotation(0, player.getYRot());
        // Simulation distance in chunks, as blocks, less 44, kept within 70 to 140. 10 chunks
        // gives 116, 12 gives 140, and 4 gives 70.
        double range = distance > 0 ? distance : Mth.clamp(
                level.getServer().getPlayerList().getSimulationDistance() * 16.0 - 44, 70, 140);
        // In the solar system, raiders come from the direction of the lair.
        if (level.dimension() == SpaceMap.SOLAR_SYSTEM && distance <= 0) {
            Vec3 toShip = HavenLair.centre().subtract(center);
            Vec3 flat = new Vec3(toShip.x, 0, toShip.z);
            if (flat.lengthSqr() > 1) forward = flat.normalize();
        }
        Vec3 at = null;
        Vec3 axis = forward;
        for (int tries = 0; tries < 8 && at == null; tries++) {
            // In the solar system the spot lies within 0.5 radians either side of the lair
            // direction. Elsewhere it lies 0.6 to 1.8 radians off the ship's heading, never dead
            // ahead. A small vertical tilt is added either way.
            axis = forward.yRot(
                    (float) ((level.dimension() == SpaceMap.SOLAR_SYSTEM && distance <= 0
                            ? RANDOM.nextDouble() * 0.5
                            : 0.6 + RANDOM.nextDouble() * 1.2) * (RANDOM.nextBoolean() ? 1 : -1)))
                .add(0, (RANDOM.nextDouble() - 0.5) * 0.3, 0).normalize();
            // Each retry pulls 6% closer, so the eighth try is at 58% of range.
            Vec3 candidate = center.add(axis.scale(range * (1 - tries * 0.06)));
            // A spot must be in a ticking chunk with a box of 8 blocks each way free of
            // collisions. If all eight tries fail, nothing spawns.
            if (level.isPositionEntityTicking(BlockPos.containing(candidate))
                    && level.noCollision(new AABB(candidate, candidate).inflate(8))) at = candidate;
        }
        if (at == null) return 0;
        int id = ++raids;
        Raid account = new Raid(level.dimension());
        account.victims.add(who.getUUID());
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : side.normalize();
        long now = level.getGameTime();
        int alive = 0;
        for (int i = 0; i < kinds.size(); i++) {
            RaiderKind kind = kinds.get(i);
            RaiderEntity rig = ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
            if (rig == null) continue;
            // V formation: index 0 sits at the spot, then pairs alternate sides 16 blocks apart
            // and 10 back per row. Heights cycle -5, 0, +5. Index 3 sits 32 to the side and 20
            // back.
            int row = (i + 1) / 2, column = i % 2;
            Vec3 around = at.add(side.scale((column == 0 ? 1 : -1) * row * 16))
                    .add(axis.scale(-row * 10))
                    .add(0, (i % 3 - 1) * 5.0, 0);
            // Up to four 16-block steps toward the ship to reach a ticking chunk. The last spot is
            // used even if none ticks.
            for (int tries = 0; tries < 4 && !level.isPositionEntityTicking(BlockPos.containing(around)); tries++) {
                around = around.add(center.subtract(around).normalize().scale(16));
            }
            rig.setKind(kind);
            // Subtracting lift puts the raider's middle on the formation point.
            rig.snapTo(around.x, around.y - rig.lift(), around.z, 0, 0);
            rig.brain().raid = id;
            Vec3 run = center.subtract(around).normalize().scale(kind.speed() * 1.35);
            rig.fly(now, 24, around, run, around.add(run.scale(24)), run, 0, 0);
            if (level.addFreshEntity(rig)) alive++;
        }
        // With none added no account is stored, though the id is used up.
        if (alive == 0) return 0;
        // Only raiders actually added count, so each later left() call balances one of them.
        account.alive = alive;
        RAIDS.put(id, account);
        send(who, CombatCuePayload.at(
                CombatCuePayload.Kind.RAID_ON, 0, at, alive | (raid ? 1 : 0) << 8));
        ModCommon.LOGGER.debug("Raiders: {} {} ships on {} at {}", alive, raid ? "raid" : "ambush", who.getScoreboardName(), at);
        return alive;
    }

    /**
     * Sends a wave of raiders at a host from a random direction, unless it is near
     * a station; the raiders mark the host as their target. Returns how many were
     * added.
     */
    public static int wave(ServerLevel level, Entity host, @Nullable ServerPlayer who, int shape) {
        Vec3 center = RaiderBrain.middle(host);
        int room = Math.min(shape, LIMIT - count(level, center, 512.0));
        if (room <= 0 || Stations.near(level.dimension(), center, STATION) != null) return 0;
        String road = road(level.dimension());
        String[] order = { "shell", "patcher", "shell", "shell", "tug", "patcher" };
        // The vertical part is scaled by 0.2, so waves mostly come in level.
        Vec3 heading = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian());
        heading = heading.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : heading.normalize();
        Vec3 side = heading.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : side.normalize();
        int id = ++raids;
        Raid account = new Raid(level.dimension());
        if (who != null) account.victims.add(who.getUUID());
        long now = level.getGameTime();
        int alive = 0;
        for (int i = 0; i < room; i++) {
            RaiderKind kind = RaiderKind.of(road, order[i % order.length]);
            RaiderEntity rig = kind == null ? null : ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
            if (rig == null) continue;
            // Wave raiders line up 100 blocks out along the heading, alternating sides 16 blocks
            // apart: 0, -16, +16, -32.
            Vec3 at = center.add(heading.scale(100.0)).add(side.scale((i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 16.0));
            for (int tries = 0; tries < 4 && !level.isPositionEntityTicking(BlockPos.containing(at)); tries++) {
                at = at.add(center.subtract(at).normalize().scale(16));
            }
            rig.setKind(kind);
            rig.snapTo(at.x, at.y - rig.lift(), at.z, 0, 0);
            rig.brain().raid = id;
            // Odd-numbered raiders are marked with true, even ones with false.
            rig.brain().mark(host, i % 2 == 1);
            Vec3 run = center.subtract(at).normalize().scale(kind.speed() * 1.35);
            rig.fly(now, 24, at, run, at.add(run.scale(24)), run, 0, 0);
            if (level.addFreshEntity(rig)) alive++;
        }
        if (alive > 0) {
            account.alive = alive;
            RAIDS.put(id, account);
            // Unlike launch, no warned-raid flag is packed here.
            if (who != null) send(who, CombatCuePayload.at(CombatCuePayload.Kind.RAID_ON, 0, center, alive));
        }
        return alive;
    }

    /** Spawns lair raiders at the given spots, drifting along {@code run}; they belong to no raid. */
    static void garrison(ServerLevel level, ShipEntity host,
                         List<RaiderKind> kinds, List<Vec3> at, Vec3 run) {
        long now = level.getGameTime();
        RaiderBrain.middle(host);
        for (int i = 0; i < kinds.size(); i++) {
            RaiderKind kind = kinds.get(i);
            RaiderEntity rig = ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
            if (rig == null) continue;
            Vec3 here = at.get(i);
            rig.setKind(kind);
            rig.snapTo(here.x, here.y - rig.lift(), here.z, 0, 0);
            // -1 means no raid account: lost and gone return the kind to the lair, and wreck
            // reports it fallen.
            rig.brain().raid = -1;
            Vec3 velocity = kind.speed() <= 0 ? Vec3.ZERO : run.scale(kind.speed());
            rig.fly(now, 24, here, velocity, here.add(velocity.scale(24)), velocity, 0, 0);
            // These never enter RAIDS, so left() only bumps TALLY for them.
            level.addFreshEntity(rig);
        }
    }

    /** A rolled raider stash: fixed items in random amounts, sometimes a tier one module. */
    static List<ItemStack> stores() {
        List<ItemStack> out = new ArrayList<>();
        // Each row is item id, least and most count, both inclusive: 4 to 6 rolls 4 + nextInt(3).
        String[][] rolls = {
            { "drifter_tally", "4", "6" },
            { "torpedo_salvo", "3", "5" },
            { "tetrataenite_ingot", "4", "8" },
            { "hull_plate", "6", "10" },
            { "fuel_canister", "3", "4" }
        };
        for (String[] roll : rolls) {
            Item item = BuiltInRegistries.ITEM.getValue(ModCommon.id(roll[0]));
            int low = Integer.parseInt(roll[1]);
            // Unregistered ids resolve to air and are skipped.
            if (item != Items.AIR) {
                out.add(new ItemStack(item, low + RANDOM.nextInt(Integer.parseInt(roll[2]) - low + 1)));
            }
        }
        // Half of stashes get a module, with either kind equally likely.
        if (RANDOM.nextBoolean()) {
            Identifier module = ModCommon.id(RANDOM.nextBoolean()
                ? "ship_module_shield_1" : "ship_module_torpedo_1");
            Item item = BuiltInRegistries.ITEM.getValue(module);
            if (item != Items.AIR) out.add(new ItemStack(item));
        }
        return out;
    }

    /** Damage a full-speed ram deals to a raider. */
    private static final float RAM = 12;

    /** The rolled stores of the ark: its core, fixed items in random amounts, and a tier two module. */
    static List<ItemStack> arkStores() {
        List<ItemStack> out = new ArrayList<>();
        String[][] rolls = {
            { "ark_core", "1", "1" },
            { "drifter_tally", "8", "12" },
            { "torpedo_salvo", "6", "10" },
            { "tetrataenite_ingot", "8", "14" },
            { "hull_plate", "10", "16" },
            { "fuel_canister", "4", "6" }
        };
        for (String[] roll : rolls) {
            Item item = BuiltInRegistries.ITEM.getValue(ModCommon.id(roll[0]));
            int low = Integer.parseInt(roll[1]);
            if (item != Items.AIR) {
                out.add(new ItemStack(item, low + RANDOM.nextInt(Integer.parseInt(roll[2]) - low + 1)));
            }
        }
        // The ark always yields a tier two module.
        Item module = BuiltInRegistries.ITEM.getValue(ModCommon.id(RANDOM.nextBoolean()
            ? "ship_module_shield_2" : "ship_module_driver_2"));
        if (module != Items.AIR) out.add(new ItemStack(module));
        return out;
    }

    /** Leaves per-player shares at a spot for 14400 ticks. */
    static void stash(ServerLevel level, Vec3 at, double reach, Map<UUID, List<ItemStack>> shares) {
        Spoils.add(level, at, reach, 14400L, shares);
    }

    /** A raider that left without being downed. */
    static void lost(ServerLevel level, RaiderEntity rig, RaiderBrain brain) {
        // Unlike gone, this neither cues players nor discards the raider.
        if (brain.raid == -1 && rig.kind() != null) HavenLair.back(level, rig.kind());
        left(level, brain.raid, false);
    }

    /** Damages the raiders the player's ship runs into along its way, scaled by the impact. */
    public static void rammed(ServerPlayer player, float impact) {
        if (!(player.getVehicle() instanceof ShipEntity ship) || !(player.level() instanceof ServerLevel level)
                || impact <= 0.05f) return;
        Vec3 center = RaiderBrain.middle(ship);
        // A ship 10 wide reaches max(1.2, 4.2) + 1.5 = 5.7.
        double reach = Math.max(1.2, ship.form().width() * 0.42) + 1.5;
        Vec3 way = ShipUpkeep.way(ship);
        // The box spans the ship's way for this tick plus a margin; met() does the exact test per
        // raider.
        AABB box = new AABB(center, center.add(way)).inflate(reach + 8);
        long now = level.getGameTime();
        for (Entity hit : BigBodies.add(level,
                level.getEntities(ship, box, e -> e instanceof RaiderEntity && e.isAlive()), box)) {
            RaiderEntity rig = (RaiderEntity) hit;
            if (!ShipUpkeep.met(rig, center, way, reach, now)) continue;
            rig.brain().hurt(level, player, ship,
                    RAM * ShipUpkeep.fair(ship, Math.min(1, impact), rig.drift(now).length()));
            level.sendParticles(new BossParticle(BossParticle.Kind.SCALE, 16751162, 1.2f), center.x, center.y, center.z,
                    10, reach * 0.5, reach * 0.5, reach * 0.5, 0.25);
        }
    }

    /** A raider's hit on a ship, a convoy drone or any other entity. */
    static void strike(ServerLevel level, RaiderEntity rig, Entity target, float damage) {
        if (target instanceof ShipEntity ship) {
            // A hit absorbed by WeaveRigs does no hull damage.
            if (!WeaveRigs.strike(level, ship)) ShipUpkeep.damage(level, ship, damage);
        } else if (target instanceof ConvoyDrone drone) {
            drone.struck(level, damage);
        } else {
            target.hurtServer(level, level.damageSources().generic(), damage);
        }
    }

    /** A raider destroyed: it breaks into rocks and leaves shares for those who hit it enough. */
    static void wreck(ServerLevel level, RaiderEntity rig, RaiderBrain brain) {
        RaiderKind kind = rig.kind();
        long now = level.getGameTime();
        Vec3 at = rig.at(now);
        if (kind != null) {
            fragments(level, rig, kind, now);
            // shares() must run before left(). shares() adds qualifying hitters to the raid's
            // victims, and left() removes the raid once its last raider is out. Swapping them
            // would leave those players without the closing cue and progress.
            Map<UUID, List<ItemStack>> shares = shares(level, brain, kind, false);
            if (brain.raid == -1) HavenLair.fell(level, kind, brain.hits());
            if (brain.raid == -2) ArkFight.credit(rig.host() != null ? rig.host() : ArkFight.near(level, at), brain.hits());
            ModCommon.LOGGER.debug("Raiders: {} is down at {}, shares for {} of {} who hit it",
                    kind.id(), at, shares.size(), brain.hits().size());
            Spoils.add(level, at, PICK, KEEP, shares);
            for (ServerPlayer player : level.players()) {
                // 78400 is 280 squared, the same reach cue uses.
                if (player.distanceToSqr(at) < 78400.0) {
                    send(player, CombatCuePayload.at(CombatCuePayload.Kind.RAIDER_DOWN, rig.getId(), at,
                            kind.colour() | (shares.containsKey(player.getUUID()) ? 0x1000000 : 0)));
                }
            }
            level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.raider.wreck"), SoundSource.HOSTILE, 3.0f, 0.75f);
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.4f), at.x, at.y, at.z, 24,
                    kind.reach() * 0.4, kind.reach() * 0.3, kind.reach() * 0.4, 0.5);
            level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 2761768, 2.6f), at.x, at.y, at.z, 10,
                    kind.reach() * 0.4, kind.reach() * 0.3, kind.reach() * 0.4, 0.06);
        }
        // The raid is booked even for a raider without a kind.
        left(level, brain.raid, true);
        rig.discard();
    }

    /**
     * A raider disabled: it stays as a derelict and leaves shares; past
     * {@link #DERELICTS} unparked derelicts around, the oldest are salvaged.
     */
    static void disabled(ServerLevel level, RaiderEntity rig, RaiderBrain brain) {
        RaiderKind kind = rig.kind();
        long now = level.getGameTime();
        Vec3 at = rig.at(now);
        if (kind != null) {
            // As in wreck, shares come before left(), so hitters join the victims before the raid
            // can close.
            Map<UUID, List<ItemStack>> shares = shares(level, brain, kind, true);
            ModCommon.LOGGER.debug("Raiders: {} is disabled at {}, shares for {} of {} who hit it",
                    kind.id(), at, shares.size(), brain.hits().size());
            // The pile's reach grows with the kind's reach, as the derelict stays at the spot.
            Spoils.add(level, at, PICK + kind.reach(), KEEP, shares);
            // The pod direction points behind the nose, tilted up.
            Vec3 pod = rig.nose(now).scale(-0.4).add(0, 1, 0).normalize();
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(at) < 78400.0) {
                    send(player, new CombatCuePayload(CombatCuePayload.Kind.RAIDER_POD, rig.getId(),
                            shares.containsKey(player.getUUID()) ? 1 : 0, (float) pod.x, (float) pod.y, (float) pod.z,
                            kind.colour()));
                }
            }
            level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.raider.disabled"), SoundSource.HOSTILE, 3.0f, 0.6f);
            level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 2761768, 2.2f), at.x, at.y, at.z, 8,
                    kind.reach() * 0.3, kind.reach() * 0.2, kind.reach() * 0.3, 0.04);
        }
        left(level, brain.raid, true);
        // Parked derelicts, placed by derelict(), are never salvaged here.
        List<RaiderEntity> wrecks = level.getEntities(ModEntities.RAIDER.get(), new AABB(at, at).inflate(600.0),
                r -> r.isAlive() && r.derelict() && !r.parked());
        while (wrecks.size() > DERELICTS) {
            RaiderEntity oldest = wrecks.getFirst();
            for (RaiderEntity wreck : wrecks) {
                // The highest tickCount has lived longest. Removal repeats until DERELICTS remain.
                oldest = wreck.tickCount > oldest.tickCount ? wreck : oldest;
            }
            wrecks.remove(oldest);
            cue(level, oldest.at(now), 280.0,
                    CombatCuePayload.at(CombatCuePayload.Kind.RAIDER_GONE, oldest.getId(), oldest.at(now), 8425632));
            oldest.salvaged();
        }
    }

    /** Breaks a raider into rocks without any shares or raid account. */
    static void scrap(ServerLevel level, RaiderEntity rig) {
        RaiderKind kind = rig.kind();
        long now = level.getGameTime();
        Vec3 at = rig.at(now);
        if (kind != null) {
            // Neither TALLY nor any raid account is touched here.
            fragments(level, rig, kind, now);
            cue(level, at, 280.0, CombatCuePayload.at(CombatCuePayload.Kind.RAIDER_DOWN,
                    rig.getId(), at, kind.colour()));
            level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.raider.scrap"),
                    SoundSource.HOSTILE, 3.0f, 0.75f);
        }
        rig.discard();
    }

    /**
     * Places a parked derelict raider of the given kind with a fraction of its
     * hull, facing {@code yaw}. Null when the kind is unknown or the entity
     * could not be created.
     */
    public static @Nullable RaiderEntity derelict(
            ServerLevel level, String id, float hull, Vec3 at, float yaw) {
        RaiderKind kind = RaiderKind.of(id);
        RaiderEntity rig = kind == null ? null : ModEntities.RAIDER.get().create(level, EntitySpawnReason.EVENT);
        if (rig == null) return null;
        rig.setKind(kind);
        // The hull fraction is clamped to 0.05..1: 0 gives 5% of the kind's hull, and 2 gives
        // full.
        rig.setHull(kind.hull() * Math.max(0.05f, Math.min(1, hull)));
        rig.snapTo(at.x, at.y - rig.lift(), at.z, yaw, 0);
        // Parked derelicts are exempt from the derelict cap in disabled.
        rig.park(level, yaw);
        level.addFreshEntity(rig);
        return rig;
    }

    /** A raider that leaves the fight without being downed. */
    static void gone(ServerLevel level, RaiderEntity rig, RaiderBrain brain) {
        Vec3 at = rig.at(level.getGameTime());
        if (brain.raid == -1 && rig.kind() != null) HavenLair.back(level, rig.kind());
        cue(level, at, 280.0, CombatCuePayload.at(CombatCuePayload.Kind.RAIDER_GONE,
                rig.getId(), at, rig.kind() == null ? 0xffffff : rig.kind().colour()));
        left(level, brain.raid, false);
        rig.discard();
    }

    /**
     * Rolls loot for each player who dealt at least {@link #SHARE} of the hull,
     * adds them to the raid and grants their progress.
     */
    private static Map<UUID, List<ItemStack>> shares(ServerLevel level, RaiderBrain brain, RaiderKind kind, boolean disabled) {
        Map<UUID, List<ItemStack>> out = new HashMap<>();
        // Null for lair and ark raiders and for raids already closed; loot is rolled either way.
        Raid raid = RAIDS.get(brain.raid);
        for (Map.Entry<UUID, Float> hit : brain.hits().entrySet()) {
            // A kind with 200 hull needs 20 damage from a player. Each qualifying player rolls
            // their own loot.
            if (hit.getValue() < kind.hull() * SHARE) continue;
            List<ItemStack> loot = loot(kind);
            // Players whose roll comes up empty still join the victims and get progress.
            if (!loot.isEmpty()) out.put(hit.getKey(), loot);
            if (raid != null) raid.victims.add(hit.getKey());
            // Offline players keep their share in the pile but get no progress now.
            if (level.getServer().getPlayerList().getPlayer(hit.getKey()) instanceof ServerPlayer player) {
                ProgressManager.grant(player, KILL);
                ProgressManager.grant(player, KILL + "/" + kind.cls());
                if (disabled) ProgressManager.grant(player, DISABLED);
            }
        }
        return out;
    }

    /** Books a raider leaving its raid; when the last one is out, the victims hear how it ended. */
    static void left(ServerLevel level, int id, boolean downed) {
        // TALLY counts every raider that leaves, with or without a raid: index 0 is downed, 1 is
        // gone.
        TALLY[downed ? 0 : 1]++;
        Raid raid = RAIDS.get(id);
        if (raid == null) return;
        raid.alive--;
        if (downed) raid.downed++;
        else raid.gone++;
        // Victims hear only when the last counted raider is out. The account is removed then, so
        // later calls with this id only bump TALLY.
        if (raid.alive > 0) return;
        RAIDS.remove(id);
        for (UUID victim : raid.victims) {
            if (level.getServer().getPlayerList().getPlayer(victim) instanceof ServerPlayer player) {
                // Downed goes in the low byte, gone from bit 8.
                send(player, CombatCuePayload.of(CombatCuePayload.Kind.RAID_OVER, 0, 0, raid.downed | raid.gone << 8));
                // A raid that ends with every raider gone gives no progress.
                if (raid.downed > 0) ProgressManager.grant(player, RAID);
            }
        }
    }

    private static List<ItemStack> loot(RaiderKind kind) {
        List<ItemStack> out = new ArrayList<>();
        for (RaiderKind.Loot roll : kind.loot()) {
            // A chance of 1 always drops and 0 never does.
            if (RANDOM.nextFloat() >= roll.chance()) continue;
            Identifier id = Identifier.tryParse(roll.item());
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
            if (item != Items.AIR) {
                // The count runs low to high inclusive. max(1, ...) means a high below low yields
                // low.
                out.add(new ItemStack(item, roll.low() + RANDOM.nextInt(Math.max(1, roll.high() - roll.low() + 1))));
            }
        }
        return out;
    }

    /**
     * Breaks a raider's salvageable cells into drift rocks: the hull is cut into
     * six sections (three along z, two along x) and the fullest sections fly
     * off first, up to the kind's scrap count.
     */
    private static void fragments(ServerLevel level, RaiderEntity rig, RaiderKind kind, long now) {
        BlockState[] palette = kind.palette();
        // Index 0 of the palette is the empty cell, which fragments never carry.
        List<BlockState> blocks = new ArrayList<>(List.of(palette).subList(1, palette.length));
        // About 35% of copied cells become the palette's last block.
        int lastBlock = palette.length - 1;
        int sizeX = kind.sizeX();
        int sizeY = kind.sizeY();
        int sizeZ = kind.sizeZ();
        int[][] bounds = new int[6][];
        int[] cells = new int[6];
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    int cell = kind.cell(x, y, z);
                    if (cell == 0 || !kind.salvage(cell)) continue;
                    // Cells fall into six sections. z*3/sizeZ picks a band of 0..2 along z, and
                    // x*2/sizeX picks a half of 0..1 along x. With sizeZ 9 and sizeX 6, the cell
                    // at x 4, z 4 lands in band 1, half 1, which is section 3.
                    int section = z * 3 / sizeZ * 2 + x * 2 / sizeX;
                    cells[section]++;
                    int[] box = bounds[section];
                    // Per section: the min x, y, z, then the max x, y, z of its salvageable cells.
                    if (box == null) {
                        bounds[section] = new int[]{x, y, z, x, y, z};
                    } else {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.min(box[2], z);
                        box[3] = Math.max(box[3], x);
                        box[4] = Math.max(box[4], y);
                        box[5] = Math.max(box[5], z);
                    }
                }
            }
        }
        Vec3 at = rig.at(now);
        Vec3 drift = rig.speed(now).scale(0.05);
        for (int piece = 0; piece < kind.scrap(); piece++) {
            int section = -1;
            // Takes the section with the most remaining cells, the lowest index on ties, and
            // zeroes it. So each section flies off once, and no more than six rocks form whatever
            // scrap() returns.
            for (int s = 0; s < 6; s++) {
                if (cells[s] > 0 && (section < 0 || cells[s] > cells[section])) section = s;
            }
            if (section < 0) break;
            cells[section] = 0;
            int[] box = bounds[section];
            int width = box[3] - box[0] + 1;
            int height = box[4] - box[1] + 1;
            int depth = box[5] - box[2] + 1;
            byte[] shape = new byte[width * height * depth];
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    for (int x = 0; x < width; x++) {
                        int cellX = box[0] + x;
                        int cellZ = box[2] + z;
                        int cell = kind.cell(cellX, box[1] + y, cellZ);
                        if (cell != 0 && kind.salvage(cell) && cellZ * 3 / sizeZ * 2 + cellX * 2 / sizeX == section) {
                            // The shape is laid out y-major, then z, then x.
                            shape[(y * depth + z) * width + x] = (byte) (RANDOM.nextFloat() < 0.35f ? lastBlock : cell);
                        }
                    }
                }
            }
            DriftRock rock = ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT);
            // A failed rock still uses up its section.
            if (rock == null) continue;
            rock.setShape(width, height, depth, blocks, shape);
            Vec3 centre = rig.spot(new Vec3(box[0] + width * 0.5, box[1] + height * 0.5, box[2] + depth * 0.5), now);
            // Rocks are placed by their bottom, so the centre is dropped by half the box height.
            Vec3 base = centre.subtract(0, rock.boxHeight() * 0.5, 0);
            Vec3 outward = centre.subtract(at);
            // A piece centred on the raider flies in a random direction.
            Vec3 away = outward.lengthSqr() < 0.0001
                    ? new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).normalize()
                    : outward.normalize();
            rock.snapTo(base.x, base.y, base.z, 0, 0);
            // Rocks inherit 5% of the raider's speed plus 0.04 to 0.09 outward, and spin either
            // way at 0.02 to 0.05.
            rock.launch(base, drift.add(away.scale(0.04 + RANDOM.nextDouble() * 0.05)),
                    new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()),
                    (RANDOM.nextBoolean() ? 1.0 : -1.0) * (0.02 + RANDOM.nextDouble() * 0.03));
            level.addFreshEntity(rock);
        }
    }

    /** Hands a piloting player their shares of any spoils pile in reach, into the ship's hold first. */
    private static void spoils(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !(player.getVehicle() instanceof ShipEntity ship)) return;
        Spoils spoils = Spoils.peek(level);
        if (spoils == null) return;
        Vec3 center = RaiderBrain.middle(ship);
        for (Spoils.Pile pile : spoils.live(level.getGameTime())) {
            if (pile.at.distanceToSqr(center) > pile.reach * pile.reach) continue;
            // Null means nothing here for this player.
            List<ItemStack> share = spoils.take(pile, player.getUUID());
            if (share == null) continue;
            int count = 0;
            for (ItemStack stack : share) {
                // count covers the whole share, wherever it ends up.
                count += stack.getCount();
                // The hold takes first, then the inventory. What neither takes drops at the ship's
                // middle.
                ItemStack rest = ShipRecords.store(ship, stack);
                if (!rest.isEmpty() && !player.getInventory().add(rest)) {
                    level.addFreshEntity(new ItemEntity(level, center.x, center.y, center.z, rest));
                }
            }
            send(player, CombatCuePayload.at(CombatCuePayload.Kind.SPOILS, 0, pile.at, count));
            ModCommon.LOGGER.debug("Raiders: {} took a share of {} items at {}", player.getScoreboardName(), count, pile.at);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8f, 0.7f);
        }
    }

    static void send(ServerPlayer player, CombatCuePayload payload) {
        Services.NETWORK.sendIfAccepted(player, payload);
    }

    /** Sends a cue to every player within {@code range} of a point. */
    static void cue(ServerLevel level, Vec3 at, double range, CombatCuePayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) < range * range) {
                send(player, payload);
            }
        }
    }
}
