// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent: the recipe book panel beside a crafting screen.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecipeBookComponent<T extends AbstractContainerMenu> {
    protected final T menu;

    public RecipeBookComponent(T menu) {
        this.menu = menu;
    }
}
