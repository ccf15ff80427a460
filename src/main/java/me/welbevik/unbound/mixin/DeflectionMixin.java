/*
 * A mixin on Projectile whose body declares no injections or members.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Projectile.class)
public abstract class DeflectionMixin {
}
