// Stand-in for JEI's mezz.jei.api.recipe.IFocusFactory: makes focuses.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public class IFocusFactory {
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new IFocus<>(role, ingredientType, ingredient);
    }
}
