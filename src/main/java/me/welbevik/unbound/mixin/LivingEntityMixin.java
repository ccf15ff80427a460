/*
 * Lets Breathing stop air from refilling for one base tick, and scales fall distance by gravity
 * before fall damage is worked out. The three baseTick hooks share the unbound$breathless field.
 * The HEAD hook sets it from Breathing.begin, and the wrapped increaseAirSupply call reads it. The
 * TAIL hook calls Breathing.end only when the field was set, so each end is paired with a begin in
 * the same tick.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.life.Breathing;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the air supply across each {@link LivingEntity#baseTick()} when {@link Breathing#begin(LivingEntity)} says so,
 * and scales the fall distance by gravity.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity {

    /** Whether air supply is not refilled during this tick. */
    @Unique private boolean unbound$breathless;

    private LivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Inject(method = "baseTick", at = @At("HEAD"))
    private void unbound$beginBreath(CallbackInfo info) {
        unbound$breathless = Breathing.begin((LivingEntity) (Object) this);
    }

    @WrapOperation(
            method = "baseTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;increaseAirSupply(I)I"))
    private int unbound$holdBreath(LivingEntity self, int amount, Operation<Integer> original) {
        // When breathless, the int argument is passed back unchanged, so the refill step adds
        // nothing to the air supply.
        return unbound$breathless ? amount : original.call(self, amount);
    }

    @Inject(method = "baseTick", at = @At("TAIL"))
    private void unbound$endBreath(CallbackInfo info) {
        if (unbound$breathless) Breathing.end((LivingEntity) (Object) this);
    }

    @ModifyVariable(method = "calculateFallDamage", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private double scaleFallDistanceByGravity(double fallDistance) {
        // Example: a 10-block fall with a factor of 0.5 counts as 5, so lower gravity gives less
        // damage for the same drop.
        return fallDistance * Gravity.factor(this);
    }
}
