// Stand-in for the host type mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper (skeleton; members come from the callers).
package mezz.jei.api.recipe.transfer;

public class IRecipeTransferHandlerHelper {
}
