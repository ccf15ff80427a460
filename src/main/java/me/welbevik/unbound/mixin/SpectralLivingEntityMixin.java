/*
 * At the head of actuallyHurt, the incoming damage amount is replaced with what Weakness.damage
 * returns for this entity, source and amount. The rest of that method then works with the changed
 * value.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import me.welbevik.unbound.spectral.Weakness;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Applies spectral weakness to the damage an entity takes. */
@Mixin(LivingEntity.class)
abstract class SpectralLivingEntityMixin {

    @ModifyVariable(
            method = "actuallyHurt",
            at = @At("HEAD"),
            argsOnly = true)
    private float unbound$spectralWeakness(float amount, @Local(argsOnly = true) DamageSource source) {
        // argsOnly on both annotations binds the float and the DamageSource to the method's own
        // parameters, not to its local variables.
        return Weakness.damage((LivingEntity) (Object) this, source, amount);
    }
}
