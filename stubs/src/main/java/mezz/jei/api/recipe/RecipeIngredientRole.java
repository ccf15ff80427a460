// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole: whether an ingredient goes into or comes out of a recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
