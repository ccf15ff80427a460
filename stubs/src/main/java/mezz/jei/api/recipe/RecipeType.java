// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: the older recipe type, named only by classes written for another JEI version.
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
