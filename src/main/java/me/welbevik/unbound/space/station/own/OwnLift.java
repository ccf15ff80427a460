package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.DeckCuePayload;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.emitter.EmitterWork;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlock;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlockEntity;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The lifts between an orbital heart and a player's own station.
 *
 * <p>Going UP a player stands still on an active orbital heart; after a short hold the beam
 * carries them up and sets them down at their station's lift spot. They can be saved mid-beam
 * ({@link #saved}), in which case the record holds the heart.
 *
 * <p>Coming DOWN a player stands still on their station's lift column; the ride takes them to
 * the station's emitter heart, provided that heart is active when they arrive.
 */
public final class OwnLift {

    /** Server ticks of standing before the beam takes the player (1 s). */
    private static final int HOLD = 20;
    /** Ticks of the rise; the shutter cue is sent when it ends. */
    private static final int RISE = 26;
    /** Ticks after the rise before the player may arrive. */
    private static final int SHUT = 8;

    /**
     * A lift mid-flight.
     *
     * @param up    true for the beam up to the station; false for the ride down to the emitter
     * @param to    the space the ride ends in
     * @param at    where the player arrives
     * @param yaw   the heading the player arrives with
     * @param start the game time the ride began
     * @param from  the world position the ride started on
     * @param tint  the station's colour, for the beam and the arrival
     */
    private record Ride(boolean up, ResourceKey<Level> to, Vec3 at, float yaw, long start,
                        Vec3 from, int tint) {}

    /** In-flight rides by player id. */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();

    /** True iff any player is currently riding a lift; lets {@link #tick} and {@link #saved} skip the map. */
    private static volatile boolean riding;
    /** How long each player has stood on a lift: {@code [start, lastSeen, taken, lastCell]}. Weakly keyed by player. */
    private static final Map<ServerPlayer, long[]> STANDING = new WeakHashMap<>();

    private OwnLift() {
    }

    /**
     * Called every tick a player is standing on a lift. Holding still for {@link #HOLD} ticks
     * starts the ride; moving to another cell restarts the hold.
     */
    public static void stand(ServerPlayer player, BlockPos at, boolean up) {
        if (!(player.level() instanceof ServerLevel)) return;
        if (player.isPassenger() || player.isSpectator()) return;
        // A player has at most one ride at a time.
        if (RIDES.containsKey(player.getUUID())) return;
        long now = player.level().getGameTime();
        // The first entry's last-seen is one tick back, so the gap check below passes. Its cell of
        // 0 makes the first call record the cell and return, so the hold counts from the next
        // tick.
        long[] track = STANDING.computeIfAbsent(player, p -> new long[]{now, now - 1, 0, 0});
        // A short gap in the standing is absorbed; only a longer absence resets the hold.
        if (now - track[1] > 5) {
            track[0] = now;
            track[2] = 0;
        }
        track[1] = now;
        // The player's position in 1/8-block cells; any movement restarts the hold.
        long cell = (long) Mth.floor(player.getX() * 8) << 32
            ^ (Mth.floor(player.getZ() * 8) & 0xFFFFFFFFL);
        // Before a ride is taken, any cell change restarts the hold. For example, x 10.3 and z
        // -0.2 give cells 82 and -2, and the -2 is masked to 0xFFFFFFFE in the low half.
        if (cell != track[3]) {
            track[3] = cell;
            if (track[2] == 0) track[0] = now;
            return;
        }
        // Once a ride has been taken, no new hold counts until the player is absent for more than
        // 5 ticks. Arriving sets this flag too, so the player must step off before riding back.
        if (track[2] != 0) return;
        long held = now - track[0];
        // Announce the hold once it has begun.
        if (held == 2) {
            Notice.send(player, Notice.Kind.HINT, EmitterWork.message("lift_hold"));
            player.level().playSound(null, at, ModSounds.of("act.station.lift.ready"),
                SoundSource.BLOCKS, 0.7f, 1.6f);
        }
        if (held < HOLD) return;
        // Set before start so this hold cannot fire twice. It is cleared again below if no ride
        // was recorded.
        track[2] = 1;
        start(player, player.level(), at, up);
        if (!RIDES.containsKey(player.getUUID())) { // the lift refused: wait again
            // The start is pushed HOLD ticks ahead, so held stays negative for a while. A refusal
            // at tick T retries at T + 40 at the earliest, and the hold hint plays again at T +
            // 22.
            track[0] = now + HOLD;
            track[2] = 0;
        }
    }

    /** Forgets a player's lift state; a player leaving mid-beam is put back on the heart. */
    public static void left(ServerPlayer player) {
        STANDING.remove(player);
        Ride lost = RIDES.remove(player.getUUID());
        if (lost == null) return;
        riding = !RIDES.isEmpty();
        // Only a ride up is undone. A player leaving during a ride down stays where they are.
        if (lost.up()) {
            ModCommon.LOGGER.debug("{} left the game in the lift beam (tick {}, {} blocks above the heart): back on the heart",
                player.getScoreboardName(), player.level().getGameTime() - lost.start(),
                Math.round(player.getY() - lost.from().y));
            player.setDeltaMovement(Vec3.ZERO);
            // The start point is the heart's top face: block centre plus 0.5.
            player.setPos(lost.from().x, lost.from().y, lost.from().z);
            player.resetFallDistance();
        }
    }

    /**
     * A short reading of where a player sits with the lift: a ride in flight (and how far in),
     * a standing wait, an arrival, or idle.
     */
    public static String state(ServerPlayer player) {
        Ride ride = RIDES.get(player.getUUID());
        long now = player.level().getGameTime();
        if (ride != null) return (ride.up() ? "up " : "down ") + (now - ride.start());
        long[] standing = STANDING.get(player);
        // The same 5-tick gap rule as stand decides whether the player still counts as standing.
        return standing != null && now - standing[1] <= 5
            ? (standing[2] != 0 ? "arrived" : "standing " + (now - standing[0]))
            : "idle";
    }

    /** A player saved mid-beam is recorded on the heart, not in the air. */
    public static void saved(ServerPlayer player, ValueOutput out) {
        if (!riding) return;
        Ride ride = RIDES.get(player.getUUID());
        if (ride == null || !ride.up()) return; // only a ride up is rewritten
        ModCommon.LOGGER.debug("{} is saved in the lift beam (tick {}, {} blocks above the heart): the record holds the heart",
            player.getScoreboardName(), player.level().getGameTime() - ride.start(),
            Math.round(player.getY() - ride.from().y));
        // These keys overwrite what the player wrote, so a reload puts them on the heart, at rest
        // and with no fall damage.
        out.store("Pos", Vec3.CODEC, ride.from());
        out.store("Motion", Vec3.CODEC, Vec3.ZERO);
        out.putDouble("fall_distance", 0.0);
    }

    private static void start(ServerPlayer player, ServerLevel level, BlockPos at, boolean up) {
        MinecraftServer server = level.getServer();
        OwnStations stations = OwnStations.of(server);
        long now = level.getGameTime();
        if (up) {
            if (!(level.getBlockEntity(at) instanceof OrbitalHeartBlockEntity brain)
                || brain.stage() != OrbitalHeartBlock.Stage.ACTIVE) {
                return;
            }
            OwnStation station = stations.get(brain.station());
            Station species = station == null ? null : Stations.byId(station.id());
            StationLayout layout = species == null ? null : species.layout();
            // A station that is unbuilt or still waiting for its core refuses the lift.
            if (station == null || species == null || layout == null || !station.built()
                || station.pending().contains("core")) {
                Notice.send(player, Notice.Kind.DENY, text("socket_busy"));
                return;
            }
            Vec3 to = species.toWorld(layout.spot("lift"));
            SpaceMap.Body body = SpaceMap.byId(station.body());
            begin(player, level, new Ride(true, species.space(), to, player.getYRot(), now,
                Vec3.atCenterOf(at).add(0, 0.5, 0), EmitterRules.colour(body)), 2, at, station);
            return;
        }
        // The ride goes to the station whose lift column the player stands on.
        OwnStation station = OwnStations.at(level.dimension(), Vec3.atCenterOf(at), 4.0);
        OwnStation built = station == null ? null : stations.get(station.id());
        if (built == null) return;
        Optional<GlobalPos> park = built.emitter();
        // No emitter, or its dimension is not loaded, means the lift is dark and nothing is
        // recorded.
        ServerLevel there = park.isEmpty() ? null : server.getLevel(park.get().dimension());
        if (there == null) {
            Notice.send(player, Notice.Kind.DENY, EmitterWork.message("lift_dark"));
            level.playSound(null, at, ModSounds.of("act.station.lift.dark"),
                SoundSource.BLOCKS, 0.7f, 1.2f);
            return;
        }
        BlockPos emitter = park.get().pos();
        // Keep the emitter's area loaded from the start of the ride.
        ShipTravel.ticket(there, emitter.getX() + 0.5, emitter.getZ() + 0.5);
        begin(player, level, new Ride(false, there.dimension(),
            new Vec3(emitter.getX() + 0.5, emitter.getY() + 1.0, emitter.getZ() + 0.5),
            player.getYRot(), now, Vec3.atCenterOf(at).add(0, 0.5, 0),
            EmitterRules.colour(SpaceMap.byId(built.body()))), 3, emitter, built);
    }

    /** Records the ride and sends its start cue, sounds and ring. */
    private static void begin(ServerPlayer player, ServerLevel level, Ride ride,
                              int kind, BlockPos stand, OwnStation station) {
        // The map entry goes in before the flag is raised, so tick and saved never skip a ride
        // that exists.
        RIDES.put(player.getUUID(), ride);
        riding = true;
        Services.NETWORK.sendToPlayer(player, new EmitterCuePayload(kind, stand,
            station.body(), station.slot(), ride.start(), ride.at()));
        level.playSound(null, player.blockPosition(), ModSounds.of("act.station.lift"),
            SoundSource.PLAYERS, 1.0f, 1.5f);
        level.playSound(null, player.blockPosition(),
            ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), SoundSource.PLAYERS, 1.0f, 0.6f);
        BossParticle disc = new BossParticle(BossParticle.Kind.RING, ride.tint(), 2.4f);
        DungeonFx.emit(level, disc, player.getX(), player.getY() + 0.1, player.getZ(),
            1, 0, 0, 0, 0);
    }

    /** Advances every ride one server tick: rise, hold while the far end loads, then set down. */
    static void tick(MinecraftServer server) {
        if (!riding) return; // nobody is riding a lift: skip the whole map walk
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, Ride> entry : RIDES.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Ride ride = entry.getValue();
            // A missing or removed player is dropped without arriving. Putting them back is left's
            // work.
            if (player == null || !(player.level() instanceof ServerLevel level) || player.isRemoved()) {
                done.add(entry.getKey());
                continue;
            }
            long age = level.getGameTime() - ride.start();
            ServerLevel there = server.getLevel(ride.to());
            // 200 ticks is well past the longest ride (RISE + SHUT + 60 = 94), so a stuck ride is
            // dropped. A negative age, from a clock that went back, is dropped too.
            if (there == null || age < 0 || age > 200) {
                done.add(entry.getKey());
                continue;
            }
            // Keep the destination loaded for as long as the ride lasts.
            if (age % 10 == 0) ShipTravel.ticket(there, ride.at().x, ride.at().z);
            if (age < RISE) {
                if (ride.up()) {
                    // Carry the player up, faster each tick, and pull them back over the heart.
                    double speed = 0.12 + age * 0.035;
                    Vec3 drift = new Vec3(ride.from().x - player.getX(), 0,
                        ride.from().z - player.getZ()).scale(0.25);
                    player.setDeltaMovement(drift.x, speed, drift.z);
                    // Player motion set on the server only reaches the client through this packet.
                    player.connection.send(new ClientboundSetEntityMotionPacket(player));
                    player.resetFallDistance();
                }
                if (age % 3 == 0) {
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, ride.tint(), 1.6f + age * 0.05f),
                        player.getX(), player.getY() + 0.2, player.getZ(), 1, 0, 0, 0, 0);
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.0f),
                        player.getX(), player.getY() + 1.0, player.getZ(), 4, 0.4, 0.9, 0.4, 0);
                }
                continue;
            }
            // The shutter cue is sent once, at the end of the rise.
            if (age == RISE) {
                String shutter = "emitter.unbound.shutter." + (ride.up() ? "up" : "down");
                Services.NETWORK.sendToPlayer(player, new DeckCuePayload(0, shutter, shutter + "_route"));
            }
            // The player is held until the shutter time has passed and, while transfers are
            // shed, until the destination is ready (for a limited time).
            boolean held = age < RISE + SHUT || (TransferTick.shed && age < RISE + SHUT + 60
                && !TransferTick.ready(there, ride.at().x, ride.at().z));
            if (ride.up() && held) {
                player.setDeltaMovement(0, 1.0, 0); // hold in the beam while the area arrives
                player.connection.send(new ClientboundSetEntityMotionPacket(player));
                player.resetFallDistance();
            }
            // held already covers the shutter time, so this is the single arrival gate.
            if (age < RISE + SHUT || held) continue;
            done.add(entry.getKey());
            arrive(player, level, there, ride);
        }
        // Removal happens after the loop, since removing during the entry walk would break the
        // iteration.
        done.forEach(RIDES::remove);
        riding = !RIDES.isEmpty();
    }

    private static void arrive(ServerPlayer player, ServerLevel from, ServerLevel to, Ride ride) {
        // A ride down only lands on an active heart; otherwise the shutter closes and the player stays.
        if (!ride.up()) {
            BlockPos park = BlockPos.containing(ride.at().x, ride.at().y - 0.5, ride.at().z);
            if (!(to.getBlockEntity(park) instanceof OrbitalHeartBlockEntity brain)
                || brain.stage() != OrbitalHeartBlock.Stage.ACTIVE) {
                // The ride is already in done, so returning here ends it with the player left in
                // place.
                Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
                Notice.send(player, Notice.Kind.DENY, EmitterWork.message("lift_dark"));
                return;
            }
        }
        player.setDeltaMovement(Vec3.ZERO);
        // Fall distance is cleared both before and after the teleport, so neither the launch nor
        // the landing counts as a fall.
        player.resetFallDistance();
        player.teleport(new TeleportTransition(to, ride.at(), Vec3.ZERO,
            ride.yaw(), 0, TeleportTransition.DO_NOTHING));
        player.resetFallDistance();
        // Mark the player as already taken so standing on the arrival lift does not start a new ride.
        long arrivedAt = to.getGameTime();
        // Last-seen is now, so the arrival lift sees no gap and the taken flag holds until the
        // player steps away.
        STANDING.put(player, new long[]{arrivedAt, arrivedAt, 1, 0});
        Services.NETWORK.sendToPlayer(player, new EmitterCuePayload(4,
            BlockPos.containing(ride.at()), "", 0, arrivedAt, ride.at()));
        BlockPos on = BlockPos.containing(ride.at());
        to.playSound(null, on, ModSounds.of("act.station.lift.arrive"),
            SoundSource.PLAYERS, 1.0f, 0.8f);
        DungeonFx.emit(to, new BossParticle(BossParticle.Kind.RING, ride.tint(), 3.0f),
            ride.at().x, ride.at().y + 0.1, ride.at().z, 1, 0, 0, 0, 0);
        DungeonFx.emit(to, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.0f),
            ride.at().x, ride.at().y + 1.0, ride.at().z, 24, 0.5, 0.9, 0.5, 0.08);
    }

    private static Component text(String key) {
        return Component.translatable("station.unbound.own." + key);
    }
}
