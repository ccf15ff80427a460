// Stand-in for the host type net.minecraft.world.entity.ItemOwner (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class ItemOwner {
}
