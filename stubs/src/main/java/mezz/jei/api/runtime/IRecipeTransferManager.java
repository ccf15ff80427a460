// Stand-in for JEI's mezz.jei.api.runtime.IRecipeTransferManager: finds the registered transfer handler for a container and category.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jspecify.annotations.Nullable;

public class IRecipeTransferManager {
    private final IRecipeTransferRegistration transfers;

    public IRecipeTransferManager(IRecipeTransferRegistration transfers) {
        this.transfers = transfers;
    }

    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(
            C container, @Nullable IRecipeCategory<R> recipeCategory) {
        if (recipeCategory == null) return Optional.empty();
        // The first registered handler whose container class accepts the container wins,
        // subclasses included; JEI looks up the exact container class.
        for (IRecipeTransferRegistration.Registered registered : transfers.getHandlers()) {
            if (registered.recipeType().equals(recipeCategory.getRecipeType())
                    && registered.handler().getContainerClass().isInstance(container)) {
                return Optional.of((IRecipeTransferHandler<C, R>) registered.handler());
            }
        }
        return Optional.empty();
    }
}
