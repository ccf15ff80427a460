/*
 * Lets a player summon a ship with a beacon item, choosing between a short flight, when she is
 * close and fit to fly, and a timed far road for everything else. summon works out where the ship
 * is: already recalled, handled by the owner's hangar, loaded, on a voyage, or only known from the
 * records. It then calls begin, or parks a Pending call until her chunk loads. begin sends a close
 * ship to start, which stores a Flight in her kit for fly to follow each tick, and a distant one
 * to depart, which stores a Recall. tick runs per level and drives both the ShipRecords recalls
 * map and the calls map until each ship is loaded and can be brought in.
 */
package me.welbevik.unbound.space.ship;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyage;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.station.order.Gifts;
import me.welbevik.unbound.space.station.order.OrderCatalog;
import me.welbevik.unbound.space.station.own.OwnHangar;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Calling a ship to her owner with a beacon. Close by she flies in herself; farther away she comes by the
 * far road, paid for in fuel and, when the fuel does not cover it, in supplies for a tow.
 */
public final class ShipCall {
        /**
         * The cooldown, in ticks, that summon returns after a close call or a hangar call has
         * started: 600 ticks is 30 seconds at 20 ticks a second.
         */
        public static final int COOLDOWN = 600;
        /**
         * How many ticks a pending call, or a recall that is already due, waits for the ship
         * entity to appear before the player is told she is lost: 100 ticks, or 5 seconds.
         */
        private static final int LOAD_WAIT = 100;
        // Further than this and the ship is moved in closer before she flies the last stretch.
        private static final double FAR = 160.0;
        private static final int REACH = 20;
        /**
         * Height above the site at which a far ship is placed before her last stretch, used only
         * in an atmosphere.
         */
        private static final double DROP_HEIGHT = 56.0;
        /**
         * Horizontal distance from the site, on the side the ship came from, at which a far ship
         * is placed before her last stretch.
         */
        private static final double DROP_AWAY = 72.0;
        /**
         * In a space dimension, a ship farther than this from the player is not called close. In
         * trip it is also the most distance that is cruised; anything past it is paid for in
         * jumps.
         */
        public static final double NEAR = 3000.0;

        /**
         * Supply items charged per 1000 fuel the ship lacks. For example, a shortfall of 2500
         * gives 2500 / 1000 * 6 = 15, rounded up to 15.
         */
        private static final float TOW_PRICE = 6.0F;
        /**
         * The least number of supply items any tow costs, however small the shortfall.
         */
        private static final int TOW_LEAST = 8;

        /**
         * Floor on a trip's fuel price, so even a far-road call between nearby points costs at
         * least 250.
         */
        private static final float CALL_LEAST = 250.0F;
        /**
         * Cooldown returned while summon waits for an unloaded ship's chunk to come in.
         */
        private static final int SKY_TICKS = 120;
        /**
         * Ticks added to a trip for each jump.
         */
        private static final int JUMP_TICKS = 100;

        /**
         * A summons that arrived before the ship was loaded: the captain calls, the chunk comes back. Holds the
         * chunk ticketed while it waits.
         */
        record Pending(UUID player, ResourceKey<Level> dimension, ChunkPos chunk, long since) {
        }

        /** A ship on the far road: who called her, where she left from, when she is due and what she is. */
        record Recall(UUID player, ResourceKey<Level> dimension, ChunkPos chunk, int due, String form) {
        }

        /** What a trip costs in fuel and time, and through which space it goes. */
        record Trip(float fuel, int ticks, ResourceKey<Level> space) {
        }

        /** What bringing her in will burn, what towing her would cost and how much of the supply the player has. */
        record Bill(float fuel, int tow, int have, Item supply) {
        }

        /**
         * A called ship's flight: a cubic curve from where she was, over a climb and an approach point, down
         * to the site, spread over the given number of ticks.
         */
        public record Flight(UUID player, Vec3 from, Vec3 lift, Vec3 approach, Vec3 site, long start, int ticks,
                        boolean land, float yaw) {
                /**
                 * Smoothstep e = 3t² − 2t³ eases the start and end, then a cubic Bézier blends
                 * from, lift, the moved approach point and target. For example, t = 0.5 gives e =
                 * 0.5 and u = 0.5, so the four points weigh 1/8, 3/8, 3/8 and 1/8. At t = 0 the
                 * result is from, and at t = 1 it is target.
                 */
                Vec3 at(float t, Vec3 target) {
                        float e = t * t * (3 - 2 * t);
                        float u = 1.0F - e;
                        // The approach point moves along with the target.
                        Vec3 leg = approach.add(target.subtract(site));
                        // The four Bernstein weights always sum to 1, so the result stays a
                        // weighted average of the control points.
                        return from.scale(u * u * u)
                                        .add(lift.scale(3 * u * u * e))
                                        .add(leg.scale(3 * u * e * e))
                                        .add(target.scale(e * e * e));
                }
        }

        /**
         * Only static methods; no instances.
         */
        private ShipCall() {
        }

        /**
         * True when summon started a call or left one pending, that is, when it returned a
         * positive cooldown.
         */
        public static boolean call(ServerPlayer player, ItemStack beacon, UUID id) {
                return summon(player, beacon, id) > 0;
        }

        /**
         * Returns the beacon cooldown in ticks: COOLDOWN for a close call, the trip length for the
         * far road, SKY_TICKS while waiting for a load, and 0 when nothing was started. The checks
         * run in a fixed order: recall, hangar, then live, voyage or record.
         */
        public static int summon(ServerPlayer player, ItemStack beacon, UUID id) {
                MinecraftServer server = player.level().getServer();
                ShipRecords records = ShipRecords.of(server);
                Recall recall = records.recalls.get(id);
                // A ship already on the far road cannot be called again; the player only gets the
                // time left until she is due.
                if (recall != null) {
                        Notice.send(player, Notice.Kind.PROGRESS, ShipUpkeep.message("beacon_coming",
                                        name(recall.form()), clock(recall.due() - server.getTickCount())));
                        return 0;
                }

                // Taken out of the rescue hold before anything else; if begin refuses the call
                // further down, she is put back.
                ShipEntity held = Rescue.fromHold(player, id);
                // A non-null answer means the hangar dealt with the call: true gives the cooldown
                // and false gives 0. Null falls through to the ordinary call.
                Boolean bay = OwnHangar.summon(player, id);
                if (bay != null) {
                        return bay ? COOLDOWN : 0;
                }

                // A ship can be known three ways: as a live entity in any level, as a record
                // entry, or as an ongoing voyage. The voyage is only looked up when no live entity
                // was found.
                ShipRecords.Entry entry = records.get(id);
                ShipEntity live = find(server, id);
                Voyages voyages = Voyages.of(server);
                Voyage out = live == null ? Voyages.voyageOf(server, id) : null;
                // Past this guard, entry is non-null whenever both live and out are null, which
                // the dimension choice below relies on.
                if (live == null && entry == null && out == null) {
                        Notice.send(player, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                        return 0;
                }

                // The title comes from the live hull, else the record's form, else an empty id.
                Component title = name(live != null ? live.base().id() : entry != null ? entry.form() : "");
                ResourceKey<Level> at = live != null ? live.level().dimension()
                                : out != null ? out.space : entry.dimension();
                // A ship on a voyage is pulled off it before the call.
                if (live == null && out != null) {
                        // The voyage hands back the ship entity. If it gives none, she is handled
                        // below as an unloaded ship.
                        live = voyages.pull(server, id);
                }

                // An active autopilot is switched off and the ship released from her voyage, so
                // the call owns her movement from here.
                if (live != null && Autopilot.active(live)) {
                        // You cannot call a ship out from under someone riding her.
                        if (live.isVehicle()) {
                                Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_busy", title));
                                return 0;
                        }
                        Autopilot.set(live, null);
                        voyages.release(live);
                }

                if (live != null) {
                        // begin chooses between the close flight and the far road and returns the
                        // matching cooldown.
                        int ticks = begin(live, player);
                        // If the call is refused, a ship taken out of the hold goes back into it.
                        if (ticks == 0 && held != null) {
                                Rescue.restow(held);
                        }
                        return ticks;
                }

                // Not loaded: ticket her chunk and wait for her to show up.
                ServerLevel loaded = entry == null ? null : server.getLevel(at);
                // Null when there is no record entry, for instance when a voyage was pulled
                // without giving back an entity, or when the recorded dimension is not loaded on
                // the server.
                if (loaded == null) {
                        Notice.send(player, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                        return 0;
                }

                // The chunk around the recorded position is ticketed with radius 2. tick renews
                // this ticket every 20 ticks while the call waits.
                ChunkPos chunk = ChunkPos.containing(BlockPos.containing(entry.pos()));
                loaded.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, chunk, 2);
                // since is the game time of the ship's own level. tick compares against that same
                // level's time, because it skips calls for other dimensions.
                records.calls.put(id, new Pending(player.getUUID(), at, chunk, loaded.getGameTime()));
                // A player in the same level is not told the ship is being sought; the signal
                // below still plays.
                if (loaded != player.level()) {
                        Notice.send(player, Notice.Kind.PROGRESS, ShipUpkeep.message("beacon_seek", title));
                }
                signal(player, 0x8CF0FF);
                return SKY_TICKS;
        }

        /** Calls a loaded ship again, unless she is already on her way back by the far road. */
        public static void resume(ServerPlayer player, UUID id) {
                ShipEntity ship = find(player.level().getServer(), id);
                if (ship != null && !ShipRecords.of(player.level().getServer()).recalls.containsKey(id)) {
                        begin(ship, player);
                }
        }

        /**
         * Returns COOLDOWN when the close flight starts, 0 on any refusal, or the trip ticks when
         * she takes the far road.
         */
        private static int begin(ShipEntity ship, ServerPlayer player) {
                ShipKit k = ship.kit();

                // Already snug in her cradle: calling her would park her on top of herself.
                Vec3 cradle = OwnHangar.pad(player);
                // Within 20 blocks (400 = 20²) of the player's hangar pad in the same level, the
                // call ends at once with a docked notice.
                if (cradle != null && ship.level() == player.level()
                                && ship.position().distanceToSqr(cradle) < 400.0) {
                        Notice.send(player, Notice.Kind.DONE, ShipUpkeep.message("beacon_docked", name(ship.base().id())));
                        return 0;
                }

                // Taking off only costs fuel when she is landed and on the ground, scaled by the
                // level's gravity.
                float lift = ship.landed() && ship.onGround()
                                ? ShipStats.takeoffCost(ship.form(), Gravity.factor(ship.level())) : 0.0F;
                // Close means the same level, either in an atmosphere or within NEAR in space, not
                // wrecked, and with fuel for the lift. The 0.001 allows for rounding: 99.9995 fuel
                // against a lift of 100 still counts. A wreck or a ship short of fuel takes the
                // far road, where a tow can make up the difference.
                boolean close = ship.level() == player.level()
                                && (!ship.inSpace() || !(ship.position().distanceToSqr(player.position()) > NEAR * NEAR))
                                && !k.wrecked()
                                && !(k.fuel() + 0.001F < lift);
                return close ? (start(ship, player, false) ? COOLDOWN : 0) : depart(ship, player);
        }

        /** The fuel, time and space of the far road between the ship and the player, or null if there is none. */
        static @Nullable Trip trip(ShipEntity ship, ServerPlayer player) {
                ResourceKey<Level> here = ship.level().dimension();
                ResourceKey<Level> there = player.level().dimension();
                ShipForm form = ship.form();
                // The trip's fuel starts with the same takeoff cost begin uses.
                float cost = ship.landed() && ship.onGround()
                                ? ShipStats.takeoffCost(form, Gravity.factor(ship.level())) : 0.0F;
                int ticks = 0;
                double distance;
                ResourceKey<Level> space;

                // Same dimension: the straight distance between the two of you.
                if (here.equals(there)) {
                        distance = ship.position().distanceTo(player.position());
                        // In the same dimension, the trip is billed in the space that holds this
                        // body, or in the dimension itself when it is a space or is not a known
                        // body.
                        SpaceMap.Body body = SpaceMap.isSpace(here) ? null : SpaceMap.bodyOf(here);
                        space = body == null ? here : SpaceMap.spaceOf(body);

                } else {
                        boolean hereSpace = SpaceMap.isSpace(here);
                        boolean thereSpace = SpaceMap.isSpace(there);
                        SpaceMap.Body hereBody = hereSpace ? null : SpaceMap.bodyOf(here);
                        SpaceMap.Body thereBody = thereSpace ? null : SpaceMap.bodyOf(there);
                        // Both ends must be either a space dimension or a known body; anywhere
                        // else has no road.
                        if ((hereSpace || hereBody != null) && (thereSpace || thereBody != null)) {
                                // Where the star drive can make the trip, it sets the price.
                                float hyperdrive = StarDrive.callFuel(ship, player);
                                if (hyperdrive >= 0.0F) {
                                        int slew = Mth.clamp(440, 8 * 20, 120 * 20);
                                        return new Trip(Math.max(CALL_LEAST, cost + hyperdrive),
                                                        slew, SpaceMap.SOLAR_SYSTEM);
                                }

                                ResourceKey<Level> shipSpace = hereSpace ? here : SpaceMap.spaceOf(hereBody);
                                ResourceKey<Level> ourSpace = thereSpace ? there : SpaceMap.spaceOf(thereBody);
                                // Without the star drive, both ends must share one space.
                                if (!shipSpace.equals(ourSpace)) {
                                        return null;
                                }
                                // A body is measured from its center, while a ship or player in
                                // open space is measured from their position.
                                Vec3 a = hereBody == null ? ship.position() : hereBody.center();
                                Vec3 b = thereBody == null ? player.position() : thereBody.center();
                                distance = a.distanceTo(b);
                                space = shipSpace;
                                // Each end on a body adds the time to climb out of it or come down to it.
                                ticks += (hereBody != null ? 120 : 0) + (thereBody != null ? 120 : 0);
                        } else {
                                return null;
                        }
                }

                // Cruise up to NEAR; whatever lies beyond is covered in jumps.
                double speed = Math.max(0.5, form.flight(true).cruisePerTick());
                ticks += (int) (Math.min(distance, NEAR) / speed);
                if (distance > NEAR) {
                        cost += ShipStats.jumpCost(form, distance);
                        ticks += JUMP_TICKS * Mth.ceil(distance / Math.max(1000.0, form.jump()));
                }
                // The time is clamped to between 8 seconds and 2 minutes, and the fuel is raised
                // to at least CALL_LEAST.
                return new Trip(Math.max(CALL_LEAST, cost), Mth.clamp(ticks, 8 * 20, 120 * 20), space);
        }

        /**
         * The ship pays what fuel she has, up to the trip price, and a wreck pays none. A tow is
         * due when she is wrecked or short by more than 1. For example, a wreck on a 400-fuel trip
         * is short 400, giving 400 / 1000 * 6 = 2.4, rounded up to 3 and raised to TOW_LEAST, so
         * 8.
         */
        private static Bill bill(ShipEntity ship, ServerPlayer player, Trip trip) {
                ShipKit k = ship.kit();
                float fuel = k.wrecked() ? 0.0F : Math.min(k.fuel(), trip.fuel());
                float short_ = trip.fuel() - fuel;
                int tow = !k.wrecked() && !(short_ > 1.0F) ? 0
                                : Math.max(TOW_LEAST, Mth.ceil(short_ / 1000.0F * TOW_PRICE));
                // The supply item comes from the order catalog entry for the trip's space, or is
                // stardust when the space has none.
                OrderCatalog.Space space = OrderCatalog.space(trip.space().identifier().getPath());
                Item supply = space == null ? ModItems.STARDUST.get() : BuiltInRegistries.ITEM.getValue(space.supply());
                int have = ShipyardWork.count(player.getInventory(), stack -> stack.is(supply));

                // With this gift the call is free: no fuel and no tow. The supply the player holds
                // is still counted for the notices.
                if (Gifts.has(player, "facetkin")) {
                        return new Bill(0.0F, 0, have, supply);
                }
                return new Bill(fuel, tow, have, supply);
        }

        /**
         * Nothing is charged here. depart only checks that the player could pay now, then books
         * the recall; arrive prices and charges the trip again when she is due.
         */
        private static int depart(ShipEntity ship, ServerPlayer player) {
                ShipKit k = ship.kit();
                Component title = name(ship.base().id());

                if (ShipyardWork.crewed(ship) || k.assembling(ship.level().getGameTime())) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_busy", title));
                        return 0;
                }

                Trip trip = trip(ship, player);
                if (trip == null) {
                        Notice.send(player, Notice.Kind.DENY,
                                        ShipUpkeep.message("beacon_no_road", title, world(ship.level().dimension())));
                        return 0;
                }

                Bill bill = bill(ship, player, trip);
                Component fuelName = bill.supply().getName(new ItemStack(bill.supply()));

                // Creative (instabuild) players may call a tow they cannot pay for.
                if (bill.tow() > bill.have() && !player.getAbilities().instabuild) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message(
                                        k.wrecked() ? "beacon_tow_short_wreck" : "beacon_tow_short", title,
                                        bill.tow(), fuelName, bill.have()));
                        return 0;
                }

                MinecraftServer server = player.level().getServer();
                ServerLevel home = (ServerLevel) ship.level();
                // The ship's chunk is ticketed straight away so she stays loaded. recalls renews
                // the ticket every second until she is due.
                home.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, ship.chunkPosition(), 2);

                // The recall is kept in the records, and her chunk ticketed, until she is due.
                ShipRecords.of(server).recalls.put(ship.getUUID(), new Recall(
                                player.getUUID(), home.dimension(), ship.chunkPosition(),
                                server.getTickCount() + trip.ticks(), ship.base().id()));

                // Fuel is shown in thousands with two decimals. For example, 1234 gives
                // round(123.4) = 123, shown as 1.23.
                Notice.send(player, Notice.Kind.DONE, bill.tow() > 0
                                ? ShipUpkeep.message("beacon_tow", title, clock(trip.ticks()), bill.tow(), fuelName)
                                : ShipUpkeep.message("beacon_way", title, clock(trip.ticks()),
                                                Math.round(bill.fuel() / 10.0F) / 100.0F));
                // Masking with 0xFFFFFF keeps only the low 24 RGB bits of the accent color.
                signal(player, ship.form().extras().accent() & 0xFFFFFF);

                ModCommon.LOGGER.debug("Beacon: ship {} leaves {} for {} in {} ticks, fuel {} of {}, tow {} (has {})",
                                ship.base().id(), home.dimension().identifier().getPath(),
                                player.level().dimension().identifier().getPath(), trip.ticks(),
                                Math.round(bill.fuel()), Math.round(trip.fuel()), bill.tow(), bill.have());
                // The trip's length doubles as the beacon cooldown.
                return trip.ticks();
        }

        /**
         * Handles only the recalls whose ship left from this level. A recall is dropped without
         * notice once its player is offline. While it is counting down, the ETA and the chunk
         * ticket are renewed every 20 ticks.
         */
        private static void recalls(ServerLevel level, Map<UUID, Recall> pending) {
                MinecraftServer server = level.getServer();
                int now = server.getTickCount();
                Iterator<Map.Entry<UUID, Recall>> it = pending.entrySet().iterator();

                while (it.hasNext()) {
                        Map.Entry<UUID, Recall> due = it.next();
                        Recall recall = due.getValue();
                        if (!recall.dimension().equals(level.dimension())) {
                                continue;
                        }
                        ServerPlayer player = server.getPlayerList().getPlayer(recall.player());
                        if (player == null) {
                                it.remove();
                                continue;
                        }
                        int left = recall.due() - now;
                        if (left > 0) {
                                // Once a second: keep her chunk loaded and tell the player how long is left.
                                if (left % 20 == 0) {
                                        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, recall.chunk(), 2);
                                        Notice.send(player, Notice.Kind.CHANNEL,
                                                        ShipUpkeep.message("beacon_eta", name(recall.form()), clock(left)));
                                }
                                continue;
                        }
                        // Once due and loaded, the recall is removed before arrive runs, so a
                        // refusal inside arrive ends the call for good.
                        if (level.getEntity(due.getKey()) instanceof ShipEntity ship) {
                                it.remove();
                                arrive(ship, player);
                                continue;
                        }
                        // The ship had LOAD_WAIT ticks past her due time to load; after that she
                        // is reported lost.
                        if (left < -LOAD_WAIT) {
                                it.remove();
                                Notice.send(player, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                                continue;
                        }
                        // left is zero or negative here; Java's % still gives 0 at each multiple
                        // of 20, so the ticket is renewed once a second while she is overdue.
                        if (left % 20 == 0) {
                                level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, recall.chunk(), 2);
                        }
                }
        }

        // She is due: bill the player and bring her in.
        private static void arrive(ShipEntity ship, ServerPlayer player) {
                ShipKit k = ship.kit();
                Component title = name(ship.base().id());

                // A crewed ship stays where she is. Since the recall is already gone, the player
                // must call again.
                if (ShipyardWork.crewed(ship)) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_busy", title));
                        return;
                }

                // Priced again on arrival.
                Trip trip = trip(ship, player);

                if (trip == null) {
                        Notice.send(player, Notice.Kind.DENY,
                                        ShipUpkeep.message("beacon_no_road", title, world(ship.level().dimension())));
                        return;
                }
                // This bill, not the one from depart, is what is charged, so fuel spent or supply
                // moved in the meantime changes the price.
                Bill bill = bill(ship, player, trip);
                boolean free = player.getAbilities().instabuild;

                if (bill.tow() > bill.have() && !free) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message(
                                        k.wrecked() ? "beacon_tow_short_wreck" : "beacon_tow_short", title,
                                        bill.tow(), bill.supply().getName(new ItemStack(bill.supply())), bill.have()));
                        return;
                }
                // Supply is taken slot by slot until the tow is paid. The check above guarantees
                // enough unless the player is in creative, where nothing is taken.
                if (bill.tow() > 0 && !free) {
                        int need = bill.tow();
                        Inventory inventory = player.getInventory();
                        for (int i = 0; i < inventory.getContainerSize() && need > 0; i++) {
                                ItemStack s = inventory.getItem(i);
                                if (!s.isEmpty() && s.is(bill.supply())) {
                                        int take = Math.min(need, s.getCount());
                                        s.shrink(take);
                                        need -= take;
                                }
                        }
                        inventory.setChanged();
                }
                // Fuel never goes below zero; a wreck's bill has zero fuel, so her tank is
                // untouched.
                k.setFuel(Math.max(0.0F, k.fuel() - bill.fuel()));
                k.charged = true;

                ServerLevel world = player.level();
                boolean towed = k.wrecked();
                // Every dimension other than a space dimension counts as ground to land on.
                boolean lands = !SpaceMap.isSpace(world);
                Vec3 cradle = OwnHangar.dock(player);
                // The goal is the hangar dock if she has one, else a flat site near the player on
                // ground, else a point beside the player in space.
                Vec3 goal = cradle != null ? cradle : lands ? site(world, player, ship.form()) : beside(player, ship.form());
                // A towed wreck, or a ship going to the dock, is set down at the goal instead of
                // flying the last stretch.
                boolean settle = towed || cradle != null;
                float heading = cradle != null ? OwnHangar.dockYaw(player, cradle) : ship.getYRot();

                ShipEntity hull = ship;
                if (ship.level() != world) {
                        // A ship that settles arrives at the goal; one that flies in arrives high above it.
                        Vec3 drop = settle ? goal : goal.add(0, 168.0, 0);
                        TeleportTransition out = new TeleportTransition(world, drop, Vec3.ZERO, heading,
                                        0.0F, TeleportTransition.DO_NOTHING);
                        // teleport across dimensions hands back the ship entity in the new level.
                        // If it does not, she is reported lost and nothing further happens,
                        // although the fee has already been taken.
                        if (!(ship.teleport(out) instanceof ShipEntity arrived)) {
                                Notice.send(player, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                                return;
                        }
                        hull = arrived;
                        // Travel is paused on the newly arrived hull.
                        hull.pauseTravel();
                }
                ModCommon.LOGGER.debug("Beacon: ship {} arrives in {} for {}: fuel -{}, tow {}, wrecked {}, dock {}",
                                hull.base().id(), world.dimension().identifier().getPath(),
                                player.getGameProfile().name(), Math.round(bill.fuel()), bill.tow(), towed,
                                cradle != null);

                // Settling places her straight on the goal and plays the touchdown with a one-tick
                // flight whose points all sit on the goal.
                if (settle) {
                        hull.teleportTo(goal.x, goal.y, goal.z);
                        hull.setYRot(heading);
                        hull.setDeltaMovement(Vec3.ZERO);
                        hull.syncKit(true);
                        touchdown(world, hull, new Flight(player.getUUID(), goal, goal, goal, goal,
                                        world.getGameTime(), 1, lands, heading));
                        Notice.send(player, towed ? Notice.Kind.WARN : Notice.Kind.DONE,
                                        ShipUpkeep.message(towed ? "beacon_towed" : "beacon_docked", title));
                } else {
                        // start gets riding = true so no takeoff fuel is taken again, since the
                        // trip price already included it.
                        hull.syncKit(true);
                        // She flies the last stretch like an ordinary call.
                        start(hull, player, true);
                }
        }

        /**
         * Rounds ticks up to whole seconds and formats them as m:ss. For example, 1210 ticks gives
         * (1210 + 19) / 20 = 61 seconds, shown as 1:01. Negative input shows 0:00.
         */
        private static String clock(int ticks) {
                int total = Math.max(0, (ticks + 19) / 20);
                int minutes = total / 60;
                int seconds = total % 60;
                return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }

        /**
         * Runs once per level per tick. Due recalls are handled first, then pending calls whose
         * ship was unloaded.
         */
        public static void tick(ServerLevel level) {
                ShipRecords records = ShipRecords.of(level.getServer());
                if (!records.recalls.isEmpty()) {
                        recalls(level, records.recalls);
                }

                Map<UUID, Pending> calls = records.calls;
                if (calls.isEmpty()) {
                        return;
                }
                long now = level.getGameTime();
                Iterator<Map.Entry<UUID, Pending>> it = calls.entrySet().iterator();

                while (it.hasNext()) {
                        Map.Entry<UUID, Pending> pending = it.next();
                        Pending call = pending.getValue();
                        if (!call.dimension().equals(level.dimension())) {
                                continue;
                        }
                        ServerPlayer player = level.getServer().getPlayerList().getPlayer(call.player());
                        // Once the ship has loaded and her caller is online, the call is made for
                        // real. A beacon held in either hand that is bound to this ship gets the
                        // resulting cooldown, unless the player is in creative.
                        if (level.getEntity(pending.getKey()) instanceof ShipEntity ship && player != null) {
                                it.remove();
                                int ticks = begin(ship, player);
                                for (InteractionHand hand : InteractionHand.values()) {
                                        ItemStack s = player.getItemInHand(hand);
                                        if (ticks > 0 && s.getItem() instanceof ShipBeaconItem
                                                        && pending.getKey().equals(ShipBeaconItem.ship(s))
                                                        && !player.getAbilities().instabuild) {
                                                player.getCooldowns().addCooldown(s, ticks);
                                        }
                                }

                        } else if (player == null || now - call.since() > LOAD_WAIT) {
                                it.remove();
                                if (player != null) {
                                        Notice.send(player, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                                }

                        } else if ((now - call.since()) % 20 == 0) {
                                level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, call.chunk(), 2);
                        }
                }
        }

        /**
         * Sets up the close flight and stores it in the kit for fly. Returns false with a notice
         * when she is wrecked, ridden, assembling, or short of fuel for takeoff.
         */
        private static boolean start(ShipEntity ship, ServerPlayer player, boolean riding) {
                ShipKit k = ship.kit();
                Component title = name(ship.base().id());

                if (k.wrecked()) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_wreck", title));
                        return false;
                }
                if (ship.isVehicle() || k.assembling(ship.level().getGameTime())) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_busy", title));
                        return false;
                }

                ServerLevel level = (ServerLevel) ship.level();
                ShipForm form = ship.form();
                // riding is true when arrive brings her in, so only an ordinary call pays for the
                // lift here.
                float toLift = !riding && ship.landed() && ship.onGround()
                                ? ShipStats.takeoffCost(form, Gravity.factor(level)) : 0.0F;
                if (k.fuel() + 0.001F < toLift) {
                        Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("beacon_fuel", title));
                        return false;
                }

                boolean atmo = !ship.inSpace();
                Vec3 site = atmo ? site(level, player, form) : beside(player, form);

                // The takeoff fuel is spent before she moves, and the fuel check above keeps it
                // from going below about -0.001.
                k.setFuel(k.fuel() - toLift);
                k.charged = true;

                Vec3 from = ship.position();
                // Horizontal direction from the site back to the ship; behind the player if she is right over it.
                Vec3 off = new Vec3(from.x - site.x, 0.0, from.z - site.z);
                // When she sits right over the site, she is treated as coming from behind the
                // player (yaw + 180°).
                if (off.lengthSqr() < 1.0E-4) {
                        off = Vec3.directionFromRotation(0.0F, player.getYRot() + 180.0F);
                }
                Vec3 dir = off.normalize();
                // A ship more than FAR blocks away is first moved DROP_AWAY out on her own side
                // and, in an atmosphere, DROP_HEIGHT up. That puts her about √(72² + 56²) ≈ 91
                // blocks from the site.
                if (from.distanceTo(site) > FAR) {
                        from = site.add(dir.scale(DROP_AWAY)).add(0, atmo ? DROP_HEIGHT : 0.0, 0);
                        ship.teleportTo(from.x, from.y, from.z);
                }

                // Lift, rise in a wide arc, swing to face the pad, descend.
                Vec3 climb = from.add(0, atmo ? 10.0 : 0.0, 0);
                // The approach point lies 10 + width blocks out from the site on her side, and 14
                // up in an atmosphere.
                Vec3 approach = site.add(dir.scale(10.0 + form.width())).add(0, atmo ? 14.0 : 0.0, 0);
                double miles = from.distanceTo(climb) + climb.distanceTo(approach) + approach.distanceTo(site);
                // Path length over 0.9 blocks a tick, clamped to 70..200 ticks. For example, a
                // 100-block path takes 111 ticks.
                int ticks = Mth.clamp((int) Math.round(miles / 0.9), 70, 200);
                // 57.2957763671875 converts radians to degrees. atan2(dir.x, -dir.z) is the yaw
                // that faces along −dir, the way she travels on her final leg toward the site.
                float heading = (float) (Mth.atan2(dir.x, -dir.z) * 57.2957763671875);
                // fly reads this Flight each tick until it is cleared.
                k.call = new Flight(player.getUUID(), from, climb, approach, site, level.getGameTime(), ticks, atmo, heading);
                ShipRecords.update(ship, true);

                Notice.send(player, Notice.Kind.DONE,
                                ShipUpkeep.message("beacon_call", title, Math.round(ship.position().distanceTo(site))));
                signal(player, form.extras().accent() & 0xFFFFFF);
                return true;
        }

        // Moves a called ship one tick along her flight; false once there is nothing left to fly.
        public static boolean fly(ServerLevel level, ShipEntity ship) {
                ShipKit k = ship.kit();
                Flight pass = k.call;
                if (pass == null) {
                        return false;
                }
                // Riding or wrecking the ship cancels the flight.
                if (ship.isVehicle() || k.wrecked()) {
                        k.call = null;
                        return false;
                }
                // Progress is the share of the flight's ticks elapsed, kept within 0..1. For
                // example, 35 ticks into a 70-tick flight gives 0.5.
                float t = Mth.clamp((float) (level.getGameTime() - pass.start()) / pass.ticks(), 0.0F, 1.0F);
                Vec3 was = ship.position();

                // In space the target follows the player.
                ServerPlayer wanted = level.getServer().getPlayerList().getPlayer(pass.player());
                Vec3 apron = pass.site();
                // The moving target changes only the end point and the approach point (through
                // at); from and lift stay fixed.
                if (!pass.land() && wanted != null && wanted.level() == level) {
                        apron = beside(wanted, ship.form());
                }
                // At the end she is snapped onto the target, the flight is cleared and the
                // touchdown plays.
                if (t >= 1.0F) {
                        ship.setPos(apron);
                        ship.setDeltaMovement(Vec3.ZERO);
                        ship.setYRot(pass.yaw());
                        ship.showFlight(0, pass.land());
                        k.call = null;
                        touchdown(level, ship, pass);
                        // In space, a player floating close by is put aboard.
                        if (!pass.land() && wanted != null && wanted.level() == level && !wanted.isPassenger()
                                        && !wanted.onGround() && wanted.distanceTo(ship) < 12.0F) {
                                wanted.startRiding(ship);
                        }
                        return false;
                }

                // The per-tick step becomes her delta movement, so her motion matches the curve.
                Vec3 p = pass.at(t, apron);
                Vec3 step = p.subtract(was);
                ship.setPos(p);
                ship.setDeltaMovement(step);
                // Looking 0.04 ahead on the curve, she turns toward her travel at up to 6° a tick
                // until t = 0.8. After that she turns to the flight's yaw at up to 4° a tick.
                Vec3 ahead = pass.at(Math.min(1.0F, t + 0.04F), apron).subtract(p);
                if (ahead.horizontalDistanceSqr() > 1.0E-4 && t < 0.8F) {
                        float toward = (float) (Mth.atan2(-ahead.x, ahead.z) * 57.2957763671875);
                        ship.setYRot(Mth.approachDegrees(ship.getYRot(), toward, 6.0F));
                } else {
                        ship.setYRot(Mth.approachDegrees(ship.getYRot(), pass.yaw(), 4.0F));
                }
                // The first argument is 2 before t = 0.45 and 1 after. The second is set only when
                // landing, and only past t = 0.86.
                ship.showFlight(t < 0.45F ? 2 : 1, pass.land() && t > 0.86F);

                // Runes circle the landing site while she comes in.
                if (pass.land() && level.getGameTime() % 8 == 0) {
                        ShipForm form = ship.form();
                        double radius = form.width() * 0.5 + 0.8;
                        int color = form.extras().accent() & 0xFFFFFF;
                        for (int s = 0; s < 6; s++) {
                                double a = Math.PI * s / 3.0 + level.getGameTime() * 0.02;
                                level.sendParticles(new BossParticle(BossParticle.Kind.RUNE, color, 1.2F),
                                                pass.site().x + Math.cos(a) * radius, pass.site().y + 0.05,
                                                pass.site().z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                        }
                }
                return true;
        }

        /**
         * The ring, fume and sounds are placed at the flight's site. The fume and touchdown sound
         * play only when landing, while the beacon sound always plays.
         */
        private static void touchdown(ServerLevel level, ShipEntity ship, Flight pass) {
                ShipForm form = ship.form();
                Vec3 spot = pass.site();
                level.sendParticles(new BossParticle(BossParticle.Kind.RING,
                                form.extras().accent() & 0xFFFFFF, form.width() * 1.4F),
                                spot.x, spot.y + 0.1, spot.z, 1, 0, 0, 0, 0);

                if (pass.land()) {
                        level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 0x8A8070, 1.4F),
                                        spot.x, spot.y + 0.2, spot.z, 10,
                                        form.width() * 0.5, 0.1, form.width() * 0.5, 0.04);
                        level.playSound(null, spot.x, spot.y, spot.z, ModSounds.of("act.ship.touchdown"),
                                        SoundSource.NEUTRAL, 1.6F, 0.5F);
                }
                level.playSound(null, spot.x, spot.y, spot.z,
                                ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), SoundSource.NEUTRAL, 1.0F, 1.5F);
                ShipRecords.update(ship, true);
        }

        /** A square of ground flat enough for a berth, as close to the captain as the terrain allows. */
        static Vec3 site(ServerLevel level, ServerPlayer player, ShipForm form) {
                // side is half the width rounded up, and need is the height rounded up plus one
                // block of clearance.
                int side = Mth.ceil(form.width() * 0.5F);
                int need = Mth.ceil(form.height()) + 1;
                BlockPos at = player.blockPosition();
                // With Minecraft yaw, the angle yaw + 90° fed to cos/sin points the way the player
                // faces.
                double ahead = Math.toRadians(player.getYRot() + 90.0F);

                // Rings grow from side + 3 to 20 blocks in steps of 2, each with at least 8
                // samples (twice the range). Samples alternate around the facing direction, so the
                // ones nearest ahead come first. For example, a range of 5 samples ahead, then
                // −36°, then +36°, and so on.
                for (int range = side + 3; range <= 20; range += 2) {
                        int ring = Math.max(8, range * 2);
                        for (int step = 0; step < ring; step++) {
                                int around = (step + 1) / 2;
                                double a = ahead + around * ((step % 2 == 0) ? 1 : -1) * 2.0 * Math.PI / ring;
                                int x = at.getX() + (int) Math.round(Math.cos(a) * range);
                                int z = at.getZ() + (int) Math.round(Math.sin(a) * range);
                                Integer y = ground(level, x, z, at.getY());
                                // Ground more than 12 blocks above or below the player is skipped.
                                if (y == null || Math.abs(y - at.getY()) > 12) {
                                        continue;
                                }
                                if (fits(level, x, y, z, side, need)) {
                                        return new Vec3(x + 0.5, y, z + 0.5);
                                }
                        }
                }
                // With no flat site found, she goes side + 4 blocks ahead of the player, on the
                // ground there or at the player's height.
                Vec3 forward = player.position().add(Vec3.directionFromRotation(0.0F, player.getYRot()).scale(side + 4.0));
                Integer y = ground(level, Mth.floor(forward.x), Mth.floor(forward.z), at.getY());
                return new Vec3(forward.x, y == null ? player.getY() : y, forward.z);
        }

        private static Vec3 beside(ServerPlayer player, ShipForm form) {
                // Places her at yaw + 60°, width/2 + 2.5 blocks from the player and one block
                // lower.
                Vec3 side = Vec3.directionFromRotation(0.0F, player.getYRot() + 60.0F).scale(form.width() * 0.5 + 2.5);
                return player.position().add(side).add(0, -1.0, 0);
        }

        /**
         * The height a hull would stand at in this column, or null where there is none: the heightmap under
         * an open sky, otherwise a scan around the given height for solid ground with two blocks of air above.
         */
        private static @Nullable Integer ground(ServerLevel level, int x, int z, int near) {
                // Under an open sky the motion-blocking heightmap, without leaves, gives the top.
                // A column with nothing above the minimum Y has no ground.
                if (!level.dimensionType().hasCeiling()) {
                        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        return top > level.getMinY() ? top : null;
                }
                // With a ceiling, the scan runs from near + 8 down to near − 23 and returns the
                // first y whose block below blocks motion and whose own block and the one above
                // are air.
                BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, near + 8, z);
                for (int y = near + 8; y > near - 24; y--) {
                        at.setY(y - 1);
                        boolean solid = level.getBlockState(at).is(BlockTags.BLOCKS_MOTION);
                        at.setY(y);
                        if (solid && level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()) {
                                return y;
                        }
                }
                return null;
        }

        private static boolean fits(ServerLevel level, int x, int y, int z, int side, int need) {
                // Each of the four corners at ±side must have ground within one block of the
                // centre's height.
                for (int[] c : new int[][]{{-side, -side}, {side, -side}, {-side, side}, {side, side}}) {
                        Integer here = ground(level, x + c[0], z + c[1], y);
                        if (here == null || Math.abs(here - y) > 1) {
                                return false;
                        }
                }
                // Fluid just under the centre rules the spot out.
                if (!level.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()) {
                        return false;
                }
                // The space she will take up, lifted slightly off the ground.
                AABB footprint = new AABB(x - side + 0.5, y + 0.05, z - side + 0.5,
                                x + side + 0.5, y + need, z + side + 0.5);
                // The footprint must hit no collision boxes and hold no liquid.
                return level.noCollision(footprint) && !level.containsAnyLiquid(footprint);
        }

        /**
         * Scans every level on the server and returns the first entity with this UUID that is a
         * ship, or null.
         */
        static @Nullable ShipEntity find(MinecraftServer server, UUID id) {
                for (ServerLevel level : server.getAllLevels()) {
                        if (level.getEntity(id) instanceof ShipEntity ship) {
                                return ship;
                        }
                }
                return null;
        }

        /**
         * A column of ten motes rises 1.2 blocks apart from 1.4 above the player, with two sounds
         * layered on top.
         */
        private static void signal(ServerPlayer player, int color) {
                ServerLevel level = player.level();
                for (int i = 0; i < 10; i++) {
                        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, color, 1.2F),
                                        player.getX(), player.getY() + 1.4 + i * 1.2, player.getZ(),
                                        1, 0.05, 0.1, 0.05, 0.02);
                }
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.of("act.ship.call"),
                                SoundSource.PLAYERS, 0.8F, 1.6F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.0F, 1.2F);
        }

        /**
         * A known form gets its item's translated name; an unknown id is shown as it is.
         */
        static Component name(String id) {
                ShipForm form = ShipCatalog.form(id);
                return form == null ? Component.literal(id) : Component.translatable("item.unbound." + form.item());
        }

        /**
         * A known world gets its title key; any other dimension shows its resource path.
         */
        private static Component world(ResourceKey<Level> dimension) {
                World world = Worlds.of(dimension);
                return world != null ? Component.translatable(world.titleKey()) : Component.literal(dimension.identifier().getPath());
        }
}
