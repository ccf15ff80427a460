/*
 * Gives the mod's observation, zoom, gun and seam features first claim on the client's attack, use
 * and pick-block input, and runs the mod's per-tick client updates. The attack and use hooks walk
 * a fixed chain that starts with an active Observation, and the first consumer cancels vanilla
 * handling. After each vanilla tick, client systems tick in a set order, ending with the active
 * Observation. Clearing the client level resets the observation and four other client systems.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.ClientMemory;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.comfort.ComfortClient;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gear.GearHold;
import me.welbevik.unbound.client.gear.GearLeap;
import me.welbevik.unbound.client.gear.PlumeFx;
import me.welbevik.unbound.client.loom.SeamTrace;
import me.welbevik.unbound.client.moment.ActiveMoments;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.script.LensView;
import me.welbevik.unbound.client.sound.MachineHum;
import me.welbevik.unbound.client.space.OrderMarks;
import me.welbevik.unbound.client.space.PerchClient;
import me.welbevik.unbound.client.space.RaceClient;
import me.welbevik.unbound.client.space.SpaceZoom;
import me.welbevik.unbound.client.space.StationAmbience;
import me.welbevik.unbound.client.space.TitanWings;
import me.welbevik.unbound.client.space.WandererClient;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.client.space.anomaly.AnomalyEffects;
import me.welbevik.unbound.client.space.combat.GunsClient;
import me.welbevik.unbound.client.space.combat.WeaveRigsClient;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.client.space.emitter.EmitterClient;
import me.welbevik.unbound.client.space.far.DeepPlaceClient;
import me.welbevik.unbound.client.space.rescue.RescueClient;
import me.welbevik.unbound.client.space.stellar.MagnetarClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * Shadowed so the use hooks can set vanilla's right-click repeat delay themselves.
     */
    @Shadow private int rightClickDelay;

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void unbound$pickStar(CallbackInfoReturnable<Boolean> cir) {
        // Returning false from startAttack reports that no attack happened. SpaceZoom.attack() and
        // GunsClient.trigger() run only when every earlier branch declined, because each is
        // evaluated as a branch condition.
        Observation active = Observation.current();
        if (active != null) {
            active.primary();
            cir.setReturnValue(false);
        } else if (SpaceZoom.attack()) {
            cir.setReturnValue(false);
        } else if (GunsClient.trigger()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void unbound$holdAim(boolean down, CallbackInfo ci) {
        // Because of the short-circuit &&, GunsClient.trigger() is polled only while down is true.
        // SpaceZoom.holding() is checked either way.
        Observation active = Observation.current();
        if (active != null) {
            active.holding(down);
            ci.cancel();
        } else if (SpaceZoom.holding()) {
            ci.cancel();
        } else if (down && GunsClient.trigger()) {
            ci.cancel();
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void unbound$dropSelection(CallbackInfo ci) {
        Observation active = Observation.current();
        if (active != null) {
            // Cancelling at HEAD skips the rest of startUseItem, so each consuming branch sets the
            // 4-tick delay itself before cancelling.
            rightClickDelay = 4;
            active.secondary();
            ci.cancel();
        } else if (SeamTrace.holdsUse()) {
            rightClickDelay = 4;
            ci.cancel();
        } else if (SpaceZoom.use()) {
            rightClickDelay = 4;
            ci.cancel();
        } else if (GunsClient.salvoKey()) {
            rightClickDelay = 4;
            ci.cancel();
        }
    }

    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void unbound$flares(CallbackInfo ci) {
        // Both keys are polled at the start of every keybind pass, separately from the input
        // chains.
        GunsClient.flaresKey();
        WeaveRigsClient.twinKey();
    }

    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void unbound$keepHands(CallbackInfo ci) {
        // Vanilla pick-block is skipped entirely while an observation is active or
        // SpaceZoom.picks() returns true.
        if (Observation.active() || SpaceZoom.picks()) ci.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickObservation(CallbackInfo ci) {
        // These calls run one after another after vanilla's tick. A system that reads another's
        // state sees this tick's update only if it comes later in the list.
        ClientQuests.tick();
        SeamTrace.tick();
        RescueClient.clientTick();
        GearHold.tick();
        GearLeap.tick();
        PlumeFx.tick();
        ClientMemory.tick();
        TitanWings.tick();
        FlightFx.tick();
        AnomalyEffects.tick();
        CometClient.tick();
        PerchClient.tickPlayer();
        StationAmbience.tick();
        EmitterClient.tick();
        ActiveMoments.tick();
        MagnetarClient.tick();
        DeckView.tick();
        ComfortClient.tick();
        LensView.tick();
        WandererClient.tick();
        // The double cast through Object is needed because the compiler types this as the mixin
        // class, not Minecraft.
        MachineHum.tick((Minecraft) (Object) this);
        DeepPlaceClient.tick();
        ModSettings.tick((Minecraft) (Object) this);
        Observation active = Observation.current();
        // The observation ticks last, so it sees this tick's state of every system above. With
        // none active, ModKeys.forget() runs instead on every such tick.
        if (active != null) active.tick();
        else ModKeys.forget();
    }

    @Inject(method = "clearClientLevel", at = @At("HEAD"), require = 0)
    private void unbound$forgetObservation(CallbackInfo ci) {
        // Runs at the start of clearClientLevel. require = 0 keeps the game loading if that method
        // is absent.
        Observation.reset();
        EmitterClient.clear();
        ActiveMoments.clear();
        RaceClient.clear();
        OrderMarks.clear();
    }
}
