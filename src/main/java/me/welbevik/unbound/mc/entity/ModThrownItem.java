/*
 * Gives mod throwable-item projectiles a shared abstract base that adds no behavior of its own,
 * with both constructors passing their arguments straight to ThrowableItemProjectile.
 */
package me.welbevik.unbound.mc.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ModThrownItem extends ThrowableItemProjectile {
   
   protected ModThrownItem(final EntityType<? extends ThrowableItemProjectile> type, final Level level) {
      super(type, level);
   }

   /**
    * Used when a living entity throws the item; the thrower, level and stack go to the superclass
    * unchanged.
    */
   protected ModThrownItem(
         final EntityType<? extends ThrowableItemProjectile> type,
         final LivingEntity thrower,
         final Level level,
         final ItemStack item
   ) {
      super(type, thrower, level, item);
   }
}
