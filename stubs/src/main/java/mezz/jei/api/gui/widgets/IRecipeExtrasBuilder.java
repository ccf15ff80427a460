// Stand-in for the host type mezz.jei.api.gui.widgets.IRecipeExtrasBuilder (skeleton; members come from the callers).
package mezz.jei.api.gui.widgets;

public class IRecipeExtrasBuilder {
}
