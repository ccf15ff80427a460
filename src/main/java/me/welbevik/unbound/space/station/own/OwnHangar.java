/*
 * Runs the hangar of a player-owned station: console uses, beacon recalls and the hologram display
 * of parked ships. A console use goes through a two-step confirm kept per player in OFFERS. It
 * either stores the ship docked on the pad as an NBT snapshot in a berth list capped at BERTHS, or
 * spawns a chosen berth's snapshot back onto the first pad. summon either brings a parked ship
 * out, teleports a loaded ship in the same dimension to the pad, or loads a far ship's chunk and
 * queues a Call. tick polls CALLS, guarded by the calling flag, and re-runs summon once the ship
 * is loaded. Every hangar change is stored through OwnStations and then redrawn by show.
 */
package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.ship.ShipCall;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.StationService;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The hangar of an owned station: the console parks the ship on the pad into a berth and brings parked ships back
 * out, and beacon recalls land a ship on the pad. Recalls of ships in unloaded chunks of other dimensions wait in
 * {@code CALLS} until the ship is loaded.
 */
public final class OwnHangar {
    /**
     * Checked in use before a store, so a seventh berth is refused; show only draws berths that
     * have a matching berth_N spot in the layout.
     */
    public static final int BERTHS = 6;

    /**
     * A pending console offer: store true means the next use stores the docked ship, otherwise it
     * brings out berth index; until is the last game tick at which the offer still counts.
     */
    private record Offer(boolean store, int index, long until) {}

    /**
     * Keyed on the player entity through a WeakHashMap, so an entry goes once the player object is
     * collected; only use reads or writes it.
     */
    private static final Map<ServerPlayer, Offer> OFFERS = new WeakHashMap<>();
    /**
     * A confirming second use must come within 120 ticks, since the check is until >= now.
     */
    private static final int OFFER_TICKS = 120;

    private OwnHangar() {}

    /**
     * A hull's name, with its class letter appended when the class is known.
     */
    private static Component shipName(String form, int shipClass) {
        // A class index outside 0..CLASSES.size()-1, such as -1, gives the bare form name; a valid
        // index appends a dash and the class letter.
        Component form$ = Component.translatable("ship.unbound.form." + form);
        return shipClass < 0 || shipClass >= ShipCatalog.CLASSES.size()
                ? form$ : form$.copy().append("-" + ShipCatalog.shipClass(shipClass).letter());
    }

    /**
     * The hangar console. With a ship docked on the pad, a first use offers to store it and a second use stores it;
     * otherwise a first use offers a parked ship and a second use brings it out. Shift-use steps to the next berth.
     */
    public static void use(ServerPlayer player, BlockPos consolePos) {
        // Only the server side handles the console; a client-side call does nothing.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The station is found within 4 blocks of the console centre and then re-read by id from
        // the server's OwnStations, so hangar edits start from the stored record; any missing
        // piece ends the use silently.
        OwnStation at = OwnStations.at(level.dimension(), Vec3.atCenterOf(consolePos), 4.0);
        OwnStations owned = OwnStations.of(level.getServer());
        OwnStation station = at == null ? null : owned.get(at.id());
        Station base = station == null ? null : Stations.byId(station.id());
        StationLayout layout = base == null ? null : base.layout();
        if (station == null || base == null || layout == null) {
            return;
        }
        // Creative players (instabuild) pass the owner check as well as the owner.
        if (!station.owner().equals(player.getUUID()) && !player.getAbilities().instabuild) {
            deny(player, level, consolePos, OwnModules.text("socket_foreign"));
            return;
        }
        if (layout.pads().isEmpty()) {
            deny(player, level, consolePos, OwnModules.text("hangar_none"));
            return;
        }
        // An offer past its until tick no longer confirms, but its index is still read below to
        // seed the berth selection.
        long now = level.getGameTime();
        Offer offer = OFFERS.get(player);
        boolean offering = offer != null && offer.until >= now;
        ShipEntity aboard = StationService.docked(level, base, player, consolePos);
        // The docked branch checks the berth limit and crew on every use, including the confirming
        // one, so a ship that gains crew between the two uses is not stored.
        if (aboard != null) {
            if (station.hangar().size() >= BERTHS) {
                deny(player, level, consolePos, OwnModules.text("hangar_full"));
                return;
            }
            if (ShipyardWork.crewed(aboard)) {
                deny(player, level, consolePos, OwnModules.text("hangar_crew"));
                return;
            }
            // Only a live store offer confirms; a pending bring-out offer is replaced by a store
            // offer instead.
            if (offering && offer.store) {
                OFFERS.remove(player);
                store(player, level, owned, station, aboard, consolePos);
                return;
            }
            // The index is unused for store offers and is left at 0.
            OFFERS.put(player, new Offer(true, 0, now + OFFER_TICKS));
            Notice.send(player, Notice.Kind.HINT, OwnModules.text("hangar_offer_store",
                    shipName(aboard.base().id(), aboard.kit().shipClass())));
            level.playSound(null, consolePos, ModSounds.of("act.station.console"), SoundSource.BLOCKS, 0.8F, 1.2F);
            return;
        }
        // Without a docked ship the use is about bringing out: an empty hangar or a ship on any
        // pad stops it.
        if (station.hangar().isEmpty()) {
            deny(player, level, consolePos, OwnModules.text("hangar_empty"));
            return;
        }
        if (padBusy(level, base, layout)) {
            deny(player, level, consolePos, OwnModules.text("hangar_pad_busy"));
            return;
        }
        // The offered berth index wraps if the hangar has shrunk since the offer was made.
        int sel = offer == null || offer.store ? 0 : Math.floorMod(offer.index, station.hangar().size());
        // Shift-use moves on only from a live bring offer, e.g. sel 2 of 3 wraps to 0, and clears
        // offering so the step shows a new offer rather than bringing the ship out.
        if (player.isShiftKeyDown()) {
            sel = offering && !offer.store ? (sel + 1) % station.hangar().size() : sel;
            offering = false;
        }
        OwnStation.Berth berth = station.hangar().get(sel);
        // Anything other than a live bring offer records one for sel and shows it with a one-based
        // berth number; a plain second use within the window reaches bring.
        if (!offering || offer.store) {
            OFFERS.put(player, new Offer(false, sel, now + OFFER_TICKS));
            Notice.send(player, Notice.Kind.HINT, OwnModules.text("hangar_offer_out",
                    sel + 1, shipName(berth.form(), berth.shipClass())));
            level.playSound(null, consolePos, ModSounds.of("act.station.console"), SoundSource.BLOCKS, 0.8F, 1.5F);
            return;
        }
        // The offer is dropped before bring, so a failed bring-out needs two new uses.
        OFFERS.remove(player);
        bring(player, level, owned, station, base, layout, sel, consolePos);
    }

    /**
     * Beacon recall of a ship to this station's pad. {@code true} takes the command, {@code false} takes it and turns
     * it down with a message, {@code null} means this station does not handle it.
     */
    public static @Nullable Boolean summon(ServerPlayer player, UUID ship) {
        // Same server-only guard; here a client call means the station does not handle the recall.
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // The station is looked up within 6 blocks of the player, a wider radius than the
        // console's 4.
        OwnStation at = OwnStations.at(level.dimension(), player.position(), 6.0);
        if (at == null) {
            return null;
        }
        OwnStations owned = OwnStations.of(level.getServer());
        OwnStation station = owned.get(at.id());
        Station base = station == null ? null : Stations.byId(station.id());
        StationLayout layout = base == null ? null : base.layout();
        if (station == null || base == null || layout == null) {
            return null;
        }
        // The player's block is where deny and call sounds play and is passed as the sound
        // position for bring.
        BlockPos at$ = player.blockPosition();
        // Without a pad nothing can land here; a ship in another dimension is refused.
        if (layout.pads().isEmpty()) {
            ResourceKey<Level> where = null;
            // Loaded levels are searched first and the last level holding the ship wins; the
            // stored ship record is only a fallback.
            for (ServerLevel any : level.getServer().getAllLevels()) {
                if (any.getEntity(ship) instanceof ShipEntity) {
                    where = any.dimension();
                }
            }
            if (where == null) {
                ShipRecords.Entry rec = ShipRecords.of(level.getServer()).get(ship);
                where = rec == null ? null : rec.dimension();
            }
            // A ship of unknown place or in this same dimension is left to other handlers by
            // returning null.
            if (where == null || where.equals(level.dimension())) {
                return null;
            }
            deny(player, level, at$, OwnModules.text("no_dock"));
            return false;
        }
        // A ship parked in this station's hangar comes straight out onto the pad.
        for (int i = 0; i < station.hangar().size(); i++) {
            if (!station.hangar().get(i).ship().equals(ship)) {
                continue;
            }
            // The owner check only applies when the ship is parked here; creative players pass as
            // in use.
            if (!station.owner().equals(player.getUUID()) && !player.getAbilities().instabuild) {
                deny(player, level, at$, OwnModules.text("socket_foreign"));
                return false;
            }
            if (padBusy(level, base, layout)) {
                deny(player, level, at$, OwnModules.text("hangar_pad_busy"));
                return false;
            }
            // bring removes the berth and redraws the holograms, exactly as a confirmed console
            // use does.
            bring(player, level, owned, station, base, layout, i, at$);
            return true;
        }
        // An unloaded ship in another dimension gets its chunk loaded and is picked up later by tick.
        ShipEntity loaded = null;
        for (ServerLevel any : level.getServer().getAllLevels()) {
            if (any.getEntity(ship) instanceof ShipEntity hull) {
                loaded = hull;
            }
        }
        // The ship is not loaded anywhere, so its recorded dimension and position decide what
        // happens.
        if (loaded == null) {
            MinecraftServer server = level.getServer();
            ShipRecords.Entry rec = ShipRecords.of(server).get(ship);
            ServerLevel where = rec == null ? null : server.getLevel(rec.dimension());
            // Only a different loaded level is handled: an ender-pearl ticket of radius 2 loads
            // the recorded chunk, and the Call expires CALL_WAIT ticks later on the overworld
            // clock that tick uses. A player holds one Call, so a new far call replaces the
            // previous one.
            if (where != null && where != level) {
                where.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                        ChunkPos.containing(BlockPos.containing(rec.pos())), 2);
                CALLS.put(player.getUUID(), new Call(ship, server.overworld().getGameTime() + CALL_WAIT));
                calling = true;
                Notice.send(player, Notice.Kind.HINT, OwnModules.text("call_far"));
                level.playSound(null, at$, ModSounds.of("act.station.hangar.call"),
                        SoundSource.BLOCKS, 0.8F, 1.3F);
                return true;
            }
            // An unloaded ship recorded in this dimension, or with no record, is left to other
            // handlers.
            return null;
        }
        // A ship this player may not pilot is left to other handlers rather than refused here.
        if (!ShipUpkeep.mayPilot(loaded, player)) {
            return null;
        }
        // The landing point sits 0.1 above the first pad's centre, the same point dock and pad
        // return.
        Vec3 pad = base.toWorld(layout.pads().getFirst().center()).add(0.0, 0.1, 0.0);
        // Ships in another dimension or more than 3000 blocks away are left to other handlers.
        if (loaded.level() != level || loaded.position().distanceToSqr(pad) > 3_000.0 * 3_000.0) {
            return null;
        }
        // Already at or near the pad.
        if (loaded.level() == level && loaded.position().distanceToSqr(pad) < 20.0 * 20.0) {
            return null;
        }
        Component name = shipName(loaded.base().id(), loaded.kit().shipClass());
        if (loaded.kit().wrecked()) {
            deny(player, level, at$, ShipUpkeep.message("beacon_wreck", name));
            return false;
        }
        if (ShipyardWork.crewed(loaded) || loaded.kit().assembling(loaded.level().getGameTime())
                || Autopilot.active(loaded)) {
            deny(player, level, at$, ShipUpkeep.message("beacon_busy", name));
            return false;
        }
        if (padBusy(level, base, layout)) {
            deny(player, level, at$, OwnModules.text("hangar_pad_busy"));
            return false;
        }
        // A grounded ship pays its takeoff fuel for the call.
        float fuel = loaded.landed() && loaded.onGround()
                ? ShipStats.takeoffCost(loaded.form(), Gravity.factor(loaded.level())) : 0.0F;
        // The 0.001 slack lets float rounding pass, e.g. a tank of 4.9995 against a cost of 5.0
        // passes since 5.0005 is not below 5.0.
        if (loaded.kit().fuel() + 0.001F < fuel) {
            deny(player, level, at$, ShipUpkeep.message("beacon_fuel", name));
            return false;
        }
        // Fuel is taken and synced before the teleport; a teleport that does not yield a ship
        // still leaves the fuel spent.
        loaded.kit().setFuel(loaded.kit().fuel() - fuel);
        loaded.syncKit(true);
        // atan2 gives the direction from the station centre to the pad, with 0 along +x;
        // subtracting 90 turns it into Minecraft yaw, so a pad due +x of the centre gives yaw -90
        // and the ship faces away from the station.
        float yaw = (float) (Mth.atan2(pad.z - base.center().z, pad.x - base.center().x) * Mth.RAD_TO_DEG) - 90.0F;
        // The departure effects are emitted at the old position before the teleport moves the
        // ship.
        Vec3 exhaust = loaded.position().add(0.0, loaded.getBbHeight() * 0.5, 0.0);
        if (loaded.level() instanceof ServerLevel fx) {
            DungeonFx.emit(fx, new BossParticle(BossParticle.Kind.RING, base.accent(), 3.0F),
                    exhaust.x, exhaust.y, exhaust.z, 1, 0, 0, 0, 0);
            DungeonFx.emit(fx, new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.2F),
                    exhaust.x, exhaust.y, exhaust.z, 30, 1.5, 1.0, 1.5, 0);
        }
        // The check above keeps the target level the same as the ship's; only a ShipEntity
        // returned by teleport counts as landed.
        if (loaded.teleport(new TeleportTransition(level, pad, Vec3.ZERO, yaw, 0.0F, TeleportTransition.DO_NOTHING))
                instanceof ShipEntity ghost) {
            // Travel is paused and motion zeroed so the ship stays on the pad, and its record is
            // updated to the new position.
            ghost.pauseTravel();
            ghost.setDeltaMovement(Vec3.ZERO);
            ShipRecords.update(ghost, true);
            Vec3 hull = ghost.position().add(0.0, ghost.getBbHeight() * 0.5, 0.0);
            double reach = ghost.getBbWidth() * 0.6 + 0.5;
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, base.accent(), 3.6F),
                    hull.x, ghost.getY() + 0.15, hull.z, 1, 0, 0, 0, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.2F),
                    hull.x, hull.y, hull.z, 40, reach, ghost.getBbHeight() * 0.5, reach, 0);
            level.playSound(null, BlockPos.containing(hull),
                    ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), SoundSource.BLOCKS, 1.0F, 1.2F);
            level.playSound(null, BlockPos.containing(hull), ModSounds.of("act.station.hangar.out"),
                    SoundSource.BLOCKS, 1.0F, 1.4F);
            Notice.send(player, Notice.Kind.HINT, OwnModules.text("call_dock", name));
            return true;
        }
        // Reached when the teleport does not return a ship; no message is sent.
        return false;
    }

    /**
     * The landing point on the first pad of the owned station the player is at, or null when there is no pad or it
     * is taken.
     */
    public static @Nullable Vec3 dock(ServerPlayer player) {
        // Returns null when any pad is occupied, so a caller never gets a landing point on a taken
        // pad; base is non-null whenever layout is.
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        OwnStation at = OwnStations.at(level.dimension(), player.position(), 6.0);
        OwnStation station = at == null ? null : OwnStations.of(level.getServer()).get(at.id());
        Station base = station == null ? null : Stations.byId(station.id());
        StationLayout layout = base == null ? null : base.layout();
        if (layout == null || layout.pads().isEmpty() || padBusy(level, base, layout)) {
            return null;
        }
        return base.toWorld(layout.pads().getFirst().center()).add(0.0, 0.1, 0.0);
    }

    /**
     * The landing point on the first pad of the owned station the player is at, whether or not it is taken.
     */
    public static @Nullable Vec3 pad(ServerPlayer player) {
        // Unlike dock, there is no server-level check, no re-read from OwnStations and no
        // occupancy test.
        OwnStation at = OwnStations.at(player.level().dimension(), player.position(), 6.0);
        Station base = at == null ? null : Stations.byId(at.id());
        StationLayout layout = base == null ? null : base.layout();
        if (layout == null || layout.pads().isEmpty()) {
            return null;
        }
        return base.toWorld(layout.pads().getFirst().center()).add(0.0, 0.1, 0.0);
    }

    /** The yaw that points a ship at the given pad away from the station centre. */
    public static float dockYaw(ServerPlayer player, Vec3 pad) {
        // The same yaw formula as summon and bring; with no station nearby the yaw is 0.
        OwnStation at = OwnStations.at(player.level().dimension(), player.position(), 6.0);
        Station base = at == null ? null : Stations.byId(at.id());
        return base == null ? 0.0F
                : (float) (Mth.atan2(pad.z - base.center().z, pad.x - base.center().x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * A far recall waiting for its ship to load; expires is an overworld game tick.
     */
    private record Call(UUID ship, long expires) {}

    /**
     * One pending far call per player UUID, written by summon and read by tick and forget.
     */
    private static final Map<UUID, Call> CALLS = new HashMap<>();
    private static volatile boolean calling;
    /**
     * A far call waits 200 ticks for its ship before it is reported lost.
     */
    private static final int CALL_WAIT = 200;

    /**
     * Every five ticks, checks whether the ships of far recalls have been loaded and lands them; calls past their
     * time are reported lost. Idle whenever nothing is being waited on.
     */
    static void tick(MinecraftServer server) {
        // The flag lets tick return at once on the common server tick where no far call is
        // pending.
        if (!calling) {
            return;
        }
        long now = server.overworld().getGameTime();
        // The five-tick pace follows overworld time, the same clock the Call expiry uses.
        if (now % 5 != 0) {
            return;
        }
        List<UUID> home = new ArrayList<>();
        Iterator<Map.Entry<UUID, Call>> it = CALLS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Call> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Call call = e.getValue();
            // Calls of offline players are dropped quietly; expired calls of online players get a
            // lost warning.
            if (p == null || now > call.expires) {
                if (p != null) {
                    Notice.send(p, Notice.Kind.WARN, ShipUpkeep.message("beacon_lost"));
                }
                it.remove();
                continue;
            }
            boolean in = false;
            // The ship counts as arrived once any level holds it as a ShipEntity.
            for (ServerLevel any : server.getAllLevels()) {
                in |= any.getEntity(call.ship) instanceof ShipEntity;
            }
            if (in) {
                home.add(e.getKey());
            } else if (now % 20 == 0) {
                // Keep the ship's chunk loaded until it shows up.
                ShipRecords.Entry rec = ShipRecords.of(server).get(call.ship);
                // The record is re-read on each renewal, so the ticket follows the latest recorded
                // position.
                ServerLevel where = rec == null ? null : server.getLevel(rec.dimension());
                if (where != null) {
                    where.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                            ChunkPos.containing(BlockPos.containing(rec.pos())), 2);
                }
            }
        }
        // Arrived calls are handled after the loop because summon can write to CALLS, which would
        // break the running iterator.
        for (UUID id : home) {
            // The call is removed before summon runs, so a new Call that summon queues is kept.
            Call call = CALLS.remove(id);
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // If the station no longer takes the call, it goes on as an ordinary ship recall.
            if (call != null && p != null && summon(p, call.ship) == null) {
                ShipCall.resume(p, call.ship);
            }
        }
        // The flag is recomputed from the map, so a call queued again during landing keeps tick
        // active.
        calling = !CALLS.isEmpty();
    }

    /**
     * Drops every pending far call and idles tick; console offers in OFFERS are not touched.
     */
    static void forget() {
        CALLS.clear();
        calling = false;
    }

    /**
     * Every refusal pairs the deny notice with the same low-pitched deny sound at the given
     * position.
     */
    private static void deny(ServerPlayer player, ServerLevel level, BlockPos pos, Component text) {
        Notice.send(player, Notice.Kind.DENY, text);
        level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7F, 0.6F);
    }

    /**
     * A pad counts as taken when any ShipEntity overlaps a box of pad radius plus 1 sideways, from
     * 2 below to 9 above its centre; a radius of 4 gives a 10 by 11 by 10 box. Any pad being taken
     * blocks everything, even though ships land only on the first.
     */
    private static boolean padBusy(ServerLevel level, Station station, StationLayout layout) {
        for (StationLayout.Pad pad : layout.pads()) {
            Vec3 world = station.toWorld(pad.center());
            double reach = pad.radius() + 1.0;
            if (!level.getEntitiesOfClass(ShipEntity.class, new AABB(
                    world.x - reach, world.y - 2.0, world.z - reach,
                    world.x + reach, world.y + 9.0, world.z + reach)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position, size, form and class are read and the ship record updated first; Voyages.park then
     * supplies the snapshot kept in the new berth.
     */
    private static void store(ServerPlayer player, ServerLevel level, OwnStations owned,
            OwnStation station, ShipEntity ship, BlockPos consolePos) {
        Vec3 hull = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        double reach = ship.getBbWidth() * 0.6 + 0.5;
        String form = ship.base().id();
        int sclass = ship.kit().shipClass();
        ShipRecords.update(ship, true);
        CompoundTag snapshot = Voyages.park(ship);
        // The berth is appended to a copy of the list, so it becomes the highest berth number; the
        // station is stored and redrawn from the same new list.
        List<OwnStation.Berth> hangar = new ArrayList<>(station.hangar());
        hangar.add(new OwnStation.Berth(ship.getUUID(), form, sclass, snapshot));
        owned.put(station.withHangar(hangar));
        show(level, station.withHangar(hangar));
        // When the station definition is missing, a fixed fallback colour is used for the accent
        // effects.
        int accent = Stations.byId(station.id()) == null ? 0x5CE0E8
                : Stations.byId(station.id()).accent();
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, accent, 3.4F),
                hull.x, hull.y - ship.getBbHeight() * 0.4, hull.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 2.2F),
                hull.x, hull.y + ship.getBbHeight() * 0.4, hull.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.2F),
                hull.x, hull.y, hull.z, 40, reach, ship.getBbHeight() * 0.5, reach, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, accent, 1.2F),
                hull.x, hull.y, hull.z, 30, reach, ship.getBbHeight() * 0.5, reach, 0.1);
        level.playSound(null, consolePos, ModSounds.of("act.station.hangar.store"),
                SoundSource.BLOCKS, 1.0F, 1.4F);
        level.playSound(null, BlockPos.containing(hull),
                ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), SoundSource.BLOCKS, 1.0F, 0.8F);
        // The count shown is the berth total after this store.
        Notice.send(player, Notice.Kind.DONE, OwnModules.text("hangar_stored",
                shipName(form, sclass), hangar.size()));
        ProgressManager.grant(player, "own_station/hangar");
    }

    private static void bring(ServerPlayer player, ServerLevel level, OwnStations owned, OwnStation station,
            Station base, StationLayout layout, int index, BlockPos consolePos) {
        // The berth is removed only after restore succeeds, so a failed spawn leaves the hangar as
        // it was.
        OwnStation.Berth berth = station.hangar().get(index);
        // The spawn point uses the same 0.1 lift and outward-facing yaw as a beacon recall.
        Vec3 pad = base.toWorld(layout.pads().getFirst().center());
        float yaw = (float) (Mth.atan2(pad.z - base.center().z, pad.x - base.center().x) * Mth.RAD_TO_DEG) - 90.0F;
        ShipEntity out = restore(level, berth, pad.add(0.0, 0.1, 0.0), yaw);
        if (out == null) {
            deny(player, level, consolePos, OwnModules.text("hangar_pad_busy"));
            return;
        }
        List<OwnStation.Berth> hangar = new ArrayList<>(station.hangar());
        // Removing by index shifts later berths down by one, so their shown numbers and hologram
        // spots move.
        hangar.remove(index);
        owned.put(station.withHangar(hangar));
        show(level, station.withHangar(hangar));
        ShipRecords.update(out, true);
        Vec3 hull = out.position().add(0.0, out.getBbHeight() * 0.5, 0.0);
        double reach = out.getBbWidth() * 0.6 + 0.5;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, base.accent(), 3.4F),
                hull.x, out.getY() + 0.15, hull.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.2F),
                hull.x, hull.y, hull.z, 40, reach, out.getBbHeight() * 0.5, reach, 0);
        level.playSound(null, consolePos, ModSounds.of("act.station.hangar.out"),
                SoundSource.BLOCKS, 1.0F, 1.4F);
        level.playSound(null, BlockPos.containing(hull),
                ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), SoundSource.BLOCKS, 1.0F, 1.2F);
        Notice.send(player, Notice.Kind.DONE,
                OwnModules.text("hangar_out", shipName(berth.form(), berth.shipClass())));
    }

    /**
     * Rebuilds the hologram models and labels of the parked ships at the berth spots, replacing the previous ones.
     * Models wider than the berth are scaled down to fit.
     */
    static void show(ServerLevel level, OwnStation station) {
        // Nothing is drawn when the layout has no hangar spot, and old holograms are then not
        // cleared either.
        Station base = Stations.byId(station.id());
        StationLayout layout = base == null ? null : base.layout();
        if (layout == null || !layout.spots().containsKey("hangar")) {
            return;
        }
        // The tag is unique per station id; only tagged entities within 26 blocks of the hangar
        // spot are discarded, and all live ones are spawned again below.
        String mark = "unbound_berth_" + station.id();
        Vec3 pad = base.toWorld(layout.spot("hangar"));
        for (Entity old : level.getEntities((Entity) null, new AABB(pad, pad).inflate(26.0),
                candidate -> candidate.entityTags().contains(mark))) {
            old.discard();
        }
        var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Berth i is drawn at layout spot berth_i; a berth without such a spot gets no model and
        // no label.
        for (int i = 0; i < station.hangar().size(); i++) {
            String key = "berth_" + i;
            if (!layout.spots().containsKey(key)) {
                continue;
            }
            OwnStation.Berth berth = station.hangar().get(i);
            Vec3 spot = base.toWorld(layout.spot(key));
            // The form width is scaled by 1.9 to model size: width 2.0 gives 3.8, which fits at
            // scale 1, while width 4.0 gives 7.6 and scale 5.4 / 7.6 ≈ 0.71.
            float width = 1.9F * ShipCatalog.formOr(berth.form()).width();
            float scale = width <= 5.8F ? 1.0F : 5.4F / width;
            // Here pad is the hangar spot, so each model is turned toward it, using the same atan2
            // minus 90 conversion as the ship yaw.
            float yaw = (float) (Mth.atan2(pad.z - spot.z, pad.x - spot.x) * Mth.RAD_TO_DEG) - 90.0F;
            // An item display of the ship form's item, built directly as NBT: fixed billboard,
            // full sky and block light, identity rotations and a uniform scale.
            CompoundTag ship = new CompoundTag();
            ship.putString("id", "minecraft:item_display");
            CompoundTag stack = new CompoundTag();
            stack.putString("id", BuiltInRegistries.ITEM.getKey(ModShips.item(berth.form())).toString());
            stack.putInt("count", 1);
            ship.put("item", stack);
            ship.putString("billboard", "fixed");
            CompoundTag light = new CompoundTag();
            light.putInt("sky", 15);
            light.putInt("block", 15);
            ship.put("brightness", light);
            CompoundTag view = new CompoundTag();
            view.put("translation", OwnRoutes.floats(0.0F, 0.0F, 0.0F));
            view.put("left_rotation", OwnRoutes.floats(0.0F, 0.0F, 0.0F, 1.0F));
            view.put("scale", OwnRoutes.floats(scale, scale, scale));
            view.put("right_rotation", OwnRoutes.floats(0.0F, 0.0F, 0.0F, 1.0F));
            ship.put("transformation", view);
            Vec3 shipAt = spot.add(0.0, 0.15, 0.0);
            // Loading through loadEntityRecursive lets snapTo place the entity before it is added;
            // it is tagged before adding so the next show finds and replaces it.
            Entity model = EntityType.loadEntityRecursive(ship, level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true),
                    e -> {
                e.snapTo(shipAt, yaw, 0.0F);
                return e;
            });
            if (model != null) {
                model.addTag(mark);
                level.addFreshEntity(model);
            }
            // A scaled-down model's label tells how many times larger the real ship is.
            Component text = scale >= 0.99F
                    ? OwnModules.text("berth_label", shipName(berth.form(), berth.shipClass()), i + 1)
                    : OwnModules.text("berth_hologram", shipName(berth.form(), berth.shipClass()), i + 1,
                            String.format(Locale.ROOT, "%.1f", 1.0F / scale));
            // The label floats 3.4 above the spot and turns to face viewers; its text is encoded
            // with the registry-aware NBT context, and if encoding fails the label spawns without
            // a text field. With scale 0.71 the label shows 1 / 0.71 as 1.4.
            CompoundTag name = new CompoundTag();
            name.putString("id", "minecraft:text_display");
            ComponentSerialization.CODEC.encodeStart(ops, text)
                    .result().ifPresent(t -> name.put("text", t));
            name.putString("billboard", "vertical");
            name.putInt("background", 0x60000000);
            name.put("brightness", light.copy());
            Vec3 labelAt = spot.add(0.0, 3.4, 0.0);
            Entity label = EntityType.loadEntityRecursive(name, level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true),
                    e -> {
                e.snapTo(labelAt, 0.0F, 0.0F);
                return e;
            });
            if (label != null) {
                label.addTag(mark);
                level.addFreshEntity(label);
            }
        }
    }

    /**
     * Spawns a parked ship from its berth snapshot at the given point; null when the snapshot is not a ship or the
     * ship is already in the world.
     */
    private static @Nullable ShipEntity restore(ServerLevel level, OwnStation.Berth berth, Vec3 at, float yaw) {
        // The snapshot is placed by snapTo during loading and spawned as a fresh entity.
        if (EntityType.loadEntityRecursive(berth.snapshot(), level,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, true),
                e -> {
            e.snapTo(at, yaw, 0.0F);
            return e;
        }) instanceof ShipEntity ship) {
            // Motion is zeroed so the ship does not keep motion from the snapshot.
            ship.setDeltaMovement(Vec3.ZERO);
            // A false result from addFreshEntity is treated as the ship already being in the
            // world, and nothing is spawned.
            if (!level.addFreshEntity(ship)) {
                ModCommon.LOGGER.warn("Hangar: ship {} is already in the world", berth.ship());
                return null;
            }
            return ship;
        }
        ModCommon.LOGGER.warn("Hangar: ship {} cannot be restored from its berth", berth.ship());
        return null;
    }
}
