// Stand-in for JEI's mezz.jei.api.recipe.transfer.RecipeTransferResult: how a recipe transfer ended.
package mezz.jei.api.recipe.transfer;

public enum RecipeTransferResult {
    SUCCESS,
    REJECTED
}
