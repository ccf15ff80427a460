// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime: JEI once running, over what the plugins registered.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public class IJeiRuntime {
    private final IJeiHelpers jeiHelpers;
    private final IRecipeManager recipeManager;
    private final IRecipeTransferManager recipeTransferManager;
    private final IRecipesGui recipesGui = new IRecipesGui();
    /**
     * Nothing sets its focus flag, so hasKeyboardFocus stays false, unlike JEI's overlay while its
     * search field is typed in.
     */
    private final IIngredientListOverlay ingredientListOverlay = new IIngredientListOverlay();

    public IJeiRuntime(IJeiHelpers jeiHelpers, IRecipeManager recipeManager, IRecipeTransferManager recipeTransferManager) {
        this.jeiHelpers = jeiHelpers;
        this.recipeManager = recipeManager;
        this.recipeTransferManager = recipeTransferManager;
    }

    public IJeiHelpers getJeiHelpers() {
        return jeiHelpers;
    }

    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }

    public IRecipeTransferManager getRecipeTransferManager() {
        return recipeTransferManager;
    }

    public IRecipesGui getRecipesGui() {
        return recipesGui;
    }

    public IIngredientListOverlay getIngredientListOverlay() {
        return ingredientListOverlay;
    }
}
