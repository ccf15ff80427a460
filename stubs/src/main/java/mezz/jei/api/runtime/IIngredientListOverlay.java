// Stand-in for JEI's mezz.jei.api.runtime.IIngredientListOverlay: the ingredient list beside a screen and whether its search field has the keyboard.
package mezz.jei.api.runtime;

public class IIngredientListOverlay {
    private boolean keyboardFocus;

    public boolean hasKeyboardFocus() {
        return keyboardFocus;
    }
}
