// Stand-in for the host type net.minecraft.world.entity.HasCustomInventoryScreen (skeleton; members come from the callers).
package net.minecraft.world.entity;

public interface HasCustomInventoryScreen {
}
