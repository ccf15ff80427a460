// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui: the recipe view; keeps what it was asked to show and draws nothing.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.types.IRecipeType;

public class IRecipesGui {
    private final List<Object> shown = new ArrayList<>();

    public <V> void show(IFocus<V> focus) {
        shown.add(focus);
    }

    public void showTypes(List<IRecipeType<?>> recipeTypes) {
        shown.add(List.copyOf(recipeTypes));
    }
}
