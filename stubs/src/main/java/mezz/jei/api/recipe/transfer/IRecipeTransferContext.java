// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferContext: one request to move a recipe into a container.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferContext<R, C extends AbstractContainerMenu> {
    int getTransferId();

    void completeRecipeTransfer(RecipeTransferResult result);

    R getRecipe();

    IRecipeType<R> getRecipeType();

    C getContainer();

    AbstractContainerScreen<C> getScreen();

    IRecipeSlotsView getRecipeSlots();

    Player getPlayer();

    boolean isMaxTransfer();
}
