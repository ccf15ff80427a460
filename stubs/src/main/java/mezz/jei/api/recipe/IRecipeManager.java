// Stand-in for JEI's mezz.jei.api.recipe.IRecipeManager: looks up the categories and recipes the plugins registered.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import org.jspecify.annotations.Nullable;

public class IRecipeManager {
    private final IRecipeCategoryRegistration categories;
    private final IRecipeRegistration recipes;

    public IRecipeManager(IRecipeCategoryRegistration categories, IRecipeRegistration recipes) {
        this.categories = categories;
        this.recipes = recipes;
    }

    /**
     * Returns every registered recipe of the type; JEI's lookup can also be narrowed by focus
     * before get.
     */
    public <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> recipeType) {
        return new IRecipeLookup<>(recipes.getRecipes(recipeType));
    }

    @SuppressWarnings("unchecked")
    public <R> @Nullable IRecipeCategory<R> getRecipeCategory(IRecipeType<R> recipeType) {
        for (IRecipeCategory<?> category : categories.getCategories()) {
            if (category.getRecipeType().equals(recipeType)) return (IRecipeCategory<R>) category;
        }
        return null;
    }
}
