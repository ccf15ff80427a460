// Stand-in for the host type mezz.jei.api.gui.ingredient.IRecipeSlotsView (skeleton; members come from the callers).
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotsView {
}
