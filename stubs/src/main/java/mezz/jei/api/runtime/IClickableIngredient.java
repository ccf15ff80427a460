// Stand-in for JEI's mezz.jei.api.runtime.IClickableIngredient: an ingredient under the mouse and the area it covers.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

public record IClickableIngredient<T>(ITypedIngredient<T> typedIngredient, int x, int y, int width, int height) {
}
