// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: the slots of one shown recipe.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

@FunctionalInterface
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
