package me.welbevik.unbound.space.rescue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.RescueActionPayload;
import me.welbevik.unbound.network.RescueCuePayload;
import me.welbevik.unbound.network.RescueHoldPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.aboard.Decks;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.combat.RaiderKind;
import me.welbevik.unbound.space.ship.ShipBeam;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipMenu;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;
import me.welbevik.unbound.space.yard.ShipyardStructure;
import me.welbevik.unbound.space.yard.ShipyardWork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of ship rescue: capturing salvage into a ship's hold or onto a tow, unloading and recalling cargo,
 * and the rescue packets.
 */
public final class Rescue {
    /** Largest gap at which a capture can be started. */
    public static final double RANGE = 24.0;

    /** Ticks a capture must hold before it completes. */
    public static final int CAPTURE_TICKS = 120;

    public static final int ASK_TICKS = 300;

    private Rescue() {}

    public static Component message(String path, Object... args) {
        return Component.translatable("rescue.unbound." + path, args);
    }

    /** Is this ship being towed? Read off the synced kit {@code rescue} flag. */
    public static boolean towed(ShipEntity ship) {
        // Case matters: "t" marks the towed ship and "T" the towing one.
        return ship.kit().rescue().startsWith("t");
    }

    /** Is this ship towing another? Same read. */
    public static boolean towing(ShipEntity ship) {
        return ship.kit().rescue().startsWith("T");
    }

    /** True while this ship may not boost: while it is towing. */
    public static boolean noBoost(ShipEntity ship) {
        return towing(ship);
    }

    /** Is this ship at either end of a tow? */
    static boolean tied(MinecraftServer server, UUID ship) {
        // A ship counts as tied at either end of a recorded tow.
        RescueData data = RescueData.of(server);
        return data.towOf(ship) != null || data.towing(ship) != null;
    }

    // ===== Capture =====================================================================================================

    /** One capture in progress, kept on the captor's kit and shown to clients only through the rescue flag. */
    public static final class Capture {
        final UUID pilot;

        final UUID target;

        final int targetId;

        /** Game time the capture started; moved forward every tick while an ask is open. */
        long start;

        /** The capture ends in a tow instead of a stow. */
        final boolean tow;

        /** The captor's hull when the capture started: any drop below it breaks the capture. */
        final float hull;

        /** The open {@link Asks} request, or 0. */
        int ask;

        Capture(UUID pilot, Entity target, long start, boolean tow, float hull) {
            this.pilot = pilot;
            this.target = target.getUUID();
            this.targetId = target.getId();
            this.start = start;
            this.tow = tow;
            this.hull = hull;
        }
    }

    /**
     * The pilot aimed the capture at {@code pointed}. A null target stops a running capture. A refused capture is
     * reported to the pilot; a full hold turns into a tow where the salvage allows it. When the salvage has a crew,
     * or an owner who must be asked, the capture waits for their answer.
     */
    static void capture(ServerPlayer player, @Nullable Entity pointed) {
        // Only the seated pilot, in a server level, may capture.
        if (!(player.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != player
                || !(ship.level() instanceof ServerLevel level)) {
            return;
        }
        ShipKit kit = ship.kit();
        if (pointed == null) {
            if (kit.capture != null) {
                stop(level, ship, null);
            }
            return;
        }
        // Aiming again while a capture runs is ignored; only a null target ends it.
        if (kit.capture != null) {
            // A capture is already running.
            return;
        }
        Salvage salvage = Salvages.of(pointed);
        // The ship cannot capture itself or anything in another level.
        if (salvage == null || pointed == ship || pointed.level() != level) {
            return;
        }
        Component refused = refusal(player, ship, salvage);
        if (refused != null) {
            Notice.send(player, Notice.Kind.DENY, refused);
            level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    ModSounds.of("act.rescue.capture.deny"), SoundSource.NEUTRAL, 0.5F, 1.8F);
            return;
        }
        MinecraftServer server = level.getServer();
        List<ServerPlayer> crew = salvage.salvageCrew(server);
        // Salvage with crew aboard is always towed, never stowed.
        boolean tow = !crew.isEmpty();
        int free = free(ship);
        int most = Salvages.most(ship);
        // room counts hold entries against the ship limit, while free counts empty slots; a stow
        // needs both.
        boolean room = Salvages.cargo(server, ship.getUUID()).size() < most;
        boolean fits = room && free >= salvage.salvageSlots();
        // Without crew the capture may still switch to a tow when the hold cannot take it.
        if (!tow && !fits) {
            // It does not fit in the hold: fall back to a tow where the salvage allows it and this ship is free.
            if (salvage.salvageRefusal(player, true) == null && !towing(ship)) {
                Notice.send(player, Notice.Kind.HINT, room
                        ? message("no_room_tow", salvage.salvageSlots(), free)
                        : message("hold_ships_tow", most));
                tow = true;
            } else {
                Notice.send(player, Notice.Kind.DENY, room
                        ? message("no_room", salvage.salvageSlots(), free)
                        : message("hold_ships", most));
                return;
            }
        }
        // Checked again with the final tow choice, because the fallback above may have switched a
        // stow into a tow.
        Component denied = salvage.salvageRefusal(player, tow);
        if (denied != null) {
            Notice.send(player, Notice.Kind.DENY, denied);
            return;
        }
        // kit.capture is set before the owner lookup, so that branch must clear it again when the
        // owner is offline.
        Capture capture = new Capture(player.getUUID(), pointed, level.getGameTime(), tow, ship.hull());
        kit.capture = capture;
        List<ServerPlayer> asked = new ArrayList<>();
        if (!crew.isEmpty()) {
            asked.addAll(crew);
        } else if (needsOwner(player, salvage)) {
            // No crew to ask: the owner has to answer, so they must be online.
            ServerPlayer online = server.getPlayerList().getPlayer(salvage.salvageOwner());
            // Nothing has been shown to clients yet, so clearing the field is enough.
            if (online == null) {
                kit.capture = null;
                Notice.send(player, Notice.Kind.DENY, message("owner_away", salvage.salvageOwnerName()));
                return;
            }
            asked.add(online);
        }
        if (!asked.isEmpty()) {
            Component name = salvage.salvageName();
            // Asks get kind 2 for a tow and 1 for a take. The tow wording depends on whether crew
            // or the owner is asked.
            capture.ask = Asks.ask(server, player, asked, tow
                    ? message(crew.isEmpty() ? "ask_tow_owner" : "ask_tow", player.getDisplayName(), name)
                    : message("ask_take", player.getDisplayName(), name), tow ? 2 : 1,
                    ship.getUUID(), pointed.getUUID());
            Notice.send(player, Notice.Kind.CHANNEL, message("waiting",
                    asked.size() == 1 ? asked.getFirst().getDisplayName() : Component.literal(String.valueOf(asked.size()))));
        }
        // Shown after capture.ask is set, so the flag's asking field reads '1' while an answer is
        // awaited.
        show(ship, capture, level);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                ModSounds.of("act.rescue.capture"), SoundSource.NEUTRAL, 0.7F, 1.5F);
        ModCommon.LOGGER.debug("Rescue: {} starts a {} capture of {} {} from {} {}",
                player.getPlainTextName(), tow ? "tow" : "hold", pointed.getType().toShortString(),
                pointed.getUUID(), ship.base().id(), ship.getUUID());
    }

    /** Shows the capture on every client through the rescue flag: {@code C<targetId>,<start>,<t|h>,<asking>}. */
    private static void show(ShipEntity captor, Capture capture, ServerLevel level) {
        // One string holds every rescue state. A capture starts with "C", towed with "t" and
        // towing with "T", so a ship shows only one of them. Example: "C42,1000,h,0".
        captor.kit().setRescue("C" + capture.targetId + "," + capture.start
                + "," + (capture.tow ? "t" : "h") + "," + (capture.ask != 0 ? '1' : '0'));
        captor.syncKit(false);
    }

    /** The reason to refuse a capture, or null when it may go ahead. */
    static @Nullable Component refusal(ServerPlayer player, ShipEntity captor, Salvage salvage) {
        MinecraftServer server = player.level().getServer();
        Entity target = salvage.salvageEntity();
        // Wrecked, jumping, towed or towing captors are refused. Only the towing case gets its own
        // message.
        if (captor.kit().wrecked() || captor.jumping() || towed(captor) || towing(captor)) {
            return message(towing(captor) ? "refuse_busy_tow" : "refuse_carrier");
        }
        // No captures from aboard a ship, nor of the ship the player is on or riding.
        if (Aboard.is(captor.level())) {
            return message("refuse_carrier");
        }
        // Also refuses the ship the player is a passenger of and the captor's own vehicle.
        if (target instanceof ShipEntity ridden && (ridden.getPassengers().contains(player) || ridden == captor.getVehicle())) {
            return message("refuse_carrier");
        }
        if (gap(captor, salvage) > RANGE) {
            return message("too_far", Math.round(gap(captor, salvage)), Math.round(RANGE));
        }
        UUID owner = salvage.salvageOwner();
        // Salvage with no owner counts as the player's own here. The branch below still refuses it
        // unless it is adrift.
        boolean yours = owner == null || owner.equals(player.getUUID());
        if (!yours) {
            // Someone else's: it must be adrift or crewed, and the rule may forbid taking it without its crew.
            RescueRule.Mode mode = RescueRule.mode(server);
            List<ServerPlayer> crew = salvage.salvageCrew(server);
            // Someone else's salvage must be adrift or carry crew, and under Mode.OWN it must
            // carry crew.
            if (!salvage.salvageAdrift() && crew.isEmpty()) {
                return message("refuse_whole", salvage.salvageOwnerName());
            }
            if (crew.isEmpty() && mode == RescueRule.Mode.OWN) {
                return message("refuse_rule_own", salvage.salvageOwnerName());
            }
        } else if (owner == null && !salvage.salvageAdrift()) {
            return message("refuse_live");
        }
        return null;
    }

    /** Must the owner be asked? Only for someone else's salvage, when the rule is not FREE and the player is not on
     *  its friends list. */
    private static boolean needsOwner(ServerPlayer player, Salvage salvage) {
        UUID owner = salvage.salvageOwner();
        if (owner == null || owner.equals(player.getUUID())) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        if (RescueRule.mode(server) == RescueRule.Mode.FREE) {
            return false;
        }
        // Friends are looked up by the salvage entity's uuid, not by its owner.
        return !RescueData.of(server).friends(salvage.salvageEntity().getUUID()).has(player.getUUID());
    }

    /** The gap between the pair: centre to centre, less the target's reach and half the captor's width. */
    static double gap(ShipEntity captor, Salvage salvage) {
        Vec3 theirs = salvage.salvageEntity().getBoundingBox().getCenter();
        // Example: centres 30 apart, reach 3, captor width 8 gives 30 − 3 − 4 = 23, inside RANGE.
        // The result is never below 0.
        return Math.max(0.0, captor.getBoundingBox().getCenter().distanceTo(theirs) - salvage.salvageReach()
                - captor.form().width() * 0.5);
    }

    /** Empty slots in the open part of the hold. */
    static int free(ShipEntity ship) {
        Container hold = ShipRecords.hold(ship);
        // Counts only the open part of the hold, capped by the container size.
        int size = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
        int free = 0;
        for (int i = 0; i < size; i++) {
            if (hold.getItem(i).isEmpty()) {
                free++;
            }
        }
        return free;
    }

    /**
     * One tick of a running capture: it breaks when the target or pilot is lost, the captor takes a hit, the target
     * leaves range or the pilot's view, the captor jumps or is wrecked, or an ask is declined or runs out. After
     * {@link #CAPTURE_TICKS} it ends in a tow or a stow.
     */
    private static void captureTick(ServerLevel level, ShipEntity captor, Capture capture) {
        Entity target = level.getEntity(capture.target);
        Salvage salvage = Salvages.of(target);
        Player pilot = captor.pilot();
        // Also breaks when someone other than the starting pilot now flies the captor.
        if (salvage == null || pilot == null || !pilot.getUUID().equals(capture.pilot)) {
            stop(level, captor, message("broken_lost"));
            return;
        }
        // A 0.01 margin below the recorded hull, so float noise does not count as a hit while any
        // real damage breaks the capture.
        if (captor.hull() < capture.hull - 0.01F) {
            stop(level, captor, message("broken_hit"));
            return;
        }
        // Breaks only beyond 28, while a start needs at most RANGE (24). The 4-block band keeps
        // small drift from breaking a capture that has only just started.
        if (gap(captor, salvage) > 28.0) {
            stop(level, captor, message("broken_range"));
            return;
        }
        if (!framed(pilot, salvage)) {
            stop(level, captor, message("broken_frame"));
            return;
        }
        if (captor.jumping() || captor.kit().wrecked()) {
            stop(level, captor, message("broken_lost"));
            return;
        }

        if (capture.ask != 0) {
            // While the ask is open the start time keeps sliding, so the capture does not progress.
            Asks.Ask ask = Asks.get(level.getServer(), capture.ask);
            // A vanished ask reads as no answer; only an explicit FALSE names who declined. The
            // ask is closed in both cases.
            if (ask == null || ask.answer == Boolean.FALSE) {
                stop(level, captor, ask != null && ask.answer == Boolean.FALSE
                        ? message("declined", ask.answeredBy) : message("no_answer"));
                Asks.close(level.getServer(), capture.ask);
                return;
            }
            if (ask.answer == null) {
                if (Asks.expired(level.getServer(), ask)) {
                    stop(level, captor, message("no_answer"));
                    Asks.close(level.getServer(), capture.ask);
                } else {
                    // Sliding start keeps locked at 0, so no progress or hum builds up until the
                    // ask is answered.
                    capture.start = level.getGameTime();
                }
                return;
            }
            // Granted: the capture starts over from now.
            Asks.close(level.getServer(), capture.ask);
            capture.ask = 0;
            capture.start = level.getGameTime();
            show(captor, capture, level);
            if (pilot instanceof ServerPlayer challenger) {
                Notice.send(challenger, Notice.Kind.CHANNEL, message("granted", ask.answeredBy));
            }
        }

        long locked = level.getGameTime() - capture.start;
        // Hums at locked 10, 30, 50 and so on. Pitch rises with progress, e.g. 0.9 + 0.9 × 60 /
        // 120 = 1.35 halfway through.
        if (locked % 20 == 10) {
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    ModSounds.of("act.rescue.capture.hum"), SoundSource.NEUTRAL, 0.8F, 0.9F + 0.9F * (locked / (float) CAPTURE_TICKS));
        }
        if (locked < CAPTURE_TICKS) {
            return;
        }
        // Cleared before the tow or stow, so a later tick does not run this capture again.
        captor.kit().capture = null;
        ServerPlayer by = pilot instanceof ServerPlayer player ? player : null;
        if (capture.tow) {
            Tow.tie(level, captor, salvage, by);
        } else {
            take(level, captor, salvage, by);
        }
    }

    /** Is the target inside the pilot's view cone? The cone is 31° plus the angle the target's reach covers. */
    static boolean framed(Player pilot, Salvage salvage) {
        Vec3 eye = pilot.getEyePosition();
        Vec3 toTarget = salvage.salvageEntity().getBoundingBox().getCenter().subtract(eye);
        double distance = toTarget.length();
        // Under one block the direction is ill defined, so the target counts as framed.
        if (distance < 1.0) {
            return true;
        }
        // Example: reach 2.5 at distance 10 gives atan2(5, 10) ≈ 26.6°, plus 31° ≈ 57.6°, so the
        // dot product must exceed about 0.536.
        double fitted = Math.atan2(salvage.salvageReach() + 2.5, distance) + Math.toRadians(31.0);
        return toTarget.scale(1.0 / distance).dot(pilot.getViewVector(1.0F)) > Math.cos(fitted);
    }

    /** Drops a capture without stowing anything. With a reason, the break is shown and the pilot warned; without
     *  one the capture simply ends. */
    static void stop(ServerLevel level, ShipEntity captor, @Nullable Component reason) {
        Capture capture = captor.kit().capture;
        captor.kit().capture = null;
        // Clears the flag only when it is a capture flag, so a tow flag ("t" or "T") on the same
        // ship survives the stop.
        if (captor.kit().rescue().startsWith("C")) {
            captor.kit().setRescue("");
            captor.syncKit(false);
        }
        // A stop with no capture still clears a stale capture flag above, but sends no cue,
        // warning or sound.
        if (capture == null) {
            return;
        }
        if (capture.ask != 0) {
            Asks.close(level.getServer(), capture.ask);
        }
        Entity target = level.getEntity(capture.target);
        if (target != null && reason != null) {
            // Cue kind 3 is sent only when there is a reason, so a quiet stop stays silent. The
            // mask keeps the low 24 bits of the accent colour.
            cue(level, new RescueCuePayload(3, target.getBoundingBox().getCenter(),
                    mouth(captor), captor.form().extras().accent() & 0xFFFFFF, 1.0F, captor.getId(), target.getId()));
        }
        if (reason != null && captor.pilot() instanceof ServerPlayer pilot) {
            Notice.send(pilot, Notice.Kind.WARN, reason);
        }
        level.playSound(null, captor.getX(), captor.getY(), captor.getZ(),
                ModSounds.of("act.rescue.capture.stop"), SoundSource.NEUTRAL, 0.6F, 1.6F);
    }

    // ===== Take / stow =================================================================================================

    /** Stows the salvage into the captor's hold, if it still fits. */
    private static void take(ServerLevel level, ShipEntity captor, Salvage salvage, @Nullable ServerPlayer pilot) {
        // Checked again at completion, since the hold can change during the CAPTURE_TICKS of the
        // lock.
        int slots = salvage.salvageSlots();
        if (free(captor) < slots) {
            if (pilot != null) {
                Notice.send(pilot, Notice.Kind.DENY, message("no_room", slots, free(captor)));
            }
            // The capture flag is cleared and the kit synced even when the stow is refused.
            show(captor, level);
            return;
        }
        compact(captor, slots);
        // Read before the stow, so the cue and sound use where the salvage was when it was taken.
        Vec3 underway = salvage.salvageEntity().getBoundingBox().getCenter();
        float reach = salvage.salvageReach();
        int colour = salvage.salvageColour();
        Salvages.Cargo item = Salvages.stow(captor, salvage);
        // Clears the flag whether or not the stow produced an entry.
        show(captor, level);
        if (item == null) {
            if (pilot != null) {
                Notice.send(pilot, Notice.Kind.WARN, message("broken_lost"));
            }
            return;
        }
        cue(level, new RescueCuePayload(1, underway, mouth(captor), colour, reach, captor.getId(), 0));
        level.playSound(null, underway.x, underway.y, underway.z,
                ModSounds.of("act.rescue.take"), SoundSource.NEUTRAL, 1.0F, 1.7F);
        level.playSound(null, captor.getX(), captor.getY(), captor.getZ(),
                ModSounds.layer(SoundEvents.IRON_TRAPDOOR_CLOSE), SoundSource.NEUTRAL, 0.9F, 0.6F);
        if (pilot != null) {
            Notice.send(pilot, Notice.Kind.DONE, message("stowed", item.name(), item.slots()));
            ProgressManager.grant(pilot, "rescue/salvaged");
        }
    }

    /** Clears a capture flag, if any, and syncs the kit. */
    private static void show(ShipEntity captor, ServerLevel level) {
        if (captor.kit().rescue().startsWith("C")) {
            captor.kit().setRescue("");
        }
        captor.syncKit(false);
    }

    /**
     * Moves the items in the last {@code kept} slots of the open hold into empty slots before them, so those last
     * slots are free.
     */
    private static void compact(ShipEntity captor, int kept) {
        // Callers check free(captor) >= kept first. Empty slots in the tail are kept minus the
        // items there, so the head always has at least as many empty slots as the tail has items,
        // and the loop moves them all. Example: open hold 9, kept 3, so from is 6 and slots 6 to 8
        // are emptied into gaps among slots 0 to 5.
        Container hold = ShipRecords.hold(captor);
        int size = Math.min(hold.getContainerSize(), ShipKit.openHold(captor.form()));
        // Clamped to 0 so a request larger than the open hold compacts nothing rather than reading
        // a negative index.
        int from = Math.max(0, size - kept);
        int next = 0;
        for (int i = from; i < size; i++) {
            ItemStack stack = hold.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // next is never moved past a slot it just filled; this scan skips that slot on the
            // next item because it is no longer empty.
            while (next < from && !hold.getItem(next).isEmpty()) {
                next++;
            }
            if (next >= from) {
                break;
            }
            hold.setItem(next, stack);
            hold.setItem(i, ItemStack.EMPTY);
        }
        hold.setChanged();
    }

    // ===== Beam geometry ===============================================================================================

    /** Where the rescue beams start on the captor. */
    public static Vec3 mouth(ShipEntity captor) {
        return ShipBeam.origin(captor, 1.0F);
    }

    /** A point at the rear of the ship, half its height up. */
    static Vec3 hold(ShipEntity captor) {
        Vec3 aft = Vec3.directionFromRotation(0.0F, captor.getYRot()).scale(-captor.form().width() * 0.45);
        return captor.position().add(aft.x, captor.form().height() * 0.5, aft.z);
    }

    // ===== Per-ship tick ===============================================================================================

    /** Rescue work for one ship each server tick. */
    public static void tick(ServerLevel level, ShipEntity captor, @Nullable Player pilot) {
        ShipKit beam = captor.kit();

        // Every 40 ticks, re-sync the hold totals and check the tows.
        if (captor.tickCount % 40 == 1) {
            reconcile(level, captor);
        }

        if (beam.capture != null) {
            captureTick(level, captor, beam.capture);
        }

        if (towing(captor)) {
            Tow.tick(level, captor);
        }

        RescueData data = RescueData.of(level.getServer());
        // Transfers are ticked only while any sleeve is recorded.
        if (!data.sleeves.isEmpty()) {
            Transfer.tick(level, captor, data);
        }
    }

    /** Re-syncs the cargo count and slots from the saved hold and reconciles the tows. */
    private static void reconcile(ServerLevel level, ShipEntity captor) {
        RescueData data = RescueData.of(level.getServer());
        List<Salvages.Cargo> cargo = data.hold(captor.getUUID());
        int slots = 0;
        for (Salvages.Cargo item : cargo) {
            slots += item.slots();
        }
        captor.kit().setCargo(cargo.size(), slots);
        Tow.reconcile(level, captor, data);
        captor.syncKit(false);
    }

    /** Re-syncs the cargo totals of a loaded ship. */
    static void reweigh(MinecraftServer server, UUID ship) {
        if (find(server, ship) instanceof ShipEntity captor) {
            List<Salvages.Cargo> cargo = RescueData.of(server).hold(ship);
            int slots = 0;
            for (Salvages.Cargo item : cargo) {
                slots += item.slots();
            }
            captor.kit().setCargo(cargo.size(), slots);
            captor.syncKit(false);
        }
    }

    /** An entity by uuid, in whichever level has it loaded. */
    static @Nullable Entity find(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(uuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ===== Menu actions ================================================================================================

    /** Menu buttons {@code 100} to {@code 109} unload hold entry {@code button - 100}. */
    public static boolean menuButton(ShipMenu menu, ServerPlayer player, int button) {
        // Only buttons 100 to 109 are handled, so at most the first ten entries can be unloaded
        // from the menu.
        if (button < 100 || button >= 110) {
            return false;
        }
        unload(player, menu.ship(), menu.shipId(), button - 100);
        return true;
    }

    /** Unloads the entry at {@code index} beside the ship, or onto a free shipyard slip for raiders. */
    static void unload(ServerPlayer player, @Nullable ShipEntity captor, @Nullable UUID ship, int index) {
        MinecraftServer server = player.level().getServer();
        if (captor == null || !(captor.level() instanceof ServerLevel level) || Aboard.is(player.level())) {
            Notice.send(player, Notice.Kind.DENY, message("unload_at_ship"));
            return;
        }
        if (!ShipUpkeep.mayPilot(captor, player)) {
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("not_yours", captor.kit().ownerName()));
            return;
        }
        List<Salvages.Cargo> cargo = Salvages.cargo(server, captor.getUUID());
        // An out-of-range index, such as one from a stale menu, is ignored without a notice.
        if (index < 0 || index >= cargo.size()) {
            return;
        }
        // Landed ships may always unload; in space the ship must stand still, elsewhere it must land.
        boolean space = SpaceMap.isSpace(level);
        // Standing still means moving less than 0.1 blocks per tick.
        if (!captor.landed() && (!space || captor.getDeltaMovement().lengthSqr() > 0.1 * 0.1)) {
            Notice.send(player, Notice.Kind.DENY, message(space ? "unload_stop" : "unload_land"));
            return;
        }
        Salvages.Cargo item = cargo.get(index);
        float[] size = size(item);
        // Raiders try a free shipyard slip first and fall back to a spot beside the ship.
        Vec3 place = item.kind().equals("raider") ? slip(level, captor.position(), size) : null;
        if (place == null) {
            place = Salvages.beside(level, captor.position(), captor.getYRot(), captor.form().width(),
                    size[0], size[1], !space || captor.landed());
        }
        if (place == null) {
            Notice.send(player, Notice.Kind.DENY, message("unload_no_room",
                    Math.round(size[0] + 2.0F), Math.round(size[1])));
            return;
        }
        // The entry leaves the store before it is rebuilt; on failure the branch below returns it
        // and re-syncs the totals.
        Salvages.Cargo releasedGrade = Salvages.takeCargo(server, captor.getUUID(), index);
        if (releasedGrade == null) {
            return;
        }
        Entity made = Salvages.unpack(level, releasedGrade, place, captor.getYRot(), player);
        if (made == null) {
            // Could not be rebuilt: put it back into the hold.
            RescueData.of(server).stow(captor.getUUID(), releasedGrade);
            reweigh(server, captor.getUUID());
            Notice.send(player, Notice.Kind.DENY, message("unload_failed"));
            return;
        }
        cue(level, new RescueCuePayload(2, mouth(captor),
                made.getBoundingBox().getCenter(), releasedGrade.colour(),
                Math.max(size[0], size[1]) * 0.5F + 0.6F, captor.getId(), made.getId()));
        level.playSound(null, place.x, place.y, place.z,
                ModSounds.of("act.rescue.unload"), SoundSource.NEUTRAL, 0.9F, 1.3F);
        Notice.send(player, Notice.Kind.DONE, message("unloaded", releasedGrade.name()));
        if (player.containerMenu instanceof ShipMenu open) {
            showHold(player, open, captor.getUUID());
        }
    }

    /**
     * A free shipyard slip within 24 blocks whose space fits the given size, or null. Only already loaded chunks
     * are searched.
     */
    private static @Nullable Vec3 slip(ServerLevel level, Vec3 eye, float[] size) {
        BlockPos near = BlockPos.containing(eye);
        // Two chunks either side is at least 32 blocks from any point in the centre chunk, which
        // covers the 24-block radius.
        for (int cx = (near.getX() >> 4) - 2; cx <= (near.getX() >> 4) + 2; cx++) {
            for (int cz = (near.getZ() >> 4) - 2; cz <= (near.getZ() >> 4) + 2; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;          // never load a chunk for this
                }
                for (BlockEntity block : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(block instanceof ShipyardBlockEntity mouth)
                            || block.getBlockPos().distSqr(near) > 24.0 * 24.0) {
                        continue;
                    }
                    Direction facing = mouth.facing();
                    // Skip slips that already hold a ship or a trophy.
                    if (ShipyardWork.onSlip(level, block.getBlockPos(), facing) != null
                            || ShipyardWork.trophyOnSlip(level, block.getBlockPos(), facing) != null) {
                        continue;
                    }
                    // Raise by half the gap to the next whole block of height.
                    Vec3 at = ShipyardStructure.slip(block.getBlockPos(), facing)
                            .add(0.0, Math.ceil(size[1]) * 0.5 - size[1] * 0.5, 0.0);
                    EntityDimensions box = EntityDimensions.fixed(size[0], size[1]);
                    if (level.noCollision(box.makeBoundingBox(at.x, at.y, at.z))) {
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /** Width and height of a hold entry: from its ship form, from its raider kind, or a default. */
    static float[] size(Salvages.Cargo item) {
        ShipForm form = ShipCatalog.form(item.form());
        if (form != null) {
            return new float[]{form.width(), form.height()};
        }
        if (item.kind().equals("raider")) {
            RaiderKind kind = RaiderKind.of(item.tag().getStringOr("kind", ""));
            // A raider is a square of ceil(reach × 2); an unknown kind gets 8.
            float width = kind == null ? 8.0F : (float) Math.ceil(kind.reach() * 2.0);
            return new float[]{width, width};
        }
        // Entries with no ship form that are not raiders get 4 wide by 3 high.
        return new float[]{4.0F, 3.0F};
    }

    /** Sends the hold entries, the ship's friends settings and the other online players to the open ship menu. */
    public static void showHold(ServerPlayer player, ShipMenu menu, @Nullable UUID ship) {
        List<RescueHoldPayload.View> stored = new ArrayList<>();
        if (ship != null) {
            for (Salvages.Cargo item : Salvages.cargo(player.level().getServer(), ship)) {
                Component by = item.owner() == null ? message("cargo_free") : message("cargo_owner", item.ownerName());
                stored.add(new RescueHoldPayload.View(item.name(), by, item.slots(), item.colour(), item.icon(),
                        item.kind().equals("ship") && item.tag().getCompoundOrEmpty("entity").getCompoundOrEmpty("kit").getBooleanOr("wrecked", false)));
            }
        }
        RescueData.Friends stance = ship == null ? RescueData.Friends.NONE
                : RescueData.of(player.level().getServer()).friends(ship);
        List<RescueHoldPayload.Mate> crew = new ArrayList<>();
        // The player list is sent only while the menu has a live ship entity; otherwise it stays
        // empty.
        if (ship != null && menu.ship() != null) {
            for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
                if (other != player) {
                    crew.add(new RescueHoldPayload.Mate(other.getPlainTextName(), stance.players().contains(other.getUUID())));
                }
            }
            crew.sort(Comparator.comparing(RescueHoldPayload.Mate::name));
        }
        Services.NETWORK.sendToPlayer(player, new RescueHoldPayload(menu.containerId, stored, stance.all(), crew));
    }

    // ===== Removal =====================================================================================================

    /**
     * A ship leaves the world: a killed ship spills its hold around it, and a destroyed ship releases its tows.
     */
    public static void removed(ShipEntity ship, Entity.RemovalReason reason) {
        if (!(ship.level() instanceof ServerLevel level) || Voyages.stowing(ship)) {
            // A ship being stowed by a voyage keeps its hold and tows.
            return;
        }
        if (reason == Entity.RemovalReason.KILLED) {
            MinecraftServer server = level.getServer();
            List<Salvages.Cargo> cargo = Salvages.cargo(server, ship.getUUID());
            // Walks the hold from the end, so taking entry i never shifts the indices of the
            // entries still to be taken. An entry that cannot be rebuilt goes back to the store
            // and is not visited again.
            for (int i = cargo.size() - 1; i >= 0; i--) {
                Salvages.Cargo item = Salvages.takeCargo(server, ship.getUUID(), i);
                if (item == null) {
                    continue;
                }
                float[] size = size(item);
                Vec3 place = Salvages.beside(level, ship.position(), ship.getYRot(), ship.form().width(), size[0], size[1],
                        !SpaceMap.isSpace(level));
                if (place == null) {
                    // With no room beside the ship, the entry is placed one block above its top.
                    place = ship.position().add(0.0, ship.form().height() + 1.0, 0.0);
                }
                if (Salvages.unpack(level, item, place, ship.getYRot(), null) == null) {
                    // Could not be rebuilt: keep it stored.
                    RescueData.of(server).stow(ship.getUUID(), item);
                }
            }
        }
        // Only destroying removals (killed or discarded) release tows, so unloading the ship with
        // its chunk keeps them.
        if (reason.shouldDestroy()) {
            Tow.removed(level, ship);
        }
    }

    // ===== Recall out of the hold ======================================================================================

    /**
     * Takes the player's stowed ship out of its carrier's hold: beside the carrier when it is loaded, otherwise
     * above the carrier's recorded position. The recall is remembered so {@link #restow} can put it back.
     */
    public static @Nullable ShipEntity fromHold(ServerPlayer player, UUID claim) {
        MinecraftServer server = player.level().getServer();
        UUID carrier = Salvages.carrierOf(server, claim);
        if (carrier == null) {
            return null;
        }
        RescueData data = RescueData.of(server);
        int slot = data.indexIn(carrier, claim);
        if (slot < 0) {
            return null;
        }
        Salvages.Cargo prize = data.hold(carrier).get(slot);
        // An entry with no owner may be recalled by anyone.
        if (prize.owner() != null && !prize.owner().equals(player.getUUID())) {
            return null;                   // only the owner may recall it
        }
        Entity anchor = find(server, carrier);
        float[] size = size(prize);
        Vec3 place;
        ServerLevel level;
        float yaw = 0.0F;
        if (anchor instanceof ShipEntity captor && captor.level() instanceof ServerLevel live) {
            level = live;
            yaw = captor.getYRot();
            place = Salvages.beside(level, captor.position(), yaw, captor.form().width(),
                    size[0], size[1], SpaceMap.isSpace(level) ? captor.landed() : true);
            if (place == null) {
                place = captor.position().add(0.0, captor.form().height() + 2.0, 0.0);
            }
        } else {
            // Carrier not loaded: use its recorded position.
            ShipRecords.Entry entry = ShipRecords.of(server).get(carrier);
            level = entry == null ? null : server.getLevel(entry.dimension());
            if (level == null) {
                return null;
            }
            // Loads the chunk at the recorded position so the rebuilt ship has a loaded place to
            // appear in.
            level.getChunk(BlockPos.containing(entry.pos()));
            place = entry.pos().add(0.0, 6.0, 0.0);
        }
        Salvages.Cargo taken = Salvages.takeCargo(server, carrier, slot);
        if (taken == null) {
            return null;
        }
        Entity made = Salvages.unpack(level, taken, place, yaw, player);
        if (!(made instanceof ShipEntity ship)) {
            // A rebuild that does not yield a ship goes back into the carrier's hold.
            data.stow(carrier, taken);
            reweigh(server, carrier);
            return null;
        }
        cue(level, new RescueCuePayload(2, anchor != null ? hold((ShipEntity) anchor) : place,
                ship.getBoundingBox().getCenter(), taken.colour(), Math.max(size[0], size[1]) * 0.5F + 0.6F,
                anchor != null ? anchor.getId() : -1, ship.getId()));
        if (anchor instanceof ShipEntity c && c.pilot() instanceof ServerPlayer pilot) {
            Notice.send(pilot, Notice.Kind.CHANNEL, message("recalled", taken.name(), player.getDisplayName()));
        }
        // Maps the recalled ship to its carrier so restow can find it.
        data.recalled.put(claim, carrier);
        ModCommon.LOGGER.debug("Rescue: {} recalls {} out of the hold of {}",
                player.getPlainTextName(), claim, carrier);
        return ship;
    }

    /** A recalled ship goes back into its carrier's hold when nobody is aboard and the hold has room. */
    public static void restow(ShipEntity arrived) {
        if (!(arrived.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        // The entry is removed on the first restow attempt, whether or not it goes back into the
        // hold.
        UUID carrier = RescueData.of(server).recalled.remove(arrived.getUUID());
        if (carrier == null || !(level.getEntity(carrier) instanceof ShipEntity captor)
                || !arrived.getPassengers().isEmpty()) {
            return;
        }
        ShipSalvage prize = new ShipSalvage(arrived);
        // The same two hold limits as a capture: entry count and free slots.
        if (Salvages.cargo(server, carrier).size() >= Salvages.most(captor) || free(captor) < prize.salvageSlots()) {
            return;
        }
        Vec3 mouth = arrived.getBoundingBox().getCenter();
        // Frees the tail slots of the hold before the stow, as take does.
        compact(captor, prize.salvageSlots());
        if (Salvages.stow(captor, prize) != null) {
            cue(level, new RescueCuePayload(1, mouth, mouth(captor), prize.salvageColour(),
                    prize.salvageReach(), captor.getId(), 0));
            ModCommon.LOGGER.debug("Rescue: the call failed, {} goes back into the hold of {}", arrived.getUUID(), carrier);
        }
    }

    // ===== Deck hatches ================================================================================================

    /**
     * A player is on the deck of a ship that is in a carrier's hold: move them to the carrier's deck, or out when
     * the carrier has none. Returns false when the ship is not in a hold.
     */
    public static boolean deckStowed(ServerPlayer occupant, Decks.Deck deck) {
        MinecraftServer server = occupant.level().getServer();
        UUID carrier = Salvages.carrierOf(server, deck.ship());
        if (carrier == null) {
            return false;
        }
        // Already waiting on a transfer.
        if (TransferTick.waiting(occupant)) {
            return true;
        }
        Decks.Deck bay = Decks.of(server).of(carrier);
        ServerLevel aboard = server.getLevel(Aboard.DIMENSION);
        // With no carrier deck, or no aboard level, the occupant is evacuated instead.
        if (bay == null || aboard == null || bay.gone()) {
            Boarding.evacuate(occupant, deck, "ship_gone");
            Notice.send(occupant, Notice.Kind.HINT, message("deck_stowed_out"));
            ModCommon.LOGGER.debug("Rescue: {} was on the deck of {} which is in the hold of {}: moved",
                    occupant.getPlainTextName(), deck.ship(), carrier);
            return true;
        }
        Vec3 spot = bay.entryPoint();
        // When TransferTick.await takes over the move, the direct teleport below is skipped.
        if (TransferTick.await(occupant, aboard, spot.x, spot.z, Boarding::recheck)) {
            return true;
        }
        occupant.teleport(new TeleportTransition(aboard, spot, Vec3.ZERO, bay.facing(), 0.0F, TeleportTransition.DO_NOTHING));
        Notice.send(occupant, Notice.Kind.HINT, message("deck_stowed"));
        ModCommon.LOGGER.debug("Rescue: {} was on the deck of {} which is in the hold of {}: moved",
                occupant.getPlainTextName(), deck.ship(), carrier);
        return true;
    }

    /** A deck hatch was used: handled by {@link Transfer}. */
    public static boolean deckHatch(ServerPlayer player, Decks.Deck deck) {
        return Transfer.fromDeck(player, deck);
    }

    /** Sends a cue to every player within 128 blocks of either end. */
    static void cue(ServerLevel level, RescueCuePayload payload) {
        for (ServerPlayer near : level.players()) {
            // Sent to players within 128 blocks of either end of the cue.
            if (near.position().distanceToSqr(payload.from()) < 128.0 * 128.0
                    || near.position().distanceToSqr(payload.to()) < 128.0 * 128.0) {
                Services.NETWORK.sendToPlayer(near, payload);
            }
        }
    }

    /** Adds the rescue info lines to the first ship part and to the beacon. */
    public static void infos(Map<Item, List<Component>> infos) {
        // Falls back to the "ship_frame" part when the catalog lists no nodes.
        List<Component> briefs = infos.computeIfAbsent(ModShips.part(
                ShipCatalog.NODES.isEmpty() ? "ship_frame" : ShipCatalog.NODES.getFirst()), k -> new ArrayList<>());
        for (String brief : List.of("info.capture", "info.hold", "info.tow", "info.transfer")) {
            briefs.add(message(brief));
        }
        infos.computeIfAbsent(ModShips.BEACON.get(), k -> new ArrayList<>()).add(message("info.recall"));
    }

    /** Handles a rescue action packet. */
    public static void receive(ServerPlayer player, RescueActionPayload payload) {
        ServerLevel level = player.level();
        switch (payload.action()) {
            case 1 -> {
                Entity target = level.getEntity(payload.entity());
                if (target == null || !(player.getVehicle() instanceof ShipEntity captor)
                        || target.distanceToSqr(captor) >= 80.0 * 80.0) {
                    return;
                }
                // Players are hauled across; anything else is captured.
                if (target instanceof ServerPlayer hauler) {
                    Transfer.haul(player, hauler);
                } else {
                    capture(player, target);
                }
            }
            case 2 -> capture(player, null);
            case 3 -> Tow.release(player);
            // A non-zero entity field means yes.
            case 4 -> Asks.answer(player, payload.value(), payload.entity() != 0);
            case 5 -> Transfer.request(player, level.getEntity(payload.entity()));
            case 6 -> Friendship.toggle(player, payload.entity(), payload.value() < 0, payload.text());
            default -> { }
        }
    }

    /** Answers the first open ask put to this player. False when there is none. */
    public static boolean answerPending(ServerPlayer player, boolean yes) {
        MinecraftServer server = player.level().getServer();
        Asks.Ask newest = null;
        // Takes the first unanswered, unexpired ask in the map's iteration order.
        for (Asks.Ask asked : RescueData.of(server).asks.values()) {
            if (asked.answer == null && asked.asked.contains(player.getUUID()) && !Asks.expired(server, asked)) {
                newest = asked;
                break;
            }
        }
        if (newest == null) {
            return false;
        }
        Asks.answer(player, newest.id, yes);
        return true;
    }
}
