// Stand-in for JEI's mezz.jei.api.registration.IRecipeTransferRegistration: keeps the transfer handlers a plugin adds.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class IRecipeTransferRegistration {
    public record Registered(IRecipeTransferHandler<?, ?> handler, IRecipeType<?> recipeType) {
    }

    private final IRecipeTransferHandlerHelper transferHelper = new IRecipeTransferHandlerHelper();
    private final List<Registered> handlers = new ArrayList<>();

    public IRecipeTransferHandlerHelper getTransferHelper() {
        return transferHelper;
    }

    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, IRecipeType<R> recipeType) {
        handlers.add(new Registered(handler, recipeType));
    }

    /**
     * JEI's registration has no getter like this, and here the live handler list is returned.
     */
    public List<Registered> getHandlers() {
        return handlers;
    }
}
