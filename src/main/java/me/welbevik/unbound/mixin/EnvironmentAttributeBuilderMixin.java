/*
 * Adds EventLayers to every environment attribute system under construction by running after
 * Builder.addDynamicLayers and giving EventLayers the builder and level.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.event.EventLayers;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeSystem.Builder.class)
public abstract class EnvironmentAttributeBuilderMixin {

    /**
     * Injecting at TAIL means the layers are added after vanilla's dynamic layers; the builder is
     * changed in place, and the method's return value is left unchanged.
     */
    @Inject(method = "addDynamicLayers", at = @At("TAIL"))
    private void unbound$addEventLayers(Level level,
                                         CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        EventLayers.add((EnvironmentAttributeSystem.Builder) (Object) this, level);
    }
}
