// Stand-in for the host type net.minecraft.world.entity.item.ItemEntity (skeleton; members come from the callers).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
