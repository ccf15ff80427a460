package me.welbevik.unbound.mixin;

import me.welbevik.unbound.mc.env.Env;

import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the environment answer the dimension type's time of day; a NaN answer keeps
 * vanilla's value.
 */
@Mixin(DimensionType.class)
public abstract class EnvDayMixin {

    @Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
    private void unbound$ownDay(long dayTime, CallbackInfoReturnable<Float> cir) {
        // Env returns NaN when it has no time of day for this dimension type.
        float day = Env.timeOfDay((DimensionType)(Object)this, dayTime);
        // NaN never equals itself, so only isNaN can detect it.
        if (!Float.isNaN(day)) cir.setReturnValue(day);
    }
}
