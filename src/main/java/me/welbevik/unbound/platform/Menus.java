/*
 * Turns a factory, which builds a menu from a container id and the player's inventory, into a menu
 * type through the platform backend.
 */
package me.welbevik.unbound.platform;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Creates menu types through the platform's backend. */
public interface Menus {
    <T extends AbstractContainerMenu> MenuType<T> create(Factory<T> factory);

    @FunctionalInterface
    interface Factory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
