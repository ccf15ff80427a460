// Stand-in for the host type mezz.jei.api.recipe.RecipeIngredientRole (skeleton; members come from the callers).
package mezz.jei.api.recipe;

public class RecipeIngredientRole {
}
