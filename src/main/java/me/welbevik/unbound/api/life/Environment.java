package me.welbevik.unbound.api.life;

import java.util.Objects;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.life.Air;
import me.welbevik.unbound.life.AirZones;
import me.welbevik.unbound.life.Breathing;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.life.ClimatePlaces;
import me.welbevik.unbound.life.Rooms;
import me.welbevik.unbound.life.ZeroG;
import me.welbevik.unbound.world.Gravity;
import me.welbevik.unbound.world.GravityPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Breathable air and the weather a body lives under.
 */
public final class Environment {
    /**
     * 50 ticks is 2.5 seconds at the game's 20 ticks per second.
     */
    public static final int AIR_HOLD_TICKS = 50;

    /**
     * Upper bound that holdRoomAir clamps any requested room size to.
     */
    public static final int MAX_ROOM = 20000;

    private Environment() {
    }

    /** A world with no breathable air. */
    public static boolean airless(Level level) {
        return Air.airless(level);
    }

    public static boolean breathable(ServerLevel level, Vec3 pos) {
        return Air.breathable(level, pos);
    }

    /** Whether this body is supplied with air. Server side only. */
    public static boolean breathes(LivingEntity living) {
        // Throws IllegalStateException on the client before any air is looked up.
        requireServer(living.level());
        return Breathing.supplied(living);
    }

    public static void holdAirSphere(ServerLevel level, BlockPos seed, Vec3 center, double radius) {
        // The zone is a sphere around center with the given radius, held from seed.
        AirZones.of(level).hold(level, seed, new AirZones.Sphere(center, radius));
    }

    /**
     * Holds air in the room around {@code seed}, its size clamped to 1..{@link #MAX_ROOM}.
     *
     * @return the room's volume, or {@code -1} when it isn't sealed or is larger than the cap
     */
    public static int holdRoomAir(ServerLevel level, BlockPos seed, int limit) {
        // A limit of 0 or below becomes 1, and 50000 becomes 20000.
        int cap = Math.clamp(limit, 1, MAX_ROOM);
        Rooms.Room room = Rooms.of(level).around(level, seed, cap);
        // An open or oversized room also closes whatever zone was held at seed, so no air from an
        // earlier call lingers.
        if (!room.sealed() || room.volume() > cap) {
            AirZones.of(level).close(seed);
            return -1;
        }
        // Only a sealed room within the cap gets its cells held as air.
        AirZones.of(level).hold(level, seed, new AirZones.Room(room.cells()));
        return room.volume();
    }

    /** Drops whatever air is held here. */
    public static void releaseAir(ServerLevel level, BlockPos near) {
        // Both the remembered room and the air zone at this spot are dropped.
        Rooms.of(level).forget(near);
        AirZones.of(level).close(near);
    }

    public static float worldHeat(Level level) {
        return Climate.heat(level);
    }

    public static float acid(Level level) {
        return Climate.acid(level);
    }

    public static float localHeat(ServerPlayer player) {
        return Climate.local(player);
    }

    public static float exposure(ServerPlayer player) {
        return Climate.exposure(player);
    }

    public static float acidity(ServerPlayer player) {
        return Climate.acidity(player);
    }

    public static void addClimateRule(AddonContext owner, ResourceKey<Level> dimension, ClimateRule rule) {
        Addons.open(owner);
        // Checked here so a null rule fails at registration, not when a climate is first read.
        Objects.requireNonNull(rule, "rule");
        ClimatePlaces.addExtra(Objects.requireNonNull(dimension, "dimension"),
                (player, heat) -> {
                    // A null LocalClimate from the rule throws here whenever this place's climate
                    // is read.
                    LocalClimate out = rule.at(player, heat);
                    return new ClimatePlaces.Local(out.heat(), out.share());
                });
    }

    /** Gravity of the dimension itself. */
    public static float gravity(Level level) {
        return Gravity.factor(level);
    }

    /** Gravity at a position. */
    public static float gravity(Level level, Vec3 pos) {
        return Gravity.factor(level, pos);
    }

    /** Gravity felt by this body. */
    public static float gravity(Entity body) {
        return Gravity.factor(body);
    }

    public static boolean weightless(Entity body) {
        return ZeroG.weightless(body);
    }

    /**
     * An area of lighter or heavier pull.
     */
    public static void addGravityPlace(AddonContext owner, ResourceKey<Level> dimension,
                                      Vec3 center, double radius, float factor) {
        Addons.open(owner);
        // Written as a negated test so that a NaN radius or factor is rejected too. A factor of 0
        // is allowed, but a radius of 0 is not.
        if (!(radius > 0 && factor >= 0))
            throw new IllegalArgumentException("Gravity place needs radius > 0 and factor >= 0, got "
                    + radius + ", " + factor);
        GravityPlaces.add(Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(center, "center"), radius, factor);
    }

    /**
     * Package-private so the Spacesuit setters share the same client check.
     */
    static void requireServer(Level level) {
        if (level.isClientSide())
            throw new IllegalStateException("Only on the server side");
    }
}
