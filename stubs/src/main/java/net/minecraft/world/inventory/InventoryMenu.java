// Stand-in for the host type net.minecraft.world.inventory.InventoryMenu (skeleton; members come from the callers).
package net.minecraft.world.inventory;

public class InventoryMenu {
}
