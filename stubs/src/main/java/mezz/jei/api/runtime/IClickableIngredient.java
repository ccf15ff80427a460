// Stand-in for the host type mezz.jei.api.runtime.IClickableIngredient (skeleton; members come from the callers).
package mezz.jei.api.runtime;

public class IClickableIngredient<T> {
}
