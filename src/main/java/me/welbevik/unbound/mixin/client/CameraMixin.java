/*
 * Overrides and adjusts the client camera for flight, ship, emitter and cutscene views. After the
 * camera is aligned with its entity, one of several shots may replace its position and rotation,
 * and shakes are added on top. Later in the same update call, flight shake, a downward drop and
 * roll are applied. At the start of each update the current observation gets its frame. The field
 * of view is then run through observation, flight effects and space zoom in that order.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.event.InnerPlanetsClient;
import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.moment.MomentCamera;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.space.ShipCamera;
import me.welbevik.unbound.client.space.SpaceZoom;
import me.welbevik.unbound.client.space.cockpit.CockpitModel;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;
import me.welbevik.unbound.client.weather.RiftsFx;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    @Final
    private Vector3f forwards;

    @Shadow
    @Final
    private Vector3f up;

    @Shadow
    @Final
    private Vector3f left;

    @Shadow
    private int matrixPropertiesDirty;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    /**
     * Applies rocket, ship and emitter shots, then the shakes and
     * cutscene shots layered on top of the aligned camera.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void unbound$watchRocket(float partialTicks, CallbackInfo ci) {
        // A flight shot wins outright: it returns early, so ship, emitter, tremor and cutscene
        // handling are all skipped for that frame.
        FlightCamera.Shot flight = FlightCamera.shot(partialTicks);
        if (flight != null) {
            this.setRotation(flight.yaw(), flight.pitch());
            this.setPosition(flight.position());
            this.detached = true;
            return;
        }

        // A ship shot is checked only when there is no flight shot, and it also returns early.
        ShipCamera.Shot cruise = ShipCamera.shot(partialTicks);
        if (cruise != null) {
            this.setRotation(cruise.yaw(), cruise.pitch());
            this.setPosition(cruise.position());
            this.detached = true;
            return;
        }

        Camera self = (Camera) (Object) this;
        // The emitter shot gets the camera's current position and angles, and it does not return.
        // The shakes and cutscene below still apply on top of it.
        EmitterCamera.Shot orbit = EmitterCamera.shot(partialTicks, self.position(), self.yRot(), self.xRot());
        if (orbit != null) {
            this.setRotation(orbit.yaw(), orbit.pitch());
            this.setPosition(orbit.position());
            this.detached = true;
        }

        float[] fall = InnerPlanetsClient.tremor(partialTicks);
        if (fall != null) {
            // Each shake adds to the current yaw and pitch, so several active shakes add up. Two
            // offsets of +1 yaw each give +2 in total.
            this.setRotation(self.yRot() + fall[0], self.xRot() + fall[1]);
        }

        Vec2 tremor = RiftsFx.shake(partialTicks);
        if (tremor != null) {
            this.setRotation(self.yRot() + tremor.x, self.xRot() + tremor.y);
        }

        // A cutscene shot sets absolute angles and position, which discards the tremor offsets
        // added above. Only the MomentScene shake that follows stays on top of it.
        MomentCamera.Shot show = MomentCamera.shot(self, partialTicks);
        if (show != null) {
            this.setRotation(show.yaw(), show.pitch());
            this.setPosition(show.position());
            // Unlike the other shots, the cutscene chooses detached itself, so it can show a
            // first-person or outside view.
            this.detached = show.outside();
        }

        Vec2 shaken = MomentScene.shake(partialTicks);
        if (shaken != null) {
            this.setRotation(self.yRot() + shaken.x, self.xRot() + shaken.y);
        }
    }

    /**
     * Advances the current observation once per frame.
     */
    @Inject(method = "update", at = @At("HEAD"))
    private void unbound$startFrame(DeltaTracker deltaTracker, CallbackInfo ci) {
        Observation observation = Observation.current();
        if (observation != null) {
            observation.frame(deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /**
     * Lets observation, flight effects and space zoom adjust the field of view in turn.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void unbound$narrowFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // Each stage receives the value left by the stage before. If observation returns 30 from a
        // vanilla 70, FlightFx starts from 30, and SpaceZoom starts from whatever FlightFx
        // returns.
        Observation observation = Observation.current();
        if (observation != null) {
            cir.setReturnValue(observation.fieldOfView(cir.getReturnValue()));
        }

        float peripheral = FlightFx.fieldOfView(cir.getReturnValue());
        if (peripheral != cir.getReturnValue()) {
            cir.setReturnValue(peripheral);
        }

        float zoomed = SpaceZoom.fov(cir.getReturnValue());
        if (zoomed != cir.getReturnValue()) {
            cir.setReturnValue(zoomed);
        }
    }

    /**
     * Adds flight shake, camera drop and roll after the camera is aligned.
     */
    @Inject(method = "update", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;alignWithEntity(F)V", shift = At.Shift.AFTER))
    private void unbound$flightShake(DeltaTracker deltaTracker, CallbackInfo ci) {
        // This is injected right after the alignWithEntity call inside update, so it runs after
        // the shot logic above has already been applied.
        Camera self = (Camera) (Object) this;

        Vec2 shake = FlightFx.shake(0.0f);
        if (shake != null) {
            this.setRotation(self.yRot() + shake.x, self.xRot() + shake.y);
        }

        float drop = FlightFx.cameraDrop();
        CockpitModel cockpit = CockpitView.current();
        if (cockpit != null) {
            // the drop is scaled down by the cockpit's cell value
            drop *= Math.min(1.0f, cockpit.cell * 14.0f);
        }
        // With a cockpit cell of 0.05, the factor is min(1, 0.7) = 0.7, so a drop of 0.5 becomes
        // 0.35. A zero drop leaves the position untouched.
        if (drop != 0.0f) {
            this.setPosition(self.position().add(0.0, -drop, 0.0));
        }

        float tilt = FlightFx.roll(0.0f);
        if (tilt != 0.0f) {
            // Roll is in degrees and DEG_TO_RAD converts it to radians, so 90 becomes about
            // 1.5708.
            self.rotation().rotateZ(tilt * Mth.DEG_TO_RAD);

            // rebuild the direction vectors from the rolled rotation
            this.forwards.set(0.0f, 0.0f, -1.0f).rotate(self.rotation());
            // The vectors are rebuilt from fixed base axes rather than rotated again from their
            // old values, so the roll is not applied twice.
            this.up.set(0.0f, 1.0f, 0.0f).rotate(self.rotation());
            this.left.set(-1.0f, 0.0f, 0.0f).rotate(self.rotation());
            // This sets the two low bits of the dirty mask, because the rotation and the direction
            // vectors were changed in place here and not through setRotation.
            this.matrixPropertiesDirty |= 0b11;
        }
    }
}
