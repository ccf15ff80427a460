// Stand-in for Minecraft's net.minecraft.world.MenuProvider: names a menu and creates it for a player.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
