// Stand-in for JEI's mezz.jei.api.recipe.IFocus: an ingredient to look up, as input or output.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public record IFocus<V>(RecipeIngredientRole role, IIngredientType<V> type, V value) {
}
