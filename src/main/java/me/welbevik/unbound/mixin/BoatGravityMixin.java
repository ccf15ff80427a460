/*
 * Applies to Entity as a mixin yet declares no members.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class BoatGravityMixin {
}
