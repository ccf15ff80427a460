/*
 * Declares one callback that receives the reason an entity is removed.
 */
package me.welbevik.unbound.mc.entity;

import net.minecraft.world.entity.Entity;

public interface Removable {

   void onRemoval(Entity.RemovalReason reason);
}
