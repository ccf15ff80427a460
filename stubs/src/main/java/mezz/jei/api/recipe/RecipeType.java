// Stand-in for the host type mezz.jei.api.recipe.RecipeType (skeleton; members come from the callers).
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
