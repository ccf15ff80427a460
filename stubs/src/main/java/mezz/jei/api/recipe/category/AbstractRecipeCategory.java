// Stand-in for the host type mezz.jei.api.recipe.category.AbstractRecipeCategory (skeleton; members come from the callers).
package mezz.jei.api.recipe.category;

public class AbstractRecipeCategory<T> {
}
