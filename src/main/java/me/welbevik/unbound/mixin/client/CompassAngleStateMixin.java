/*
 * Adds the client weather's compass skew to the angle vanilla calculates for a compass.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.weather.ClientWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.CompassAngleState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skews the compass needle by the offset the client weather reports.
 */
@Mixin(CompassAngleState.class)
public abstract class CompassAngleStateMixin {

    @Inject(method = "calculate", at = @At("RETURN"), cancellable = true)
    private void unbound$magneticStorm(ItemStack stack, ClientLevel level, int seed,
                                       ItemOwner owner, CallbackInfoReturnable<Float> cir) {
        float skew = ClientWeather.compass(level, seed);
        if (skew != 0.0f) {
            // The sum is wrapped into 0 to 1 of a turn. A vanilla 0.9 with skew 0.25 gives 1.15,
            // which becomes 0.15, and a skew of -0.3 on 0.2 gives 0.9. A zero skew leaves the
            // vanilla value untouched.
            cir.setReturnValue(Mth.positiveModulo(cir.getReturnValue() + skew, 1.0f));
        }
    }
}
