// Stand-in for the host type mezz.jei.api.recipe.types.IRecipeType (skeleton; members come from the callers).
package mezz.jei.api.recipe.types;

public class IRecipeType<T> {
}
