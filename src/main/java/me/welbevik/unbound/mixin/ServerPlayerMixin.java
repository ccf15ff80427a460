/*
 * Adds mod state to every server player. A Progress record and GearClock timers are written to and
 * read from the player's save data. A client-sync flag, the telescope session and the last-meteor
 * time live only in memory. Saving and loading are injected at the tail of the vanilla save and
 * read methods, and respawn moves progress and gear timers over from the old player object.
 * Teleport is bracketed by TransferTick.begin at HEAD and TransferTick.end at RETURN. Each tick
 * ends with the per-player systems running in order, and disconnect asks each system to forget the
 * player.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.block.dungeon.DungeonWard;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.compat.probe.Probe;
import me.welbevik.unbound.creature.GuardPosts;
import me.welbevik.unbound.creature.boss.Weight;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.event.hook.VentsHooks;
import me.welbevik.unbound.gear.GearClock;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.belt.BeltNews;
import me.welbevik.unbound.space.combat.GnawerSwarm;
import me.welbevik.unbound.space.far.weave.WeaveHazards;
import me.welbevik.unbound.space.far.weave.WeaveWork;
import me.welbevik.unbound.space.fauna.SpaceFauna;
import me.welbevik.unbound.space.scan.ShipScanner;
import me.welbevik.unbound.space.ship.Berths;
import me.welbevik.unbound.space.small.SmallClimate;
import me.welbevik.unbound.space.station.order.RingRace;
import me.welbevik.unbound.space.station.own.OwnLift;
import me.welbevik.unbound.space.stellar.Interferometer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every {@link ServerPlayer} a {@link Progress} attachment and gear timers,
 * stored in the player's own save data, and runs the mod's per-player work.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin implements ProgressHolder, GearClock.Holder {

    /**
     * The progress record is saved under this key. If the key changes, existing saves no longer
     * find their record, and load falls back to a new Progress.
     */
    @Unique
    private static final String SAVE_KEY = "unbound:progress";

    /**
     * Starts as an empty Progress, so a new player, or one whose save lacks the key, never has a
     * null record. The field is replaced wholesale on load and on respawn.
     */
    @Unique
    private Progress unbound$progress = new Progress();

    /** Whether the client still has to be sent this player's progress. Not saved. */
    @Unique
    private boolean unbound$needsSync = true;

    /** The telescope eyepiece a player is looking through, if any. */
    @Unique
    private @Nullable ObservingSession unbound$session;

    /** When a meteor last fell for this player. */
    @Unique
    private long unbound$lastMeteor = Long.MIN_VALUE;

    /** The gear timers, saved under their own key. */
    @Unique
    private static final String GEAR_CLOCK_KEY = "unbound:gear_clock";

    /**
     * Holds the live timers. Load and respawn replace this reference rather than filling the
     * existing object.
     */
    @Unique
    private GearClock unbound$gearClock = new GearClock();

    /**
     * Returns the field itself, not a copy. Changes made by callers are what the next save writes.
     */
    @Override
    public GearClock unbound$gearClock() {
        return unbound$gearClock;
    }

    @Override
    public Progress unbound$progress() {
        return unbound$progress;
    }

    /**
     * The flag starts true and is never saved. Every new player object, whether from a login or a
     * respawn, therefore begins needing a sync until something clears it.
     */
    @Override
    public boolean unbound$needsSync() {
        return unbound$needsSync;
    }

    @Override
    public void unbound$setNeedsSync(boolean needsSync) {
        unbound$needsSync = needsSync;
    }

    @Override
    public @Nullable ObservingSession unbound$session() {
        return unbound$session;
    }

    @Override
    public void unbound$setSession(@Nullable ObservingSession session) {
        unbound$session = session;
    }

    @Override
    public long unbound$lastMeteor() {
        return unbound$lastMeteor;
    }

    @Override
    public void unbound$setLastMeteor(long meteor) {
        unbound$lastMeteor = meteor;
    }

    /** The player file grows by a key; empty gear timers are not written. */
    @Inject(
            method = "addAdditionalSaveData",
            at = @At("TAIL"))
    private void unbound$save(ValueOutput output, CallbackInfo ci) {
        // Progress is always written, even when empty, so a saved player always carries this key.
        output.store(SAVE_KEY, Progress.CODEC, unbound$progress);
        // What gets saved is the result of running() for the current game time, not the field
        // itself. The written timers therefore depend on when the save happens.
        GearClock running = unbound$gearClock.running(((ServerPlayer) (Object) this)
                .level().getGameTime());
        // When that result is empty the key is left out. On load the missing key gives a fresh
        // GearClock.
        if (!running.isEmpty()) output.store(GEAR_CLOCK_KEY, GearClock.CODEC, running);
        // OwnLift adds its own data to the same player output, after the mod's keys.
        OwnLift.saved((ServerPlayer) (Object) this, output);
    }

    @Inject(
            method = "readAdditionalSaveData",
            at = @At("TAIL"))
    private void unbound$load(ValueInput input, CallbackInfo ci) {
        // A decoded record is passed through Progress.copy before it replaces the field. A missing
        // or unreadable key gives a new Progress.
        unbound$progress = input.read(SAVE_KEY, Progress.CODEC)
                .map(Progress::copy)
                .orElseGet(Progress::new);
        // Unlike progress, the decoded clock is used as is. A missing key yields an empty
        // GearClock.
        unbound$gearClock = input.read(GEAR_CLOCK_KEY, GearClock.CODEC).orElseGet(GearClock::new);
    }

    /** Carries progress and gear timers over to the player built on respawn. */
    @Inject(
            method = "restoreFrom",
            at = @At("TAIL"))
    private void unbound$keepAfterRespawn(ServerPlayer original, boolean keepEverything, CallbackInfo ci) {
        // The new player takes over the old player's object by reference, so no copy is made.
        // keepEverything is ignored, so this happens on death respawns and on returns from the End
        // alike.
        unbound$progress = ((ProgressHolder) original).unbound$progress();
        unbound$gearClock = ((GearClock.Holder) original).unbound$gearClock();
    }

    /** Marks the start of a teleport; a change of dimension also resets the event hooks. */
    @Inject(
            method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At("HEAD"))
    private void unbound$transferBegins(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
        // Runs before the vanilla teleport with the target level. TransferTick.end at RETURN
        // closes the same transfer.
        TransferTick.begin((ServerPlayer) (Object) this, transition.newLevel());
        // Uses a reference comparison between levels. A teleport within the same level keeps the
        // hook state, while moving to another dimension clears it.
        if (transition.newLevel() != ((ServerPlayer) (Object) this).level()) unbound$forgetEvents();
    }

    /** Drops the per-player event hook state. */
    @Unique
    private void unbound$forgetEvents() {
        // Shared by cross-dimension teleports and by disconnect, so both clear the same two hooks.
        GasGiantsHooks.forget((ServerPlayer) (Object) this);
        VentsHooks.forget((ServerPlayer) (Object) this);
    }

    @Inject(
            method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At("RETURN"))
    private void unbound$transferEnds(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
        // end takes no player, so it closes whatever begin opened. These two injections must stay
        // paired on the same method.
        TransferTick.end();
    }

    /** Runs the mod's per-player work after each player tick. */
    @Inject(
            method = "tick",
            at = @At("TAIL"))
    private void unbound$tick(CallbackInfo ci) {
        // Runs after the vanilla player tick, in the order written. ProgressManager goes first and
        // DungeonWard last.
        ProgressManager.tick((ServerPlayer) (Object) this);
        Climate.tick((ServerPlayer) (Object) this);
        Weight.expire((ServerPlayer) (Object) this);
        BeltNews.tick((ServerPlayer) (Object) this);
        SpaceFauna.tick((ServerPlayer) (Object) this);
        GnawerSwarm.tick((ServerPlayer) (Object) this);
        Boarding.playerTick((ServerPlayer) (Object) this);
        Berths.playerTick((ServerPlayer) (Object) this);
        GuardPosts.tick((ServerPlayer) (Object) this);
        DungeonWard.tick((ServerPlayer) (Object) this);
    }

    /** Ends any telescope session and drops the per-player state when the player leaves. */
    @Inject(
            method = "disconnect",
            at = @At("HEAD"))
    private void unbound$leaveTelescope(CallbackInfo ci) {
        // Runs at HEAD, while the player is still connected. The telescope session is finished
        // before any other state is dropped.
        TelescopeBlock.finishObserving((ServerPlayer) (Object) this);
        Boarding.left((ServerPlayer) (Object) this);
        OwnLift.left((ServerPlayer) (Object) this);
        BeltNews.forget((ServerPlayer) (Object) this);
        ShipScanner.forget((ServerPlayer) (Object) this);
        SpaceFauna.forget((ServerPlayer) (Object) this);
        GnawerSwarm.forget((ServerPlayer) (Object) this);
        // RingRace is keyed by the player's UUID rather than by the player object.
        RingRace.forget(((ServerPlayer) (Object) this).getUUID());
        Probe.forget((ServerPlayer) (Object) this);
        Anomalies.forget((ServerPlayer) (Object) this);
        RadioWork.forget((ServerPlayer) (Object) this);
        Climate.forget((ServerPlayer) (Object) this);
        SmallClimate.forget((ServerPlayer) (Object) this);
        WeaveHazards.forget((ServerPlayer) (Object) this);
        WeaveWork.forget((ServerPlayer) (Object) this);
        Interferometer.forget((ServerPlayer) (Object) this);
        // Clears the same GasGiants and Vents state that a change of dimension clears.
        unbound$forgetEvents();
    }
}
