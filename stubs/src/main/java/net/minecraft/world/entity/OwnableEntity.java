// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: an entity that belongs to another (a tamed pet).
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface OwnableEntity {
    @Nullable LivingEntity getOwner();
}
