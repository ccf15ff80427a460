// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen: a container screen with a recipe book panel.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class AbstractRecipeBookScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected final RecipeBookComponent<?> recipeBookComponent;

    public AbstractRecipeBookScreen(T menu, RecipeBookComponent<?> recipeBookComponent, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 166);
        this.recipeBookComponent = recipeBookComponent;
    }
}
