// Stand-in for the host type mezz.jei.api.recipe.transfer.IRecipeTransferContext (skeleton; members come from the callers).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferContext<T, U> {
}
