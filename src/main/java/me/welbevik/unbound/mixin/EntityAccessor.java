/*
 * Opens a setter for Entity's invulnerableTime, the number of ticks the entity stays protected
 * from further hurt.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityAccessor {

    @Accessor("invulnerableTime")
    void unbound$setInvulnerableTime(int ticks);
}
