package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import me.welbevik.unbound.world.Gravity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales an entity's gravity by the factor {@link Gravity} gives for it; zero gravity
 * stays zero.
 */
@Mixin(Entity.class)
public abstract class GravityMixin {

    @ModifyReturnValue(method = "getGravity", at = @At("RETURN"))
    private double scaleGravityByDimension(double gravity) {
        // An exact zero is kept so gravity-free entities stay gravity-free; 0.08 with a factor of
        // 0.5 gives 0.04.
        return gravity == 0.0 ? 0.0 : gravity * Gravity.factor((Entity)(Object)this);
    }
}
