package me.welbevik.unbound.space.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Disembark;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * The crew that left the game aboard a craft keeps their seat in it.
 *
 * A player who disconnects while riding a craft leaves a berth behind:
 * while it waits, the craft refuses strangers, and when the player joins
 * again they are put back into their seat. If the craft landed without
 * them they step out beside it; if it is gone they are taken to safety.
 */
public final class Berths extends SavedData {

    /** Ticks after joining during which a berth is acted upon. */
    private static final int WINDOW = 200;

    /** Squared distance the craft may be from its berth to count as there. */
    private static final double MOVED = 256;

    /** Waiting for the player to ride again. */
    private static final int SEAT = 0;
    /** The craft landed without them: they step out where it is. */
    private static final int ASHORE = 1;
    /** The craft was destroyed. */
    private static final int LOST = 2;

    /**
     * What a craft must tell the ledger about itself.
     */
    public interface Craft {
        /** Passenger seats. */
        int berthSeats();

        /** Why it has no room for someone stepping back aboard, as a key
         *  under {@code message.unbound.berth}. */
        String berthTaken(ServerPlayer player);

        /** Whether the other passengers are seated again behind a player
         *  returning to the first seat. */
        default boolean berthOrdered() { return false; }
    }

    /**
     * A berth records the craft's place at the time, and its state is one of SEAT, ASHORE or LOST.
     */
    private record Berth(UUID player, UUID ship, int seat, ResourceKey<Level> dimension, double x, double y, double z,
                        int state) {
        /**
         * Saves without a state load as SEAT.
         */
        static final Codec<Berth> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Berth::player),
                UUIDUtil.CODEC.fieldOf("ship").forGetter(Berth::ship),
                Codec.INT.fieldOf("seat").forGetter(Berth::seat),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Berth::dimension),
                Codec.DOUBLE.fieldOf("x").forGetter(Berth::x),
                Codec.DOUBLE.fieldOf("y").forGetter(Berth::y),
                Codec.DOUBLE.fieldOf("z").forGetter(Berth::z),
                Codec.INT.optionalFieldOf("state", SEAT).forGetter(Berth::state)
        ).apply(instance, Berth::new));

        boolean at(Entity ship) {
            // MOVED is squared, so the craft must be in the same dimension and within 16 blocks.
            return dimension.equals(ship.level().dimension()) && ship.distanceToSqr(x, y, z) < MOVED;
        }

        boolean waits() {
            return state == SEAT;
        }

        /** The same berth with a new state and place. */
        Berth as(int state, ResourceKey<Level> dimension, Vec3 at) {
            return new Berth(player, ship, seat, dimension, at.x, at.y, at.z, state);
        }
    }

    /**
     * A player holds at most one berth. If a saved list holds duplicates, the later entry wins
     * when loading.
     */
    private static final Codec<Berths> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Berth.CODEC.listOf().fieldOf("berths").forGetter(it -> List.copyOf(it.byPlayer.values()))
    ).apply(instance, Berths::new));
    private static final SavedDataType<Berths> TYPE = new SavedDataType<>(ModCommon.id("ship_berths"), Berths::new,
            CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, Berth> byPlayer = new HashMap<>();

    private Berths() {
    }

    private Berths(List<Berth> berths) {
        for (Berth berth : berths) byPlayer.put(berth.player(), berth);
    }

    private static Berths of(MinecraftServer server) {
        // always the overworld's: a berth is global
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    // boardability ////////////////////////////////

    /** Should the ship refuse a stranger? Cheap when nobody ever left. */
    public static boolean held(Entity ship) {
        if (!(ship.level() instanceof ServerLevel level)) return false;
        Berths berths = of(level.getServer());
        // The empty check skips the scan over all berths on servers where nobody has left aboard.
        return !berths.byPlayer.isEmpty() && berths.waits(ship);
    }

    private boolean waits(Entity ship) {
        for (Berth berth : byPlayer.values()) {
            if (!berth.waits() || !berth.ship().equals(ship.getUUID())) continue;
            // A player already back aboard no longer makes the craft refuse others.
            if (aboard(ship, berth.player())) {
                continue; // back in after all
            }
            return true;
        }
        return false;
    }

    private static boolean aboard(Entity ship, UUID player) {
        for (Entity passenger : ship.getPassengers())
            if (passenger.getUUID().equals(player)) return true;
        return false;
    }

    private static int crew(Entity ship) {
        int crew = 0;
        for (Entity passenger : ship.getPassengers())
            if (passenger instanceof ServerPlayer) crew++;
        return crew;
    }

    /** Someone drops out of a player-owned craft. */
    public static void left(Entity ship, ServerPlayer passenger, int seat) {
        if (!(ship.level() instanceof ServerLevel level)) return;
        Berths berths = of(level.getServer());
        var reason = ship.getRemovalReason();
        // A removal that does not destroy the craft, such as unloading, keeps the berth as it is.
        if (reason != null) {
            // The craft itself is being removed: a destroying removal closes the berth.
            if (reason.shouldDestroy()) berths.drop(passenger.getUUID());
            return;
        }
        // A berth is kept only for a disconnect. It is not kept if no players remain aboard and no
        // other berth already waits for this craft.
        if (!passenger.hasDisconnected() || (crew(ship) <= 0 && !berths.waits(ship))) {
            berths.drop(passenger.getUUID());
            return;
        }
        // A negative seat is stored as seat 0.
        berths.put(new Berth(passenger.getUUID(), ship.getUUID(), Math.max(0, seat), level.dimension(),
                ship.getX(), ship.getY(), ship.getZ(), SEAT));
        ModCommon.LOGGER.debug("Berth kept for {} in {} {} (seat {})", passenger.getScoreboardName(),
                ship.getType().toShortString(), ship.getUUID(), seat);
    }

    /** A player is aboard again by their own doing: no berth any more. */
    public static void seated(Entity ship, ServerPlayer passenger) {
        if (!(ship.level() instanceof ServerLevel level)) return;
        of(level.getServer()).drop(passenger.getUUID());
    }

    /** Records the seats of a crewed craft, and moves its waiting berths
     *  along with it. */
    public static void keep(ServerLevel level, Entity ship) {
        Berths berths = of(level.getServer());
        // Only crafts with two or more players, or with a waiting berth, are recorded.
        if (crew(ship) < 2 && (berths.byPlayer.isEmpty() || !berths.waits(ship))) return;
        List<Entity> passengers = ship.getPassengers();
        for (int seat = 0; seat < passengers.size(); seat++) {
            if (!(passengers.get(seat) instanceof ServerPlayer player)) continue;
            Berth berth = berths.byPlayer.get(player.getUUID());
            // An unchanged berth is skipped, so nothing is rebuilt.
            if (berth != null && berth.waits() && berth.ship().equals(ship.getUUID())
                    && berth.seat() == seat && berth.at(ship)) continue;
            berths.put(new Berth(player.getUUID(), ship.getUUID(), seat, level.dimension(),
                    ship.getX(), ship.getY(), ship.getZ(), SEAT));
        }

        // the craft moved away from where its waiting berths were recorded
        for (Berth berth : List.copyOf(berths.byPlayer.values()))
            if (berth.waits() && berth.ship().equals(ship.getUUID()) && !berth.at(ship))
                berths.put(berth.as(SEAT, level.dimension(), ship.position()));
    }

    /** Nobody can be returned to a craft that was destroyed. */
    public static void removed(Entity ship, Entity.RemovalReason reason) {
        // Only a destroying removal turns waiting berths into LOST. Unloading leaves them waiting.
        if (!reason.shouldDestroy() || !(ship.level() instanceof ServerLevel level)) return;
        Berths berths = of(level.getServer());
        for (Berth berth : List.copyOf(berths.byPlayer.values()))
            if (berth.waits() && berth.ship().equals(ship.getUUID()))
                berths.put(berth.as(LOST, level.dimension(), ship.position()));
    }

    /** The craft landed without its absent crew: they will step out at
     *  {@code landAt}. */
    public static void ashore(Entity ship, ServerLevel level, Vec3 landAt) {
        Berths berths = of(level.getServer());
        for (Berth berth : List.copyOf(berths.byPlayer.values())) {
            if (!berth.waits() || !berth.ship().equals(ship.getUUID())) continue;
            if (aboard(ship, berth.player())) continue;
            berths.put(berth.as(ASHORE, level.dimension(), landAt));
        }
    }

    // getting back in //////////////////////////////

    public static void playerTick(ServerPlayer player) {
        // Checks run at ticks 1, 6, 11 and so on up to 196. Tick 196 is the last check, since 196
        // + 5 > 200.
        if (player.tickCount > WINDOW || player.tickCount % 5 != 1) return;

        // a pending notice is shown once the client has loaded, or at the
        // last check of the window at the latest
        Line said = LINES.get(player);
        // A pending notice is sent once the client has loaded, or forced out on that last check.
        if (said != null && (player.connection.hasClientLoaded() || player.tickCount + 5 > WINDOW)) {
            LINES.remove(player);
            Notice.send(player, said.kind(), said.text());
        }

        MinecraftServer server = player.level().getServer();
        Berths berths = of(server);
        Berth berth = berths.byPlayer.get(player.getUUID());
        if (berth == null) return;

        // Riding a Craft leaves the berth in place. Any other vehicle, death or spectating ends
        // it.
        if (player.isPassenger() || !player.isAlive() || player.isSpectator()) {
            // whatever brought them back put them in a seat (or an unknown
            // vehicle); either way the waiting is over
            if (!(player.getVehicle() instanceof Craft)) berths.drop(player.getUUID());
            return;
        }

        // A berth in a dimension that is no longer loaded is dropped without moving the player.
        ServerLevel level = server.getLevel(berth.dimension());
        if (level == null) {
            berths.drop(player.getUUID());
            return;
        }

        // The berth is dropped before the teleport, so this runs only once.
        if (berth.state() == ASHORE) {
            berths.drop(player.getUUID());
            player.teleportTo(level, berth.x(), berth.y(), berth.z(), Set.of(), player.getYRot(), 0, true);
            player.setDeltaMovement(Vec3.ZERO);
            // Clearing the fall distance keeps the teleport from counting as a fall.
            player.fallDistance = 0;
            Flight.ashore(player, level);
            LINES.put(player, new Line(Notice.Kind.HINT, message("ashore")));
            ModCommon.LOGGER.debug("{} is back: the craft has landed without them, they step out beside it",
                    player.getScoreboardName());
            return;
        }

        if (berth.state() == LOST) {
            berths.drop(player.getUUID());
            rescue(player);
            return;
        }

        // Right after joining, the craft may not be loaded yet. The player is held at the berth
        // until it appears or the window ends.
        Entity ship = level.getEntity(berth.ship());
        if (!(ship instanceof Craft craft) || !ship.isAlive()) {
            if (player.tickCount + 5 > WINDOW) {
                // the window is over and the craft is still not there
                berths.drop(player.getUUID());
                rescue(player);
                // this is the last check, so the notice goes out now
                Line lost = LINES.remove(player);
                Notice.send(player, lost.kind(), lost.text());
                return;
            }
            // hold them where the craft was until it loads
            player.teleportTo(level, berth.x(), berth.y(), berth.z(), Set.of(), player.getYRot(),
                    player.getXRot(), true);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            return;
        }

        // Dropped before seating. If the seats are full, the player only gets a notice and is not
        // retried.
        berths.drop(player.getUUID());
        seat(player, ship, craft, berth.seat());
    }

    /** The craft is gone: the player is taken to a safe spot nearby, or to
     *  their respawn position when there is none or they are in space. */
    private static void rescue(ServerPlayer player) {
        // Rescue uses the player's current level, not the berth's dimension.
        ServerLevel home = player.level();

        // Space has no ground to stand on, so a player there always goes to their respawn
        // position.
        Vec3 spot = SpaceMap.isSpace(home) ? null
                : Disembark.spot(home, player.position(), player.getYRot(), 1, 2);
        if (spot != null)
            player.teleportTo(home, spot.x, spot.y, spot.z, Set.of(), player.getYRot(), 0, true);
        else
            player.teleport(player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        LINES.put(player, new Line(Notice.Kind.WARN, message("lost")));
        ModCommon.LOGGER.debug("{} left the game aboard a craft that is gone: taken to safety ({} {})",
                player.getScoreboardName(), player.level().dimension().identifier(), player.blockPosition().toShortString());
    }

    private record Line(Notice.Kind kind, Component text) {}
    /**
     * Weak keys let a player who has gone be released. Pending notices live only in memory and are
     * not saved.
     */
    private static final Map<ServerPlayer, Line> LINES = new WeakHashMap<>();

    private static Component message(String key) {
        return Component.translatable("message.unbound.berth." + key);
    }

    private static void seat(ServerPlayer player, Entity ship, Craft craft, int seat) {
        // Every passenger takes a seat here, not only players.
        if (ship.getPassengers().size() >= craft.berthSeats()) {
            String why = craft.berthTaken(player);
            LINES.put(player, new Line(Notice.Kind.WARN, message(why)));
            ModCommon.LOGGER.debug("{} is back, but the seats of the craft are taken ({})",
                    player.getScoreboardName(), why);
            return;
        }
        // The player is moved to the craft when it is in another level or more than 2 blocks away
        // (4 squared).
        if (player.level() != ship.level() || player.distanceToSqr(ship) > 4) {
            player.teleportTo((ServerLevel) ship.level(), ship.getX(), ship.getY(), ship.getZ(), Set.of(),
                    ship.getYRot(), 0, true);
        }

        // The other riders get off and board again after the player, in their old order, so the
        // player ends up first.
        if (seat == SEAT && craft.berthOrdered()) {
            // the returning player takes the first seat, the others follow
            List<Entity> riders = new ArrayList<>(ship.getPassengers());
            for (Entity rider : riders) rider.stopRiding();
            player.startRiding(ship, true, false);
            for (Entity rider : riders) rider.startRiding(ship, true, false);
        } else {
            player.startRiding(ship, true, false);
        }
        ModCommon.LOGGER.debug("{} is back aboard the {} (seat {})", player.getScoreboardName(),
                ship.getType().toShortString(), seat);
    }

    private void put(Berth berth) {
        // The map is marked dirty only when the stored berth actually changes. Record equality
        // compares every field.
        if (!berth.equals(byPlayer.put(berth.player(), berth))) setDirty();
    }

    private void drop(UUID player) {
        if (byPlayer.remove(player) != null) setDirty();
    }
}
