// Stand-in for JEI's mezz.jei.api.recipe.IRecipeLookup: the recipes of one type.
package mezz.jei.api.recipe;

import java.util.List;
import java.util.stream.Stream;

public class IRecipeLookup<R> {
    private final List<R> recipes;

    public IRecipeLookup(List<R> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public Stream<R> get() {
        return recipes.stream();
    }
}
