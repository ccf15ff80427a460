package me.welbevik.unbound.client.space.emitter;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.StationSky;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.network.OwnStationsPayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the emitter: the raisings, rides and flares cued by the server, and the motes
 * they drive.
 */
public final class EmitterClient {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private EmitterClient() {
    }

    /** One raising on this client, timed from {@code start} in game ticks. */
    public record Launch(BlockPos pos, String body, int slot, long start, Vec3 center, int tint) {
        public float ticks(ClientLevel level, float partialTick) {
            // Negative while start is still ahead of the level's clock.
            return level.getGameTime() - start + partialTick;
        }

        public boolean onGround(ClientLevel level) {
            // True when the current dimension is this launch's body.
            SpaceMap.Body body = SpaceMap.bodyOf(level.dimension());
            return body != null && body.id().equals(body());
        }

        /**
         * True when the current dimension is the space dimension of this launch's body.
         */
        public boolean inSpace(ClientLevel level) {
            SpaceMap.Body body = SpaceMap.byId(this.body);
            return body != null && SpaceMap.spaceOf(body).equals(level.dimension());
        }
    }

    private static final List<Launch> LAUNCHES = new ArrayList<>();

    /** This client's tunnel ride; an arrival cue ends it and passes its tint on. */
    public record Ride(boolean up, String body, long start, int tint) {}

    private static @Nullable Ride ride;
    /**
     * Sentinel for "no arrival yet", read by sinceArrival.
     */
    private static long arrived = Long.MIN_VALUE;
    /**
     * Kept until a ride ends with an arrival cue.
     */
    private static int arrivedTint = 0x5CE0E8;

    /** A flare on this client: where and when it starts, its colour, a size and a second point. */
    public record Flare(int kind, Vec3 at, long start, int tint, float size, Vec3 from) {}

    /** Most flares kept at once; the oldest goes first. */
    private static final int FLARE_CAP = 48;
    private static final List<Flare> FLARES = new ArrayList<>();
    /**
     * The dimension FLARES belongs to. Flares from another dimension are never mixed in.
     */
    private static @Nullable ResourceKey<Level> flaresIn;

    public static List<Flare> flares() {
        return FLARES;
    }

    private static void flare(Flare flare) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Entering a new dimension wipes the list. In the same dimension at the cap, only the
        // oldest flare is dropped, so the list never exceeds 48.
        if (FLARES.size() >= FLARE_CAP || !level.dimension().equals(flaresIn)) {
            if (level.dimension().equals(flaresIn)) {
                FLARES.removeFirst();
            } else {
                FLARES.clear();
            }
        }
        flaresIn = level.dimension();
        FLARES.add(flare);
    }

    /** The last harbour report for one station slot. */
    public record Harbour(String body, int slot, int islands, int spared, boolean done, long time) {}

    private static @Nullable Harbour harbour;

    /** The harbour report for this slot, if it is less than 900 ticks from {@code time}. */
    public static @Nullable Harbour harbour(String body, int slot, long time) {
        Harbour harbour = EmitterClient.harbour;
        // The window applies in both directions of time.
        return harbour != null && harbour.body().equals(body) && harbour.slot() == slot
                && Math.abs(time - harbour.time()) < 900L ? harbour : null;
    }

    /**
     * Debris burst at a struck point: shards in the island's colour and embers in the tint, thrown
     * away from the nearest kind-7 flare. Skipped beyond 200 blocks of the camera.
     */
    private static void shards(Vec3 at, int tint) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // Compared squared to avoid a square root.
        if (level == null || client.gameRenderer.mainCamera().position().distanceToSqr(at) > 200.0 * 200.0) {
            return;
        }
        Vec3 out = at;
        {
            double nearest = Double.MAX_VALUE;
            // With no kind-7 flare, out stays at the struck point and the burst goes straight up.
            for (Flare f : FLARES) {
                double d = f.at().distanceToSqr(at);
                if (f.kind() == 7 && d < nearest) {
                    nearest = d;
                    out = f.at();
                }
            }
        }
        int hull = tint;
        {
            DriftLayout layout = RealmLayouts.of(level.dimension());
            if (layout != null) {
                DriftLayout.Island isle = layout.bornOf(layout.cellKey(Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z)));
                // Islands with no layout entry fall back to the tint.
                hull = isle == null ? tint : layout.kind(isle.kind()).color();
            }
        }
        RandomSource random = level.getRandom();
        Vec3 away = at.subtract(out);
        // Also catches a flare within 1 block, where a normalised direction would be unstable.
        Vec3 dir = away.lengthSqr() < 1 ? new Vec3(0, 1, 0) : away.normalize();
        int shards = Quality.particles(26);
        for (int i = 0; i < shards; i++) {
            // Spreads ±7 blocks horizontally and ±3 vertically.
            double x = at.x + (random.nextDouble() - 0.5) * 14;
            double y = at.y + (random.nextDouble() - 0.5) * 6;
            double z = at.z + (random.nextDouble() - 0.5) * 14;
            double s = 0.12 + random.nextDouble() * 0.3;
            // Every third particle is an ember in the tint. The rest are shards in the hull
            // colour.
            boolean ember = i % 3 == 0;
            level.addParticle(new BossParticle(
                            ember ? BossParticle.Kind.EMBER : BossParticle.Kind.SHARD,
                            ember ? tint : hull, ember ? 1.6f : 1.4f + random.nextFloat() * 1.6f),
                    x, y, z, dir.x * s + (random.nextDouble() - 0.5) * 0.16,
                    dir.y * s + random.nextDouble() * 0.14, dir.z * s + (random.nextDouble() - 0.5) * 0.16);
        }
    }

    static {
        // Runs once, when this class is first loaded.
        EmitterStage.init();
    }

    /** Stores the owned stations and drops the sky cache of each one returned. */
    public static void stations(OwnStationsPayload payload) {
        for (String id : OwnStations.receive(payload.stations())) {
            StationSky.forget(id);
        }
    }

    /** Routes a cue to the tracker behind it. */
    public static void cue(EmitterCuePayload payload) {
        // Each kind packs different meanings into pos, slot and center. Kinds 2 and 3 start a ride
        // up or down. Kind 4 ends a ride. Kind 8 is a harbour report. The remaining kinds listed
        // here add flares.
        switch (payload.kind()) {
            case 0 -> launch(payload.pos(),
                    payload.body(), payload.slot(), payload.start(), payload.center());
            case 1 ->
                    LAUNCHES.removeIf(launch -> launch.pos().equals(payload.pos())
                            && launch.body().equals(payload.body()));
            // A new ride replaces any running one.
            case 2, 3 -> ride = new Ride(
                            payload.kind() == 2,
                            payload.body(), payload.start(),
                            EmitterRules.colour(SpaceMap.byId(payload.body())));
            case 4 -> {
                if (ride != null) {
                    FlightFx.jumpExit();
                }
                arrived = payload.start();
                // An arrival with no ride keeps the previous tint.
                arrivedTint = ride == null ? arrivedTint : ride.tint();
                ride = null;
            }
            // The flare's size comes from center.x.
            case 5 -> flare(new Flare(payload.kind(),
                    Vec3.atCenterOf(payload.pos()), payload.start(),
                    EmitterRules.colour(SpaceMap.byId(payload.body())), (float) payload.center().x,
                    Vec3.atCenterOf(payload.pos())));
            case 6 -> {
                flare(new Flare(payload.kind(), Vec3.atCenterOf(payload.pos()), payload.start(),
                        EmitterRules.colour(SpaceMap.byId(payload.body())), 14.0f,
                        payload.center()));
                shards(Vec3.atCenterOf(payload.pos()),
                        EmitterRules.colour(SpaceMap.byId(payload.body())));
            }
            // The flare's size comes from center.y. The second point keeps center's x and z at
            // height 0.
            case 9 ->
                    flare(new Flare(payload.kind(), Vec3.atCenterOf(payload.pos()), payload.start(),
                            EmitterRules.colour(SpaceMap.byId(payload.body())), (float) payload.center().y,
                            new Vec3(payload.center().x, 0, payload.center().z)));
            // The slot becomes the size, and lifts reads the size as a yaw in degrees.
            case 10 ->
                    flare(new Flare(payload.kind(), payload.center(), payload.start(),
                            EmitterRules.colour(SpaceMap.byId(payload.body())), payload.slot(), payload.center()));
            case 7 -> {
                // Aims at the known station's centre, or stays on the pad when it is unknown.
                OwnStation landing = OwnStations.known(OwnStation.id(payload.body(), payload.slot()));
                flare(new Flare(payload.kind(), Vec3.atCenterOf(payload.pos()), payload.start(),
                        EmitterRules.colour(SpaceMap.byId(payload.body())),
                        (float) Math.max(payload.center().x,
                                Math.max(payload.center().y, payload.center().z)),
                        landing == null ? Vec3.atCenterOf(payload.pos()) : landing.center()));
            }
            case 8 ->
                    harbour = new Harbour(payload.body(), payload.slot(), (int) payload.center().x,
                            (int) payload.center().y, payload.center().z > 0.5, payload.start());
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    /** Starts a raising at {@code pos}; a repeat of the same cue is ignored. */
    public static void launch(BlockPos pos, String body, int slot, long start, Vec3 center) {
        for (Launch launch : LAUNCHES) {
            if (launch.pos().equals(pos) && launch.body().equals(body) && launch.start() == start) {
                return;
            }
        }
        // One raising per emitter: starting anew replaces whatever the pad was showing.
        LAUNCHES.removeIf(launch -> launch.pos().equals(pos) && launch.body().equals(body));
        // Stored immutable so later changes to a mutable pos cannot alter the key that cues match
        // against.
        LAUNCHES.add(new Launch(pos.immutable(), body, slot, start, center,
                EmitterRules.colour(SpaceMap.byId(body))));
    }

    public static List<Launch> launches() {
        return LAUNCHES;
    }

    public static @Nullable Ride ride() {
        return ride;
    }

    /** Ticks since arrival, or {@code MAX_VALUE} when there has been none. */
    public static float sinceArrival(ClientLevel level, float partialTick) {
        // For example, an arrival 10 ticks ago at partial tick 0.25 gives 10.25.
        return arrived == Long.MIN_VALUE ? Float.MAX_VALUE : level.getGameTime() - arrived + partialTick;
    }

    public static int arrivalTint() {
        return arrivedTint;
    }

    /** The live launch armed at {@code pos}, if any. */
    public static @Nullable Launch at(ClientLevel level, BlockPos pos) {
        for (Launch launch : LAUNCHES) {
            // Only launches on the body the client is currently in.
            if (launch.pos().equals(pos) && launch.onGround(level)) {
                return launch;
            }
        }
        return null;
    }

    /**
     * Retires finished raisings, rides and stale flares, and feeds the live ones their effects.
     * Called from the client tick.
     */
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Harbour and arrival state survive having no level. Only clear() resets them.
            LAUNCHES.clear();
            FLARES.clear();
            ride = null;
            return;
        }
        if (!FLARES.isEmpty() && !level.dimension().equals(flaresIn)) {
            FLARES.clear();
        }
        // Uses abs, so a start far in the future is dropped as well.
        if (ride != null && Math.abs(level.getGameTime() - ride.start()) > 80L) {
            ride = null; // a ride whose arrival cue never came must not linger
        }
        if (ride != null && !Minecraft.getInstance().isPaused()) {
            tunnel(level, ride);
        }
        if (!FLARES.isEmpty() && !Minecraft.getInstance().isPaused()) {
            lifts(level);
        }
        if (LAUNCHES.isEmpty()) {
            return;
        }
        // Keeps launches from 40 ticks before their start to 660 ticks after it. The pruning runs
        // even while paused.
        LAUNCHES.removeIf(launch -> launch.ticks(level, 0) > 660.0F
                || launch.ticks(level, 0) < -40.0F);
        if (Minecraft.getInstance().isPaused()) {
            return; // the motes stop while the game is paused
        }
        for (Launch launch : LAUNCHES) {
            if (launch.onGround(level)) {
                EmitterFx.tick(level, launch);
            }
        }
    }

    /** Feeds the flight tunnel effect for the first 46 ticks of a ride. */
    private static void tunnel(ClientLevel level, Ride ride) {
        float age = level.getGameTime() - ride.start();
        // Age is whole ticks because partialTick is not added.
        if (age < 0 || age > 46) {
            return;
        }
        int warmup = 26;
        // For example, age 13 gives sprint 0.5 and a speed of 70.
        float sprint = Math.min(1.0f, age / warmup);
        FlightFx.Feed feed = FlightFx.feed();
        feed.craft = null;
        feed.speed = 20.0 + 100.0 * sprint;
        feed.cruise = 30;
        feed.boost = 60;
        feed.boosting = true;
        feed.space = false;
        feed.landed = false;
        feed.toSpace = ride.up() ? sprint : 1 - sprint;
        // Altitude climbs on the way up and falls on the way down.
        feed.altitude = 60.0 + 600.0 * (ride.up() ? sprint : 1 - sprint);
        // Charge fills over 6 ticks. Progress starts at tick 5 and is full at tick 35.
        feed.jumpCharge = Math.min(1, age / 6f);
        feed.jumpProgress = Math.max(0, Math.min(1, (age - 5) / 30f));
        feed.road = FlightFx.Road.PLANETS;
        feed.hull = 1;
        feed.sun = null;
        feed.reentry = 0;
        // Forces full alpha onto the RGB tint.
        feed.atmosphere = 0xFF000000 | ride.tint();
        feed.roll = 0;
        // The passage fires once, on the tick after the ride starts.
        if (age == 1) {
            FlightFx.passage(feed.road, ride.tint(), 0.7f);
        }
    }

    /**
     * Where a lifting drone's nozzle on {@code side} (-1 or 1) sits at {@code ramp} (0–1) through
     * its climb, turned by the flare's size as a yaw in degrees.
     */
    public static Vec3 droneNozzle(Flare flare, float ramp, int side) {
        double yaw = Math.toRadians(flare.size());
        // At ramp 0, sink is 0.109375, reach 0.875 and offset ±0.21875. At ramp 1 all three are 0,
        // so both nozzles meet 5.2 blocks above the flare.
        double sink = 0.109375 * (1.0 - ramp);
        double reach = 8.0 * sink;
        double offset = 2.0 * side * sink;
        return flare.at().add(Math.sin(yaw) * reach + Math.cos(yaw) * offset, 5.2F * ramp - sink,
                -Math.cos(yaw) * reach + Math.sin(yaw) * offset);
    }

    /** Exhaust from both nozzles of each lift flare (kind 10) within range of the camera. */
    private static void lifts(ClientLevel level) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        RandomSource random = level.getRandom();
        double far = Quality.far(48.0);
        for (Flare flare : FLARES) {
            if (flare.kind() != 10) {
                continue;
            }
            float age = level.getGameTime() - flare.start();
            int length = 30;
            // Each lift plays for 30 ticks, and only within Quality.far(48) of the camera.
            if (age < 0 || age > length || camera.distanceToSqr(flare.at()) > far * far) {
                continue;
            }
            float ramp = age / length;
            float fade = 1.0f - ramp;
            double yaw = Math.toRadians(flare.size());
            // Points mostly down, tilted away from the nozzles' forward direction.
            Vec3 exhaust = new Vec3(Math.sin(yaw) * 0.55, -1.0, -Math.cos(yaw) * 0.55).normalize();
            int puffs = Quality.particles(4);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 nozzle = droneNozzle(flare, ramp, side);
                for (int i = 0; i < puffs; i++) {
                    // The first puff on each side is a slower, tighter core.
                    boolean core = i == 0;
                    double speed = (core ? 0.3 : 0.32 + random.nextDouble() * 0.16) * (0.45 + 0.55 * fade);
                    double jitter = core ? 0.012 : 0.04;
                    level.addParticle(new BossParticle(BossParticle.Kind.MOTE, core ? 15925247 : 5235711,
                                    (core ? 0.8f : 1.1f) * (0.4f + 0.6f * fade)), nozzle.x, nozzle.y, nozzle.z,
                            exhaust.x * speed + random.nextGaussian() * jitter,
                            exhaust.y * speed + random.nextGaussian() * jitter * 0.5,
                            exhaust.z * speed + random.nextGaussian() * jitter);
                }
                if (Quality.particle(random) && random.nextInt(3) == 0) {
                    level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 12124146, 0.9f * fade + 0.3f),
                            nozzle.x, nozzle.y, nozzle.z, exhaust.x * 0.3 + random.nextGaussian() * 0.06,
                            exhaust.y * 0.3, exhaust.z * 0.3 + random.nextGaussian() * 0.06);
                }
            }
            // Only during the first 8 ticks of the lift.
            if (age < 8.0f) {
                // A ring of dust kicked up from the pad as the lift starts.
                double y = flare.at().y - 0.65625 + 0.08;
                int dust = Quality.particles(6);
                for (int i = 0; i < dust; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double speed = 0.2 + random.nextDouble() * 0.12;
                    level.addParticle(new BossParticle(BossParticle.Kind.MOTE, i % 3 == 0 ? 12580095 : 9414318,
                                    1.1f), flare.at().x + Math.cos(angle) * 0.5, y, flare.at().z + Math.sin(angle) * 0.5,
                            Math.cos(angle) * speed, 0.01, Math.sin(angle) * speed);
                }
            }
        }
    }

    /** Forgets everything this client tracked. */
    public static void clear() {
        LAUNCHES.clear();
        FLARES.clear();
        harbour = null;
        ride = null;
        arrived = Long.MIN_VALUE;
        // Also drops the owned stations.
        OwnStations.clear();
    }
}
