/*
 * Stops gliding while TitanWingsItem.grounded is true for the entity.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.item.TitanWingsItem;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies gliding while the titan wings keep their wearer grounded.
 */
@Mixin(LivingEntity.class)
public abstract class TitanWingsMixin {

    @Inject(method = "canGlide", at = @At("RETURN"), cancellable = true)
    private void unbound$titanWings(CallbackInfoReturnable<Boolean> cir) {
        // This only ever turns an allowed glide into a denied one. A false result from vanilla is
        // left alone, so the wings never grant gliding.
        if (cir.getReturnValue() && TitanWingsItem.grounded((LivingEntity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
