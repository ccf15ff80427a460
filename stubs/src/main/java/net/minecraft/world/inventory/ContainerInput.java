// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: the kind of click on a menu slot.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
