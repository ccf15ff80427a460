/*
 * Mixin targeting LivingEntity, with an empty body that adds no behaviour.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
public abstract class LivingAttributesMixin {
}
