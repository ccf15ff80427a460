// Stand-in for the host type mezz.jei.api.recipe.transfer.IRecipeTransferError (skeleton; members come from the callers).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
