// Stand-in for JEI's mezz.jei.api.registration.IRecipeCategoryRegistration: keeps the categories a plugin adds.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class IRecipeCategoryRegistration {
    private final IJeiHelpers jeiHelpers;
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();

    public IRecipeCategoryRegistration(IJeiHelpers jeiHelpers) {
        this.jeiHelpers = jeiHelpers;
    }

    public IJeiHelpers getJeiHelpers() {
        return jeiHelpers;
    }

    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        // Unlike JEI, which throws, empty calls and repeated recipe types pass here.
        categories.addAll(List.of(recipeCategories));
    }

    public List<IRecipeCategory<?>> getCategories() {
        return categories;
    }
}
