// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: something holding an item, with a place in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface ItemOwner {
    Level level();

    Vec3 position();
}
