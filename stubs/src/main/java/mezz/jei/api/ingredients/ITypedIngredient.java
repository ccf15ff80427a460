// Stand-in for the host type mezz.jei.api.ingredients.ITypedIngredient (skeleton; members come from the callers).
package mezz.jei.api.ingredients;

public class ITypedIngredient<T> {
}
