/*
 * Hooks the server world's tick and close. After the vanilla tick body finishes, a fixed sequence
 * of static tick calls runs, each given the same ServerLevel. When the level closes, a separate
 * set of forget calls releases what each system holds for that level. Grids, Pipes, VentsHooks,
 * CeresHooks, OwnStations and BlindSpots appear in both lists, so each of them is ticked while the
 * level runs and cleared when it closes. GearTasks, CharmAbility, Mail, Depots and VeronaRockfall
 * are only cleared here.
 */
package me.welbevik.unbound.mixin;

import java.util.function.BooleanSupplier;

import me.welbevik.unbound.creature.watch.WatchRings;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.event.hook.InnerPlanetsHooks;
import me.welbevik.unbound.event.hook.OuterMoonsHooks;
import me.welbevik.unbound.event.hook.VentsHooks;
import me.welbevik.unbound.event.hook.ceres.CeresHooks;
import me.welbevik.unbound.event.hook.outer.VeronaRockfall;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.ability.CharmAbility;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.Grids;
import me.welbevik.unbound.machine.mail.Mail;
import me.welbevik.unbound.machine.storage.Depots;
import me.welbevik.unbound.meteor.MeteorShowers;
import me.welbevik.unbound.space.TransferTick;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.anomaly.WandererWork;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.comet.Comets;
import me.welbevik.unbound.space.depths.DepthsEnd;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.ship.ShipCall;
import me.welbevik.unbound.space.station.StationService;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.spectral.OreScan;
import me.welbevik.unbound.weather.Lightning;
import me.welbevik.unbound.weather.WeatherSchedule;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the mod's per-level systems after each world tick. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    /**
     * At TAIL the calls run after the vanilla tick, once per level per server tick. The
     * hasTimeLeft argument only matches the target's signature and is not used. The calls run one
     * after another in the order written, so reordering them changes which system runs first
     * within a tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickWeather(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The mixin class is not a ServerLevel at compile time, so the cast goes through Object.
        // At runtime this code is merged into ServerLevel, so the cast always holds.
        ServerLevel level = (ServerLevel) (Object) this;
        Lightning.tick(level);
        MeteorShowers.tick(level);
        EventSchedule.tick(level);
        GasGiantsHooks.tick(level);
        InnerPlanetsHooks.tick(level);
        VentsHooks.tick(level);
        OuterMoonsHooks.tick(level);
        CeresHooks.tick(level);
        WeatherSchedule.tick(level);
        Grids.tick(level);
        Pipes.tick(level);
        OreScan.tick(level);
        Voyages.tick(level);
        ShipCall.tick(level);
        Anomalies.tick(level);
        BlindSpots.tick(level);
        WandererWork.tick(level);
        Comets.tick(level);
        StationService.tick(level);
        OwnStations.tick(level);
        StarDrive.tick(level);
        FarDrive.tick(level);
        DepthsEnd.tick(level);
        WatchRings.tick(level);
        TransferTick.tick(level);
    }

    /** Drops the per-level state kept for this world when it closes. */
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void unbound$forget(CallbackInfo ci) {
        // Injected at HEAD, so the forget calls run before the vanilla close. With require = 0,
        // Mixin does not fail the game if this injection point is not found.
        ServerLevel level = (ServerLevel) (Object) this;
        GearTasks.forget(level);
        CharmAbility.forget(level);
        Mail.forget(level);
        Depots.forget(level);
        Grids.forget(level);
        Pipes.forget(level);
        VentsHooks.forget(level);
        CeresHooks.forget(level);
        OwnStations.forget(level);
        BlindSpots.forget(level);
        VeronaRockfall.forget(level);
    }
}
