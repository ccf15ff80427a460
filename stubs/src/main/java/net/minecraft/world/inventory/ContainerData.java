// Stand-in for the host type net.minecraft.world.inventory.ContainerData (skeleton; members come from the callers).
package net.minecraft.world.inventory;

public interface ContainerData {
}
