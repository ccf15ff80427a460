// Stand-in for the host type mezz.jei.api.recipe.IFocusGroup (skeleton; members come from the callers).
package mezz.jei.api.recipe;

public class IFocusGroup {
}
