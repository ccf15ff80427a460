package me.welbevik.unbound.space.rescue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.RescueCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.aboard.Decks;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Passing a player from one ship to another across a short transfer link (the sleeve).
 *
 * <p>Two directions share one protocol: a player can ask to cross into a nearby ship, or a pilot
 * can <i>haul</i> a nearby player over into their own ship. Either way the crossing is refused
 * unless the ships are within range and moving together, and a stranger crossing into someone
 * else's ship needs that ship's people to agree first.
 */
final class Transfer {

    /** How far apart the hulls may sit, edge to edge, for a crossing. */
    static final double RANGE = 16.0;
    /** Relative speed above which a crossing is refused, in blocks/tick. */
    static final double MATCH = 0.3;
    /** How long a traveller waits before the sleeve cycles (~1.6s). */
    static final int SLEEVE_TICKS = 32;

    /** One pending crossing; {@code ask} is {@code 0} when no permission is needed or it was granted. */
    static final class Sleeve {
        final UUID player;
        final UUID from;
        final UUID to;
        final boolean haul;
        int ask;
        long start = -1;

        Sleeve(UUID player, UUID from, UUID to, boolean haul) {
            this.player = player;
            this.from = from;
            this.to = to;
            this.haul = haul;
        }
    }

    private Transfer() {
    }

    /** "Request transfer" from the bay: move the rider across to the given nearby ship. */
    static void request(ServerPlayer player, @Nullable Entity near) {
        // Refused silently unless the rider sits in a ship and the other entity is a distinct ship
        // in the same level.
        if (!(player.getVehicle() instanceof ShipEntity flown)
                || !(near instanceof ShipEntity other) || other == flown || other.level() != flown.level()) {
            return;
        }
        begin(player, flown, other);
    }

    /** Transfer from a deck: cross to whatever hull this ship is nearest. */
    static boolean fromDeck(ServerPlayer player, Decks.Deck deck) {
        // Returns false only when no crossing could be attempted. Once begin runs it returns true,
        // even if begin then refuses over range, speed or permission.
        ShipEntity mine = Boarding.loadedShip(player.level().getServer(), deck);
        if (mine == null || !(mine.level() instanceof ServerLevel level) || !SpaceMap.isSpace(level)) {
            return false;
        }
        ShipEntity nearest = null;
        double best = Double.MAX_VALUE;
        // The 22-block search box is wider than RANGE, so a hull just out of reach is still picked
        // and the player gets the "too far" notice instead of nothing.
        for (ShipEntity ship : level.getEntitiesOfClass(ShipEntity.class,
                mine.getBoundingBox().inflate(22), ship -> ship != mine && ship.isAlive())) {
            double gap = gap(mine, ship);
            if (gap < best) {
                best = gap;
                nearest = ship;
            }
        }
        if (nearest == null) {
            return false;
        }
        begin(player, mine, nearest);
        return true;
    }

    /** Approximate edge-to-edge distance: centre distance minus half of each hull's width. */
    private static double gap(Entity a, Entity b) {
        // Clamped at 0 so overlapping hulls count as touching. Example: centres 30 apart with
        // widths 10 and 6 gives 30 - 5 - 3 = 22, which is beyond RANGE.
        return Math.max(0, a.getBoundingBox().getCenter().distanceTo(b.getBoundingBox().getCenter())
                - a.getBbWidth() * 0.5 - b.getBbWidth() * 0.5);
    }

    private static void begin(ServerPlayer player, ShipEntity from, ShipEntity to) {
        MinecraftServer server = player.level().getServer();
        RescueData data = RescueData.of(server);
        // One sleeve per traveller. A second request while one is pending is ignored without a
        // notice.
        if (data.sleeves.containsKey(player.getUUID())) {
            return;
        }
        if (gap(from, to) > RANGE) {
            Notice.send(player, Notice.Kind.DENY,
                    Rescue.message("transfer_far", Math.round(gap(from, to)), Math.round(RANGE)));
            return;
        }
        // This is relative velocity, so two ships cruising side by side pass. Velocities of +0.2
        // and -0.2 on one axis differ by 0.4, which is above MATCH and refused.
        if (from.getDeltaMovement().subtract(to.getDeltaMovement()).length() > MATCH) {
            Notice.send(player, Notice.Kind.DENY, Rescue.message("transfer_speed"));
            return;
        }
        /* Neither side may be jumping, and the target must not still be assembling. */
        if (to.jumping() || to.kit().assemblyTicks() > 0 || from.jumping()) {
            Notice.send(player, Notice.Kind.DENY, Rescue.message("transfer_busy"));
            return;
        }
        /* Owners and their friends cross freely; anyone else has to be let in by someone aboard. */
        Sleeve sleeve = new Sleeve(player.getUUID(), from.getUUID(), to.getUUID(), false);
        UUID owner = to.kit().owner();
        // A ship with no owner lets anyone cross. Friends are looked up by the target ship's UUID.
        boolean mine = owner == null || owner.equals(player.getUUID())
                || data.friends(to.getUUID()).has(player.getUUID());
        if (!mine) {
            List<ServerPlayer> who = new ArrayList<>();
            // The pilot is asked if there is one. Otherwise the owner is asked, but only if online
            // and either riding the ship or standing on its deck.
            if (to.pilot() instanceof ServerPlayer stick) {
                who.add(stick);
            } else {
                ServerPlayer host = server.getPlayerList().getPlayer(owner);
                if (host != null && (to.getPassengers().contains(host) || aboard(server, to, host))) {
                    who.add(host);
                }
            }
            if (who.isEmpty()) {
                Notice.send(player, Notice.Kind.DENY, Rescue.message("transfer_nobody", to.kit().ownerName()));
                return;
            }
            // The returned id is kept on the sleeve. tick polls it and closes it once the sleeve
            // resolves.
            sleeve.ask = Asks.ask(server, player, who,
                    Rescue.message("ask_board", player.getDisplayName()), 3, to.getUUID(), player.getUUID());
            Notice.send(player, Notice.Kind.CHANNEL, Rescue.message("waiting", who.getFirst().getDisplayName()));
        }
        // Stored only after every check passed, so a refused request leaves nothing behind.
        data.sleeves.put(player.getUUID(), sleeve);
    }

    /** Whether the player is currently on the ship's deck. */
    private static boolean aboard(MinecraftServer server, ShipEntity ship, ServerPlayer player) {
        Decks.Deck deck = Decks.of(server).of(ship.getUUID());
        return deck != null && Boarding.aboard(server, deck).contains(player);
    }

    /** "Haul over" from the pilot seat: offer a nearby free-floating player a crossing into this ship. */
    static void haul(ServerPlayer player, ServerPlayer target) {
        // Only the seated pilot can haul, and only a player who rides nothing and is in the same
        // space level.
        if (!(player.getVehicle() instanceof ShipEntity flown) || flown.pilot() != player
                || target.isPassenger() || target == player
                || target.level() != flown.level() || !SpaceMap.isSpace(flown.level())) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        RescueData data = RescueData.of(server);
        if (data.sleeves.containsKey(target.getUUID())) {
            return;
        }
        /* Reach grows with the pilot's hull width. */
        if (target.distanceTo(flown) > 24.0 + flown.getBbWidth()) {
            Notice.send(player, Notice.Kind.DENY,
                    Rescue.message("too_far", Math.round(target.distanceTo(flown)), Math.round(24d)));
            return;
        }
        // For a haul the source is the traveller themself, so tick checks the player rather than a
        // ship.
        Sleeve sleeve = new Sleeve(target.getUUID(), target.getUUID(), flown.getUUID(), true);
        // The target is always asked, even when they own the ship or are a friend.
        sleeve.ask = Asks.ask(server, player, List.of(target),
                Rescue.message("ask_haul", player.getDisplayName()), 4, flown.getUUID(), target.getUUID());
        data.sleeves.put(target.getUUID(), sleeve);
        Notice.send(player, Notice.Kind.CHANNEL, Rescue.message("waiting", target.getDisplayName()));
    }

    /** Advance the sleeves bound for this ship, and complete those that have nothing left to wait for. */
    static void tick(ServerLevel level, ShipEntity ship, RescueData data) {
        MinecraftServer server = level.getServer();
        // Overworld time is one clock for every dimension, so start and now compare correctly even
        // when the traveller is elsewhere.
        long now = server.overworld().getGameTime();
        Iterator<Sleeve> sleeves = data.sleeves.values().iterator();
        while (sleeves.hasNext()) {
            Sleeve sleeve = sleeves.next();
            // All sleeves live in one map. Each ship's tick handles only those bound for it.
            if (!sleeve.to.equals(ship.getUUID())) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(sleeve.player);
            /* The traveller must still be where the crossing started: free-floating for a haul,
             * otherwise riding the source ship or aboard a deck. */
            Entity from = sleeve.haul ? player : Rescue.find(server, sleeve.from);
            if (player != null && from != null && (sleeve.haul ? !player.isPassenger()
                    : riding(player, from) || Aboard.is(player.level()))) {
                if (sleeve.ask != 0) {
                    Asks.Ask ask = Asks.get(server, sleeve.ask);
                    // A vanished ask, a refusal or an unanswered timeout all end the sleeve. Only
                    // an explicit refusal names who refused.
                    if (ask == null || ask.answer == Boolean.FALSE
                            || (ask.answer == null && Asks.expired(server, ask))) {
                        close(server, sleeve, ask != null && ask.answer == Boolean.FALSE
                                ? Rescue.message("declined", ask.answeredBy)
                                : Rescue.message("no_answer"));
                        sleeves.remove();
                        continue;
                    }
                    // Still unanswered and not expired: keep the sleeve and check again next tick.
                    if (ask.answer != Boolean.TRUE) {
                        continue;
                    }
                    Asks.close(server, sleeve.ask);
                    // Cleared so that later ticks skip the permission step.
                    sleeve.ask = 0;
                }
                if (from.level() != ship.level() && !Aboard.is(player.level())) {
                    close(server, sleeve, Rescue.message("transfer_far", 999, Math.round(RANGE)));
                    sleeves.remove();
                    continue;
                }
                // Start stays -1 until permission is settled. The first pass only stamps the time
                // and plays the cue, so arrival comes at least SLEEVE_TICKS later.
                if (sleeve.start < 0) {
                    sleeve.start = now;
                    Vec3 fromBay = sleeve.haul ? player.getBoundingBox().getCenter() : Rescue.hold((ShipEntity) from);
                    // Masked to the low 24 bits before it goes into the cue.
                    Rescue.cue(level, new RescueCuePayload(7,
                            fromBay, Rescue.hold(ship), ship.form().extras().accent() & 0xFFFFFF,
                            1f, player.getId(), SLEEVE_TICKS));
                    level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                            ModSounds.of("act.rescue.sleeve.out"), SoundSource.PLAYERS, 1f, 1.5f);
                    level.playSound(null, from.getX(), from.getY(), from.getZ(),
                            ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.PLAYERS, 0.8f, 1.8f);
                    continue;
                } else {
                    Vec3 hold = Rescue.hold(ship);
                    /* A traveller in another dimension needs the arrival chunk kept loaded. */
                    boolean away = player.level() != level;
                    if (now - sleeve.start < SLEEVE_TICKS) {
                        // Re-requested every 20 ticks during the cycle, not every tick.
                        if (away && (now - sleeve.start) % 20 == 0) {
                            TransferTick.hold(level, hold.x, hold.z, 4);
                        }
                        continue;
                    }
                    /* Wait a little past the cycle time while that chunk loads, but not forever. */
                    if (away && now - sleeve.start < SLEEVE_TICKS + 60
                            && TransferTick.hold(level, hold.x, hold.z, 4)) {
                        continue;
                    }
                }
                // Removed through the iterator before arrival; removing it from the map directly
                // here would break the iteration.
                sleeves.remove();
                arrive(level, player, ship, sleeve);
                continue;
            }
            /* Traveller gone or no longer in place: drop the sleeve quietly. */
            close(server, sleeve, null);
            sleeves.remove();
        }
    }

    private static boolean riding(Player player, Entity from) {
        return player.getVehicle() == from;
    }

    /** Bring the traveller across and seat them, or put them on the deck. */
    private static void arrive(ServerLevel level, ServerPlayer player, ShipEntity ship, Sleeve sleeve) {
        // Dismount first so the teleport and the later startRiding are not blocked by the old
        // vehicle.
        player.stopRiding();
        Vec3 bay = ship.position();
        // A traveller already within 2 blocks (squared distance 4) of the ship in the same level
        // is not moved.
        if (player.level() != level || player.position().distanceToSqr(bay) > 4) {
            player.teleport(new TeleportTransition(level, Rescue.hold(ship),
                    Vec3.ZERO, ship.getYRot(), 0, TeleportTransition.DO_NOTHING));
        }
        /* A free passenger seat first; the deck is the fallback. */
        boolean seated = ship.getPassengers().size() < ship.form().seats() && player.startRiding(ship);
        if (!seated) {
            Boarding.transfer(player, ship);
        }
        level.playSound(null, bay.x, bay.y, bay.z, ModSounds.of("act.rescue.sleeve.in"),
                SoundSource.PLAYERS, 0.9f, 1.6f);
        Notice.send(player, Notice.Kind.DONE, Rescue.message(seated ? "transferred_seat" : "transferred_deck",
                ShipSalvage.name(ship)));
        ProgressManager.grant(player, sleeve.haul ? "rescue/hauled" : "rescue/transfer");
        ModCommon.LOGGER.debug("Rescue: {} crosses the sleeve into {} {} ({})",
                player.getPlainTextName(), ship.base().id(), ship.getUUID(), seated ? "a seat" : "the deck");
    }

    private static void close(MinecraftServer server, Sleeve sleeve, @Nullable Component scold) {
        // An ask already closed on grant has id 0 and is not closed twice.
        if (sleeve.ask != 0) {
            Asks.close(server, sleeve.ask);
        }
        ServerPlayer player = server.getPlayerList().getPlayer(sleeve.player);
        if (player != null && scold != null) {
            Notice.send(player, Notice.Kind.WARN, scold);
        }
    }

    /** Whether the player may pilot this ship. */
    static boolean mine(ShipEntity bay, Player player) {
        return ShipUpkeep.mayPilot(bay, player);
    }
}
