/*
 * Stops walking input at the end of each keyboard tick while an observation is active or a rocket
 * flight is followed, by overwriting the keyPresses and moveVector fields inherited from
 * ClientInput.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.flight.FlightCamera;
import me.welbevik.unbound.client.observe.Observation;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin extends ClientInput {
	/**
	 * TAIL, so the values the vanilla tick just computed are what get replaced.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void unbound$stayAtTelescope(CallbackInfo info) {
		Observation observation = Observation.current();
		if (observation != null) {
			// The shift state is passed on before keyPresses is cleared; after the clear, shift
			// would always read false.
			observation.sneak(keyPresses.shift());
			keyPresses = Input.EMPTY;
			moveVector = Vec2.ZERO;
		}
		// No walking input while a rocket flight is followed
		if (FlightCamera.rocket() != null) {
			keyPresses = Input.EMPTY;
			moveVector = Vec2.ZERO;
		}
	}
}
