// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferError: why a recipe cannot be moved into a container.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    enum Type {
        INTERNAL,
        USER_FACING,
        COSMETIC
    }

    Type getType();
}
