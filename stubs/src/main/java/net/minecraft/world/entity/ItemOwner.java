// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: something holding an item, with a place in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface ItemOwner {
    Level level();
}
