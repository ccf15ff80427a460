package me.welbevik.unbound.space.aboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.DeckCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModDecks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyage;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.ShipBeaconItem;
import me.welbevik.unbound.space.ship.ShipMenu;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Moves players between ships and their decks in the pocket dimension: boarding, taking the
 * helm, leaving through the hatch, using the deck fixtures, and clearing a deck when its ship
 * is gone.
 */
public final class Boarding {
    /** Ticks between scheduling a transfer and carrying it out. */
    public static final int DELAY = 8;

    /** How long a player sent to the helm waits for the ship to load before giving up. */
    private static final int SEAT_PATIENCE = 120;

    /** How many ticks past due a transfer keeps holding for its destination to load before it
     *  goes anyway. */
    private static final int HOLD = 36;

    /** The deck fixtures a player can use. */
    public enum Fixture {
        HELM,
        HATCH,
        HOLD,
        CHART,
        MODULES,
        /** Sleep through the rest of a voyage ({@link #sleep}). */
        BUNK;

        /** The fixtures that show information. */
        public boolean display() {
            return this == CHART || this == MODULES;
        }
    }

    private enum Move {
        /** Into the ship's deck in the pocket dimension. */
        TO_DECK,
        /** From the deck into the ship's seat. */
        TO_HELM,
        /** From the deck out through the hatch. */
        TO_GROUND
    }

    /**
     * due is the game time at which the move may run.
     */
    private record Pending(Move move, UUID ship, long due) {
    }

    /** A player sent to the helm whose ship is not in reach yet, waiting until the given game
     *  time. */
    private record Seat(UUID ship, long until) {
    }

    /** Where a transfer lands: the level, the point, and how far around it has to be loaded. */
    private record Place(ServerLevel level, Vec3 at, double reach) {
    }

    /**
     * Keyed by player UUID and kept only in memory; left() clears a player's entries.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Seat> SEATS = new HashMap<>();

    /** Players asleep in a bunk, by the game time they lay down. Not persisted. */
    private static final Map<UUID, Long> SLEEPERS = new HashMap<>();

    private Boarding() {
    }

    private static Component message(final String key, final Object... args) {
        return Component.translatable("aboard.unbound." + key, args);
    }

    /** Moves the pilot from the cockpit onto the deck, unless the ship is jumping, still flying
     *  outside space, or towing. */
    public static void fromCockpit(final ServerPlayer player) {
        if (player.getVehicle() instanceof final ShipEntity ship && ship.level() instanceof ServerLevel level) {
            // One transfer at a time; a second request is ignored.
            if (PENDING.containsKey(player.getUUID())) {
                return;
            }
            if (ship.jumping()) {
                Notice.send(player, Notice.Kind.DENY, message("jumping"));
                return;
            }
            if (SpaceMap.isSpace(level) || ship.landed()) {
                // Towing only keeps the pilot off the deck, not other passengers.
                if (Rescue.towing(ship) && ship.pilot() == player) {
                    Notice.send(player, Notice.Kind.DENY, Rescue.message("towing_no_deck"));
                    return;
                }
                schedule(player, Move.TO_DECK, ship, "to_deck");
            } else {
                Notice.send(player, Notice.Kind.DENY, message("land_first"));
            }
        }
    }

    /** Moves a player onto the ship's deck without the cockpit checks. */
    public static void transfer(final ServerPlayer player, final ShipEntity ship) {
        schedule(player, Move.TO_DECK, ship, "to_deck");
    }

    /** Boards a ship from outside through its hatch. Returns whether the interaction was
     *  handled. */
    public static boolean fromGround(final ServerPlayer player, final ShipEntity ship) {
        // False when riding or already moving, so the interaction is left to other handling.
        if (!player.isPassenger() && !PENDING.containsKey(player.getUUID())) {
            if (!ship.landed() && !SpaceMap.isSpace(ship.level())) {
                Notice.send(player, Notice.Kind.DENY, message("hatch_shut_flight"));
                return true;
            }
            if (!mayBoard(player, ship)) {
                Notice.send(player, Notice.Kind.DENY, message("not_yours", ship.kit().ownerName()));
                return true;
            }
            schedule(player, Move.TO_DECK, ship, "to_deck");
            return true;
        }
        return false;
    }

    /** Whether a point relative to the ship lies at its rear, where the hatch is. */
    public static boolean hatch(final ShipEntity ship, final Vec3 relative) {
        final Vec3 forward = Vec3.directionFromRotation(0.0f, ship.getYRot());
        // Dot product of the horizontal offset with the ship's facing; negative means behind its
        // centre. With width 4, the point must lie more than 0.4 blocks behind.
        return relative.x * forward.x + relative.z * forward.z < -0.1 * ship.form().width();
    }

    /** Whether using the hatch with this stack means boarding rather than using a beacon,
     *  refuelling or repairing. */
    public static boolean hatchHand(final ShipEntity ship, final ItemStack held) {
        return !(held.getItem() instanceof ShipBeaconItem)
                && ShipUpkeep.fuelIn(ship, held) == 0
                && !ShipUpkeep.repairs(ship, held);
    }

    /** Whether the player may board: anyone who may pilot, anyone on a ship without owner, and
     *  anyone while the owner rides the ship or stands on its deck. */
    public static boolean mayBoard(final ServerPlayer player, final ShipEntity ship) {
        if (ShipUpkeep.mayPilot(ship, player)) {
            return true;
        }
        final UUID owner = ship.kit().owner();
        if (owner == null) {
            return true;
        }
        for (final Entity passenger : ship.getPassengers()) {
            if (owner.equals(passenger.getUUID())) {
                return true;
            }
        }
        // Last case: the owner is on this ship's deck.
        final Decks.Deck deck = Decks.of(player.level().getServer()).of(ship.getUUID());
        return deck != null && aboard(player.level().getServer(), deck).stream()
                .anyMatch(crew -> owner.equals(crew.getUUID()));
    }

    /** Uses a deck fixture at the given position. */
    public static void use(final ServerPlayer player, final Fixture fixture, final BlockPos pos) {
        // The deck is found from the fixture's position, not the player's.
        final Decks.Deck deck = Decks.of(player.level().getServer()).at(Vec3.atCenterOf(pos));
        if (!Aboard.is(player.level()) || deck == null) {
            return;
        }
        switch (fixture) {
            case HELM -> toHelm(player, deck);
            case HATCH -> toGround(player, deck);
            case HOLD -> {
                ShipMenu.openHold(player, deck.ship(), pos);
                player.level().playSound(null, pos, ModSounds.of("act.ship.hold"), SoundSource.BLOCKS, 0.6f, 1.3f);
            }
            case CHART -> chart(player, deck);
            case MODULES -> DeckStatus.send(player, deck, true);
            case BUNK -> sleep(player, deck);
        }
    }

    /** Schedules the way to the helm, unless the seats are taken or the ship belongs to someone
     *  else who is not flying it. */
    private static void toHelm(final ServerPlayer player, final Decks.Deck deck) {
        if (PENDING.containsKey(player.getUUID())) {
            return;
        }
        if (deck.gone()) {
            evacuate(player, deck, "ship_gone");
            return;
        }
        final ShipEntity ship = loadedShip(player.level().getServer(), deck);
        // An empty ship always has room.
        if (ship != null && !ship.getPassengers().isEmpty() && !hasSeat(ship)) {
            Notice.send(player, Notice.Kind.DENY, message("seat_taken"));
            return;
        }
        final ShipRecords.Entry record = ShipRecords.of(player.level().getServer()).get(deck.ship());
        final UUID owner = record == null ? null : record.owner();
        // Someone else's ship may only be taken over while it has a pilot, or by a player in
        // creative mode.
        if (owner != null && !owner.equals(player.getUUID()) && !player.getAbilities().instabuild
                && (ship == null || ship.pilot() == null)) {
            Notice.send(player, Notice.Kind.DENY, message("helm_owner", record.ownerName()));
            return;
        }
        schedule(player, Move.TO_HELM, deck.ship(), "to_helm");
    }

    /** Schedules the way out through the hatch. In space the spot outside is loaded first and
     *  the hatch is tried again once it is. */
    private static void toGround(final ServerPlayer player, final Decks.Deck deck) {
        if (PENDING.containsKey(player.getUUID())) {
            return;
        }
        if (deck.gone()) {
            evacuate(player, deck, "ship_gone");
            return;
        }
        final MinecraftServer server = player.level().getServer();
        final boolean space = SpaceMap.isSpace(deck.where());
        if (space) {
            final Place place = ground(server, deck);
            // Read as waiting || (place != null && await(...)). A player already waiting goes no
            // further. When the wait starts, the callback runs toGround again later.
            if (TransferTick.waiting(player) || place != null
                    && TransferTick.await(player, place.level(), place.at().x, place.at().z, place.reach(),
                    again -> {
                        final Decks.Deck current = Decks.of(again.level().getServer()).of(deck.ship());
                        // The callback looks up the deck again and needs the player still inside
                        // its box. A player who left the deck during the wait is not sent out.
                        if (current != null && Aboard.is(again.level())
                                && current.box().contains(again.position())) {
                            toGround(again, current);
                        }
                    })) {
                return;
            }
        }
        // In space the hatch is shut when there is no place to stand outside. Elsewhere it is shut
        // while the voyage keeper has adopted the ship.
        if (space ? outside(server, deck) == null : Voyages.of(server).adopted(deck.ship())) {
            if (space && Rescue.deckHatch(player, deck)) {
                return;
            }
            Notice.send(player, Notice.Kind.DENY, message("hatch_shut_space"));
            return;
        }
        final ShipEntity ship = loadedShip(server, deck);
        if (ship != null && !ship.landed() && ship.pilot() != null) {
            Notice.send(player, Notice.Kind.DENY, message("hatch_shut_flight"));
            return;
        }
        schedule(player, Move.TO_GROUND, deck.ship(), "to_ground");
    }

    /** Tells where the ship is headed and when it arrives, or where it is. */
    private static void chart(final ServerPlayer player, final Decks.Deck deck) {
        final Voyage voyage = Voyages.voyageOf(player.level().getServer(), deck.ship());
        final double now = player.level().getGameTime();
        if (voyage != null && !voyage.arrived(now)) {
            // Ticks to seconds at 20 per second.
            final long seconds = Math.round(voyage.remainingTicks(now) / 20.0);
            final long distance = Math.round(voyage.remaining(now));
            // Seconds of the minute, two digits: 125 seconds shows as 2 and "05".
            final String secs = String.format("%02d", seconds % 60L);
            Notice.send(player, Notice.Kind.PROGRESS,
                    voyage.target.isEmpty()
                            ? message("chart_voyage_course", distance, seconds / 60L, secs)
                            : message("chart_voyage", Component.translatable("space.unbound.body." + voyage.target),
                            distance, seconds / 60L, secs));
        } else {
            final SpaceMap.Body body = SpaceMap.isSpace(deck.where())
                    ? SpaceMap.nearest(deck.where(), deck.at())
                    : SpaceMap.bodyOf(deck.where());
            final MutableComponent name = body == null ? Component.literal("\u2014")
                    : Component.translatable("space.unbound.body." + body.id());
            Notice.send(player, Notice.Kind.HINT,
                    message(SpaceMap.isSpace(deck.where()) ? "chart_hold" : "chart_parked", name));
        }
        player.level().playSound(null, deck.helmPos(), ModSounds.of("act.ship.chart"), SoundSource.BLOCKS, 0.25f, 1.8f);
    }

    /** Lies down in the bunk for the rest of a voyage; refused when parked, close to arrival, or
     *  while someone flies the ship. */
    private static void sleep(final ServerPlayer player, final Decks.Deck deck) {
        final MinecraftServer server = player.level().getServer();
        final Voyage voyage = Voyages.voyageOf(server, deck.ship());
        // 600 ticks is 30 seconds. Shorter voyages cannot be slept through, and neither can a
        // parked ship.
        if (voyage == null || voyage.remainingTicks(player.level().getGameTime()) < 600.0) {
            Notice.send(player, Notice.Kind.DENY, message(voyage == null ? "bunk_parked" : "bunk_soon"));
            return;
        }
        if (loadedShip(server, deck) instanceof final ShipEntity ship && !ship.getPassengers().isEmpty()) {
            Notice.send(player, Notice.Kind.DENY, message("bunk_piloted"));
            return;
        }
        SLEEPERS.put(player.getUUID(), player.level().getGameTime());
        Services.NETWORK.sendToPlayer(player, new DeckCuePayload(2, "", ""));
        Notice.send(player, Notice.Kind.HINT, message("bunk_asleep"));
    }

    /** Once everyone on the deck has slept a while, skips the voyage to shortly before arrival
     *  and wakes them. */
    private static void wake(final MinecraftServer server, final Decks.Deck deck, final long now) {
        final List<ServerPlayer> sleepers = aboard(server, deck);
        // Everyone on the deck must be a sleeper who lay down at least 50 ticks ago. An empty deck
        // never wakes anyone.
        if (sleepers.isEmpty() || !sleepers.stream().allMatch(player -> SLEEPERS.containsKey(player.getUUID())
                && now - SLEEPERS.get(player.getUUID()) >= 50L)) {
            return;
        }
        // Leaves the last 100 ticks of the voyage to run.
        final Voyage voyage = Voyages.voyageOf(server, deck.ship());
        long slept = 0L;
        if (voyage != null) {
            // Leaves 100 ticks to run, never negative. Example: 2400 ticks remaining advances the
            // voyage 2300, reported as 1 minute and "55" (2300 / 1200 = 1, 2300 / 20 % 60 = 55).
            slept = Math.max(0L, Math.round(voyage.remainingTicks(now)) - 100L);
            Voyages.setVoyage(server, deck.ship(), voyage.advanced(slept));
        }
        ModCommon.LOGGER.debug("Deck {}: crew of {} slept {} ticks of the voyage",
                deck.zone(), sleepers.size(), slept);
        for (final ServerPlayer player : sleepers) {
            SLEEPERS.remove(player.getUUID());
            Services.NETWORK.sendToPlayer(player, new DeckCuePayload(3, "", ""));
            Notice.send(player, Notice.Kind.DONE, message("bunk_woke",
                    slept / 1200L, String.format("%02d", slept / 20L % 60L)));
            DeckStatus.send(player, deck, false);
        }
    }

    private static void schedule(final ServerPlayer player, final Move move, final ShipEntity ship, final String lang) {
        schedule(player, move, ship.getUUID(), lang);
    }

    /** Queues a move for {@link #DELAY} ticks, starts loading its destination and cues the
     *  client's shutter. */
    private static void schedule(final ServerPlayer player, final Move move, final UUID shipId, final String lang) {
        // Replaces any earlier entry for this player; callers check PENDING first.
        PENDING.put(player.getUUID(), new Pending(move, shipId, player.level().getGameTime() + DELAY));
        final Place place = place(player, move, shipId);
        if (place != null) {
            TransferTick.hold(place.level(), place.at().x, place.at().z, place.reach());
        }
        Services.NETWORK.sendToPlayer(player, new DeckCuePayload(0,
                "aboard.unbound.shutter." + lang, "aboard.unbound.shutter." + lang + "_route"));
    }

    /**
     * Carries out due transfers, seats players waiting for their ship, and checks players on a
     * deck once a second.
     */
    public static void playerTick(final ServerPlayer player) {
        final long now = player.level().getGameTime();
        final Pending pending = PENDING.get(player.getUUID());

        // A transfer more than 100 ticks past due is dropped without moving the player. This is
        // tested first, so a player who stopped ticking for a while never jumps long after asking.
        if (pending != null && now - pending.due() > 100L) {
            // Long overdue: dropped.
            PENDING.remove(player.getUUID());
        } else if (pending != null && now < pending.due()) {
            prebuild(player, pending);
        } else if (pending != null && now >= pending.due()) {
            // Due: waits up to HOLD ticks for the destination to load.
            final Place place = now - pending.due() < HOLD ? place(player, pending.move(), pending.ship()) : null;
            // The move waits while TransferTick.hold returns true, and also for one tick after
            // prebuild builds the deck. On the next tick the deck exists, prebuild returns false,
            // and the move runs.
            if ((place == null
                    || !TransferTick.hold(place.level(), place.at().x, place.at().z, place.reach()))
                    && !prebuild(player, pending)) {
                PENDING.remove(player.getUUID());
                switch (pending.move()) {
                    case TO_DECK -> boardNow(player, pending.ship());
                    case TO_HELM -> helmNow(player, pending.ship());
                    case TO_GROUND -> groundNow(player, pending.ship());
                }
            }
        }
        final Seat seat = SEATS.get(player.getUUID());
        if (seat != null) {
            final boolean onDeck = Aboard.is(player.level());
            final Decks.Deck deck = onDeck ? Decks.of(player.level().getServer()).of(seat.ship()) : null;
            final ShipEntity anchor = deck == null ? null : loadedShip(player.level().getServer(), deck);

            // Seated directly when the ship is in the player's level and within 48 blocks,
            // compared squared.
            if (player.level().getEntity(seat.ship()) instanceof ShipEntity ship && ship.distanceToSqr(player) < 48.0 * 48.0) {
                SEATS.remove(player.getUUID());
                seat(player, ship);
            } else if (anchor != null && anchor.level() instanceof ServerLevel level) {
                SEATS.remove(player.getUUID());
                // Moved to the ship's level and position first, so the player can mount it from
                // the deck.
                player.teleport(new TeleportTransition(level, anchor.position(), Vec3.ZERO,
                        anchor.getYRot(), anchor.getXRot(), TeleportTransition.DO_NOTHING));
                seat(player, anchor);
            } else if (now > seat.until()) {
                SEATS.remove(player.getUUID());
                Notice.send(player, Notice.Kind.DENY, message("ship_not_here"));
                if (onDeck) {
                    Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
                }
            } else if (deck != null && now % 20L == 0L) {
                loadBerth(player.level().getServer(), deck);
            }
        }

        // Adding the entity id spreads the once-a-second checks across ticks instead of running
        // them all on the same tick.
        if ((now + player.getId()) % 20L == 0L && Aboard.is(player.level())) {
            check(player, now);
        }
    }

    /**
     * Builds the missing deck of a pending boarding once its area is ready; returns whether one
     * was built.
     */
    private static boolean prebuild(final ServerPlayer player, final Pending pending) {
        // Only boardings prebuild, and only while TransferTick.shed is set.
        if (pending.move() != Move.TO_DECK || !TransferTick.shed) {
            return false;
        }
        final MinecraftServer server = player.level().getServer();
        final Decks decks = Decks.of(server);
        final ServerLevel aboard = server.getLevel(Aboard.DIMENSION);
        // An existing deck needs no build.
        if (aboard == null || decks.of(pending.ship()) != null) {
            return false;
        }
        // Same ship lookup as boardNow: the ship being ridden, or this ship within 16 blocks.
        final ShipEntity ship = player.getVehicle() instanceof ShipEntity riding && riding.getUUID().equals(pending.ship())
                ? riding
                : player.level().getEntity(pending.ship()) instanceof ShipEntity nearby && nearby.distanceToSqr(player) < 16.0 * 16.0
                ? nearby
                : null;
        // Must match the upcoming spot and 24-block reach used in place() for TO_DECK, or the
        // prebuild waits on a different area.
        final Vec3 arrival = Vec3.atCenterOf(decks.upcoming().offset(16, 0, 16));
        if (ship != null && TransferTick.ready(aboard, arrival.x, arrival.z, 24.0)) {
            return decks.build(server, ship.getUUID(), ship.base().id(),
                    ship.level().dimension(), ship.position()) != null;
        }
        return false;
    }

    /** Where a move lands and how far around it has to be loaded. */
    private static @Nullable Place place(final ServerPlayer player, final Move move, final UUID shipId) {
        final MinecraftServer server = player.level().getServer();
        final Decks decks = Decks.of(server);
        final Decks.Deck deck = decks.of(shipId);
        if (move == Move.TO_DECK) {
            // The existing deck's entry, or the spot the next deck will be built at.
            final ServerLevel aboard = server.getLevel(Aboard.DIMENSION);
            if (aboard == null) {
                return null;
            }
            // An existing deck needs only 4 blocks around its entry loaded; a deck still to be
            // built needs 24 around its future centre.
            return deck != null
                    ? new Place(aboard, deck.entryPoint(), 4.0)
                    : new Place(aboard, Vec3.atCenterOf(decks.upcoming()
                    .offset(16, 0, 16)), 24.0);
        }
        if (deck == null) {
            return null;
        }
        final ShipEntity live = loadedShip(server, deck);
        final Voyage voyage = live == null ? Voyages.voyageOf(server, shipId) : null;
        // The helm needs only the ship's own spot when the ship or its voyage is known; otherwise
        // the area beside the ship.
        final double reach = move == Move.TO_HELM && (live != null || voyage != null) ? 4.0 : beside(deck);
        if (live != null) {
            return live.level() instanceof ServerLevel level ? new Place(level, live.position(), reach) : null;
        }
        final ServerLevel level = server.getLevel(voyage != null ? voyage.space : deck.where());
        if (level != null && !Aboard.is(level.dimension())) {
            // A ship on a voyage is at the voyage's position for that level's current time.
            return new Place(level, voyage != null ? voyage.position(level.getGameTime()) : deck.at(), reach);
        }
        return null;
    }

    /** Reach around a ship: half its width plus room to stand, at most 32 blocks. */
    private static double beside(final Decks.Deck deck) {
        // Example: width 10 gives 10, and width 60 would give 35, capped at 32.
        return Math.min(32.0, ShipCatalog.formOr(deck.form()).width() * 0.5 + 5.0);
    }

    /** Where the ship rests outside the pocket, or null when that is not known. */
    private static @Nullable Place ground(final MinecraftServer server, final Decks.Deck deck) {
        if (Aboard.is(deck.where())) {
            return null;
        }
        final ServerLevel level = server.getLevel(deck.where());
        if (level == null) {
            return null;
        }
        // In space the ship's rest is its berth, which may be unknown while it travels. Elsewhere
        // it is the recorded spot.
        final Vec3 at = SpaceMap.isSpace(deck.where()) ? berth(server, deck, level) : deck.at();
        return at == null ? null : new Place(level, at, beside(deck));
    }

    /** Checks a player on a deck right away. */
    public static void recheck(final ServerPlayer player) {
        if (!player.isRemoved() && Aboard.is(player.level())) {
            check(player, player.level().getGameTime());
        }
    }

    /**
     * Keeps a player on a deck: takes them off when there is no deck or the ship is gone, brings
     * strays back inside, and minds the sleepers ({@link #wake}).
     */
    private static void check(final ServerPlayer player, final long now) {
        final MinecraftServer server = player.level().getServer();
        Aboard.compact(player.level());
        final Decks.Deck deck = Decks.of(server).at(player.position());
        // Read as deck == null || (spectator && outside the box). A spectator with no deck is left
        // alone; anyone else is taken off.
        if (deck == null || player.isSpectator() && !deck.box().contains(player.position())) {
            if (deck == null && !player.isSpectator()) {
                evacuate(player, null, "no_deck");
            }
            return;
        }
        if (deck.gone()) {
            evacuate(player, deck, "ship_gone");
            return;
        }
        if (Rescue.deckStowed(player, deck)) {
            return;
        }
        // A 2-block margin around the box. Flying players are not pulled back.
        if (!deck.box().inflate(2.0).contains(player.position()) && !player.getAbilities().flying) {
            final Vec3 entry = deck.entryPoint();
            player.teleportTo(entry.x, entry.y, entry.z);
            Notice.send(player, Notice.Kind.HINT, message("back_inside"));
        }
        DeckStatus.refresh(player, deck);
        if (SLEEPERS.containsKey(player.getUUID())) {
            // Any sleeper's check may wake the whole crew, so the crew wakes within about a second
            // of the last one qualifying.
            wake(server, deck, now);
            // A sleeper whose crew never all lies down is woken after a while.
            final Long since = SLEEPERS.get(player.getUUID());
            // Null when wake has just removed this player. Otherwise a sleeper left waiting more
            // than 200 ticks for the rest of the crew is woken alone.
            if (since != null && now - since > 200L) {
                SLEEPERS.remove(player.getUUID());
                Services.NETWORK.sendToPlayer(player, new DeckCuePayload(3, "", ""));
                Notice.send(player, Notice.Kind.DENY, message("bunk_alone"));
            }
        }
    }

    private static void boardNow(final ServerPlayer player, final UUID shipId) {
        final ShipEntity ship = player.getVehicle() instanceof ShipEntity riding && riding.getUUID().equals(shipId)
                ? riding
                : player.level().getEntity(shipId) instanceof ShipEntity nearby && nearby.distanceToSqr(player) < 16.0 * 16.0
                ? nearby
                : null;
        if (ship == null || !(ship.level() instanceof ServerLevel level)) {
            Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
            return;
        }
        final MinecraftServer server = level.getServer();
        final Decks decks = Decks.of(server);
        final Decks.Deck deck = decks.build(server, ship.getUUID(), ship.base().id(),
                level.dimension(), ship.position());
        final ServerLevel aboard = server.getLevel(Aboard.DIMENSION);
        if (deck == null || aboard == null) {
            Notice.send(player, Notice.Kind.DENY, message("no_template"));
            Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
            return;
        }

        // In space, a ship nobody else stays aboard is stopped where it is.
        final boolean atHelm = player.getVehicle() == ship;
        final boolean inOrbit = SpaceMap.isSpace(level);
        // At this point a pilot boarding from the cockpit still rides the ship and counts as one
        // passenger. So the ship is only stopped when the boarding player was its sole occupant.
        if (inOrbit && !Autopilot.active(ship) && ship.getPassengers().size() == (atHelm ? 1 : 0)) {
            Autopilot.set(ship, Autopilot.stop(level, ship));
        }

        final Vec3 spawn = deck.entryPoint();
        Aboard.compact(aboard);
        player.teleport(new TeleportTransition(aboard, spawn, Vec3.ZERO,
                deck.facing(), 0.0f, TeleportTransition.DO_NOTHING));
        // A ship left empty on autopilot is handed to the voyage keeper.
        if (atHelm || inOrbit) {
            if (Autopilot.active(ship) && ship.getPassengers().isEmpty()) {
                Voyages.of(server).adopt(ship);
            }
        }
        decks.locate(ship.getUUID(), level.dimension(), ship.position(), ship.getYRot());
        DeckStatus.send(player, deck, false);
        aboard.playSound(null, spawn.x, spawn.y, spawn.z, ModSounds.of("act.ship.board"), SoundSource.PLAYERS, 0.5f, 0.8f);
        ModCommon.LOGGER.debug("Deck {}: {} boards ship {} ({}) from {} at {}",
                deck.zone(), player.getPlainTextName(), ship.base().id(), ship.getUUID(),
                atHelm ? "the cockpit" : "the ground", level.dimension().identifier());
    }

    /**
     * Seats the player in the ship. When it is not loaded, the player is sent beside it, or
     * waits on the deck while its chunks load, for up to {@link #SEAT_PATIENCE} ticks.
     */
    private static void helmNow(final ServerPlayer player, final UUID shipId) {
        final MinecraftServer server = player.level().getServer();
        final Decks.Deck deck = Decks.of(server).of(shipId);
        if (deck == null || !Aboard.is(player.level())) {
            return;
        }
        // A ship the voyage keeper holds is taken from it first; otherwise any loaded copy is
        // used.
        ShipEntity ship = Voyages.of(server).pull(server, shipId);
        if (ship == null) {
            ship = loadedShip(server, deck);
        }
        if (ship != null && ship.level() instanceof ServerLevel level) {
            final Vec3 at = ship.position();
            player.teleport(new TeleportTransition(level, at, Vec3.ZERO, ship.getYRot(), ship.getXRot(),
                    TeleportTransition.DO_NOTHING));
            seat(player, ship);
            return;
        }

        final TeleportTransition route = outside(server, deck);
        // In space with no place to stand, the player stays on the deck while the berth loads.
        // playerTick seats them once the ship appears, for up to SEAT_PATIENCE ticks (6 seconds).
        if (route == null && SpaceMap.isSpace(deck.where()) && loadBerth(server, deck)) {
            SEATS.put(player.getUUID(), new Seat(shipId, player.level().getGameTime() + SEAT_PATIENCE));
            ModCommon.LOGGER.debug("Deck {}: {} waits on the deck for ship {} to load at {} {}",
                    deck.zone(), player.getPlainTextName(), shipId,
                    deck.where().identifier(), deck.at());
            return;
        }
        if (route == null) {
            Notice.send(player, Notice.Kind.DENY, message("ship_not_here"));
            Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
            return;
        }
        player.teleport(route);
        SEATS.put(player.getUUID(), new Seat(shipId, route.newLevel().getGameTime() + SEAT_PATIENCE));
        ModCommon.LOGGER.debug("Deck {}: {} waits for ship {} beside it at {} {}",
                deck.zone(), player.getPlainTextName(), shipId,
                route.newLevel().dimension().identifier(), route.position());
    }

    private static void seat(final ServerPlayer player, final ShipEntity ship) {
        // Fails when the seats are full. The keeper keeps the ship in that case.
        if (!player.startRiding(ship)) {
            Notice.send(player, Notice.Kind.DENY, message("seat_taken"));
            return;
        }
        // Seated: the voyage keeper lets go of the ship.
        if (ship.level() instanceof final ServerLevel level) {
            Voyages.of(level.getServer()).release(ship);
            ModCommon.LOGGER.debug("Deck: {} takes the helm of ship {} at {} {} (autopilot {})",
                    player.getPlainTextName(), ship.base().id(), level.dimension().identifier(),
                    ship.position(), Autopilot.active(ship) ? "on" : "off");
        }
    }

    private static void groundNow(final ServerPlayer player, final UUID shipId) {
        final MinecraftServer server = player.level().getServer();
        final Decks decks = Decks.of(server);
        Decks.Deck deck = decks.of(shipId);
        if (deck == null || !Aboard.is(player.level())) {
            return;
        }

        ShipEntity ship = loadedShip(server, deck);
        // Outside space the keeper is not asked; only a loaded ship refreshes the location.
        if (ship == null && SpaceMap.isSpace(deck.where())) {
            ship = Voyages.of(server).pull(server, shipId);
        }
        // The deck's location is refreshed from the live ship.
        if (ship != null && ship.level() instanceof final ServerLevel level) {
            decks.locate(shipId, level.dimension(), ship.position(), ship.getYRot());
            // Read again so outside() uses the location just refreshed.
            deck = decks.of(shipId);
        }
        final TeleportTransition target = deck == null ? null : outside(server, deck);
        if (deck == null || target == null) {
            Notice.send(player, Notice.Kind.DENY, message("hatch_blocked"));
            Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
            return;
        }
        player.teleport(target);
        final Vec3 out = target.position();
        target.newLevel().playSound(null, out.x, out.y, out.z,
                ModSounds.of("act.ship.ground"), SoundSource.PLAYERS, 0.6f, 0.8f);
        ModCommon.LOGGER.debug("Deck {}: {} leaves through the hatch to {} {} (ship at {}, {})",
                deck.zone(), player.getPlainTextName(), target.newLevel().dimension().identifier(),
                out, deck.at(), ship != null ? "loaded" : "not loaded");
    }

    /** The spot to stand on beside the ship, facing it, or null when there is no room or the
     *  ship's rest is not known. */
    private static @Nullable TeleportTransition outside(final MinecraftServer server, final Decks.Deck deck) {
        final Place place = ground(server, deck);
        if (place == null) {
            return null;
        }
        final ServerLevel level = place.level();
        final ShipForm form = ShipCatalog.formOr(deck.form());
        final boolean berth = SpaceMap.isSpace(deck.where());
        // In space a floor is looked for, elsewhere a spot to stand.
        final Vec3 at = place.at();
        // Only the search differs: a floor in space, a place to stand elsewhere.
        final Vec3 detach = berth
                ? Disembark.floor(level, at, deck.yaw(), form.width(), form.height())
                : Disembark.spot(level, at, deck.yaw(), form.width(), form.height());
        if (detach == null) {
            // A missing floor in space is not logged; only a missing spot elsewhere is.
            if (!berth) {
                ModCommon.LOGGER.warn("Deck {}: no room to stand beside ship {} at {} {}",
                        deck.zone(), deck.ship(), level.dimension().identifier(), at);
            }
            return null;
        }
        // Yaw that faces from the standing spot toward the ship; 57.2957763671875 converts radians
        // to degrees. With the ship straight south (+z), atan2(0, dz) gives 0, which is
        // south-facing yaw.
        final float yaw = (float) (Mth.atan2(-(at.x - detach.x), at.z - detach.z) * 57.2957763671875);
        return new TeleportTransition(level, detach, Vec3.ZERO, yaw, 10.0f,
                TeleportTransition.DO_NOTHING);
    }

    /** Where the ship rests in space: a loaded ship in this level that has arrived, or stands
     *  still without a pilot; an arrived voyage in the deck's level; otherwise the deck's
     *  recorded spot. Null while the ship is on its way. */
    private static @Nullable Vec3 berth(final MinecraftServer server, final Decks.Deck deck, final ServerLevel overworld) {
        final double now = overworld.getGameTime();
        final ShipEntity loaded = loadedShip(server, deck);
        if (loaded != null) {
            final Voyage voyage = Autopilot.voyage(loaded);
            final boolean calmed = voyage != null ? voyage.arrived(now)
                    : loaded.getDeltaMovement().lengthSqr() < 1e-4 && loaded.pilot() == null;
            // A still ship in another level gives no berth here.
            return calmed && loaded.level() == overworld ? loaded.position() : null;
        }
        final Voyage voyage = Voyages.voyageOf(server, deck.ship());
        if (voyage != null) {
            return voyage.arrived(now) && voyage.space.equals(deck.where()) ? voyage.position(now) : null;
        }
        return deck.at();
    }

    /** Loads the chunks around the ship's recorded spot; false when its level is missing or is
     *  the pocket. */
    private static boolean loadBerth(final MinecraftServer server, final Decks.Deck deck) {
        final ServerLevel level = server.getLevel(deck.where());
        if (level == null || Aboard.is(deck.where())) {
            return false;
        }
        // Radius 2 around the chunk of the recorded spot.
        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                ChunkPos.containing(BlockPos.containing(deck.at())), 2);
        return true;
    }

    private static @Nullable TeleportTransition worldSpawn(final MinecraftServer server) {
        final ServerLevel level = server.findRespawnDimension();
        // Width 0.6 and height 0 are passed for the spawn point, where there is no ship.
        final Vec3 at = Disembark.spot(level, Vec3.atBottomCenterOf(level.getRespawnData().pos()), 0.0f, 0.6f, 0.0f);
        return at == null ? null : new TeleportTransition(level, at, Vec3.ZERO, 0.0f, 0.0f,
                TeleportTransition.DO_NOTHING);
    }

    /** Takes a player off the deck, beside the ship if possible and to their respawn point
     *  otherwise, and tells them why. */
    public static void evacuate(final ServerPlayer player, final Decks.@Nullable Deck deck, final String reason) {
        evacuate(player, deck, reason, 2);
    }

    /** {@code rungs}: at 2 the spot beside the ship is loaded first, at 1 the player's home is,
     *  at 0 the player goes at once. */
    private static void evacuate(final ServerPlayer player, final Decks.@Nullable Deck deck,
                                 final String reason, final int rungs) {
        final MinecraftServer server = player.level().getServer();
        // Sleep and pending transfers are cleared before any early return, so a player being taken
        // off is never moved by a stale transfer.
        SLEEPERS.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        // A wait already under way is not doubled. Only rung 0 goes regardless.
        if (rungs > 0 && TransferTick.waiting(player)) {
            return;
        }
        // Rung 2 waits for the spot beside the ship to load and retries at rung 1. Rung 1 tries
        // that spot as it is, otherwise waits for home and retries at 0. Rung 0 uses the respawn
        // point at once.
        final Place place = rungs >= 2 && deck != null ? ground(server, deck) : null;
        if (place != null && TransferTick.await(player, place.level(), place.at().x, place.at().z,
                place.reach(), again -> retry(again, deck, reason, 1))) {
            return;
        }
        TeleportTransition route = deck == null ? null : outside(server, deck);
        if (route == null) {
            if (rungs > 0 && TransferTick.awaitHome(player, again -> retry(again, deck, reason, 0))) {
                return;
            }
            // The respawn point is the last fallback; route is used below without a null check.
            route = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        }
        ModCommon.LOGGER.debug("Deck {}: {} is taken off the deck ({}) to {} {}",
                deck == null ? "-" : deck.zone(), player.getPlainTextName(), reason,
                route.newLevel().dimension().identifier(), route.position());
        player.teleport(route);
        player.sendSystemMessage(message("evacuated_" + reason));
    }

    /** Evacuates again once the wait ends, if the player is still in the pocket. */
    private static void retry(final ServerPlayer player, final Decks.@Nullable Deck deck,
                              final String reason, final int rungs) {
        // The wait may end after the player logged out or already left the pocket.
        if (!player.isRemoved() && Aboard.is(player.level())) {
            evacuate(player, deck, reason, rungs);
        }
    }

    /** When a ship is destroyed, its deck is marked lost so the crew gets taken off. Ships being
     *  stowed are left alone. */
    public static void removed(final ShipEntity ship, final Entity.RemovalReason reason) {
        if (!(ship.level() instanceof ServerLevel level)) {
            return;
        }
        if (reason.shouldDestroy() && !Voyages.stowing(ship)) {
            final MinecraftServer server = level.getServer();
            Voyages.of(server).forget(ship.getUUID());
            final Decks decks = Decks.of(server);
            final Decks.Deck deck = decks.of(ship.getUUID());
            if (deck != null) {
                // The deck records where the ship was destroyed before it is marked lost, so the
                // crew can be put down beside that spot.
                decks.locate(ship.getUUID(), level.dimension(), ship.position(), ship.getYRot());
                decks.lose(ship.getUUID());
                ModCommon.LOGGER.debug("Deck {}: ship {} is gone ({}), the crew will be taken off",
                        deck.zone(), ship.getUUID(), reason);
            }
        }
    }

    /** Clears a ship's deck: the crew is taken off, creatures are moved out, and the items
     *  on the deck are handed back. */
    public static List<ItemStack> dismantle(final MinecraftServer server, final UUID shipId) {
        final List<ItemStack> cargo = new ArrayList<>();
        ShipEntity ship = null;
        for (final ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(shipId) instanceof ShipEntity live && !live.isRemoved()) {
                ship = live;
                break;
            }
        }
        Voyages.of(server).forget(shipId);
        if (ship != null) {
            Autopilot.set(ship, null);
        }
        // Pending transfers to this ship are cancelled.
        for (final var entry : new ArrayList<>(PENDING.entrySet())) {
            if (entry.getValue().ship().equals(shipId)) {
                PENDING.remove(entry.getKey());
                if (server.getPlayerList().getPlayer(entry.getKey()) instanceof final ServerPlayer player) {
                    Services.NETWORK.sendToPlayer(player, new DeckCuePayload(1, "", ""));
                }
            }
        }
        SEATS.entrySet().removeIf(seat -> seat.getValue().ship().equals(shipId));

        final Decks decks = Decks.of(server);
        if (ship != null && ship.level() instanceof ServerLevel world) {
            decks.locate(shipId, world.dimension(), ship.position(), ship.getYRot());
        }
        final Decks.Deck deck = decks.of(shipId);
        if (deck == null) {
            return cargo;
        }
        for (final ServerPlayer passenger : aboard(server, deck)) {
            // Rung 0: the crew leaves at once, since the deck is cleared right after.
            evacuate(passenger, deck, "ship_gone", 0);
        }

        final ServerLevel level = server.getLevel(Aboard.DIMENSION);
        if (level != null) {
            final AABB volume = deck.box();
            // Living creatures go beside the ship or to the world spawn, anything else is killed.
            TeleportTransition exit = outside(server, deck);
            if (exit == null) {
                exit = worldSpawn(server);
            }
            for (final Entity stranded : level.getEntities((Entity) null, volume,
                    candidate -> !(candidate instanceof Player) && !(candidate instanceof ItemEntity))) {
                if (stranded instanceof LivingEntity && exit != null) {
                    stranded.teleport(exit);
                } else {
                    // Anything not alive, or everything when there is nowhere to send it, is
                    // killed.
                    stranded.kill(level);
                }
            }
            for (final ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, volume)) {
                cargo.add(item.getItem().copy());
                item.discard();
            }
            // Container contents are handed back, and the drops of every block that is not
            // part of the deck itself.
            final BlockPos origin = deck.origin();
            // betweenClosed is inclusive, so the far corner is origin + size - 1 on each axis.
            final BlockPos corner = origin.offset(
                    deck.size().getX() - 1, deck.size().getY() - 1, deck.size().getZ() - 1);
            for (final BlockPos spot : BlockPos.betweenClosed(origin, corner)) {
                final BlockState state = level.getBlockState(spot);
                if (state.isAir()) {
                    continue;
                }
                final BlockEntity entity = level.getBlockEntity(spot);
                // The container is emptied before its drops are taken, so contents are handed back
                // once, as separate stacks.
                if (entity instanceof final Container container) {
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        final ItemStack stack = container.removeItemNoUpdate(slot);
                        if (!stack.isEmpty()) {
                            cargo.add(stack);
                        }
                    }
                }
                if (!deckBlock(state)) {
                    cargo.addAll(Block.getDrops(state, level, spot, entity));
                }
            }
            // Cleared in a second pass so every drop is read from an intact deck. Flags 50 are 2 |
            // 16 | 32: update clients, skip neighbour shape updates, suppress drops.
            for (final BlockPos spot : BlockPos.betweenClosed(origin, corner)) {
                level.setBlock(spot, Blocks.AIR.defaultBlockState(), 50);
            }
        }
        // The deck record goes last; deck.zone() below still reads the local copy.
        decks.remove(shipId);
        ModCommon.LOGGER.debug("Deck {}: ship {} is dismantled \u2014 the deck is cleared, {} stacks are handed back",
                deck.zone(), shipId, cargo.size());
        return cargo;
    }

    /** The blocks of the deck itself ({@link ModDecks}), which yield no drops. */
    private static boolean deckBlock(final BlockState state) {
        return ModDecks.all().stream().anyMatch(block -> state.is(block.get()));
    }

    /**
     * Once a second, updates the deck's location and hands the ship to or from the voyage
     * keeper: empty on autopilot it is adopted, with someone aboard it is released.
     */
    public static void watch(final ShipEntity ship) {
        // Same spreading as for players: each ship is handled once every 20 ticks, offset by its
        // id.
        if (!(ship.level() instanceof ServerLevel level) || (ship.tickCount + ship.getId()) % 20 != 0) {
            return;
        }
        final MinecraftServer server = level.getServer();
        final Decks decks = Decks.of(server);
        // Only ships that have a deck are located.
        if (decks.of(ship.getUUID()) != null) {
            decks.locate(ship.getUUID(), level.dimension(), ship.position(), ship.getYRot());
        }
        final Voyages voyages = Voyages.of(server);
        if (Autopilot.active(ship) && ship.getPassengers().isEmpty()) {
            voyages.adopt(ship);
        } else if (voyages.adopted(ship.getUUID()) && !ship.getPassengers().isEmpty()) {
            voyages.release(ship);
        }
    }

    /**
     * Feeds the ship's status to the crew on its deck ({@link DeckStatus#feed}) while someone
     * flies it by hand.
     */
    public static void feed(final ShipEntity ship) {
        // Nothing is fed while on autopilot or with nobody riding.
        if (!(ship.level() instanceof ServerLevel level) || ship.getPassengers().isEmpty()
                || Autopilot.active(ship)) {
            return;
        }
        final Decks.Deck deck = Decks.of(level.getServer()).of(ship.getUUID());
        if (deck == null) {
            return;
        }
        final List<ServerPlayer> crew = aboard(level.getServer(), deck);
        if (!crew.isEmpty()) {
            DeckStatus.feed(crew, ship);
        }
    }

    public static @Nullable ShipEntity loadedShip(final MinecraftServer server, final Decks.Deck deck) {
        // A ship held by the voyage keeper takes precedence over any copy in a level.
        final ShipEntity kept = Voyages.of(server).live(deck.ship());
        if (kept != null) {
            return kept;
        }
        final ServerLevel level = server.getLevel(deck.where());
        if (level != null && level.getEntity(deck.ship()) instanceof ShipEntity ship && !ship.isRemoved()) {
            return ship;
        }
        // Otherwise in any other level.
        for (final ServerLevel other : server.getAllLevels()) {
            if (other == level) {
                continue;
            }
            if (other.getEntity(deck.ship()) instanceof ShipEntity ship && !ship.isRemoved()) {
                return ship;
            }
        }
        return null;
    }

    private static boolean hasSeat(final ShipEntity ship) {
        // Free seats: passengers fewer than the form's seat count.
        return ship.getPassengers().size() < ship.form().seats();
    }

    /** Every player currently on this ship's deck. */
    public static List<ServerPlayer> aboard(final MinecraftServer server, final Decks.Deck deck) {
        final ServerLevel level = server.getLevel(Aboard.DIMENSION);
        // No players in the pocket means an empty crew.
        if (level == null || level.players().isEmpty()) {
            return List.of();
        }
        final List<ServerPlayer> crew = new ArrayList<>();
        for (final ServerPlayer player : level.players()) {
            if (Aboard.zoneOf(player.position()) == deck.zone()) {
                crew.add(player);
            }
        }
        return crew;
    }

    /** Forgets a player's transfers, seat and sleep when they leave. */
    public static void left(final Player player) {
        // Clears all three maps, so nothing runs for a player who comes back later.
        PENDING.remove(player.getUUID());
        SEATS.remove(player.getUUID());
        SLEEPERS.remove(player.getUUID());
    }

}
