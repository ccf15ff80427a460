// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper: makes transfer errors and slot views.
package mezz.jei.api.recipe.transfer;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.network.chat.Component;

public class IRecipeTransferHandlerHelper {
    public record UserError(Component message, List<IRecipeSlotView> missingSlots) implements IRecipeTransferError {
        @Override
        public Type getType() {
            return Type.USER_FACING;
        }
    }

    public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new UserError(message, List.of());
    }

    public IRecipeTransferError createUserErrorForMissingSlots(Component message, List<IRecipeSlotView> missingItemSlots) {
        return new UserError(message, List.copyOf(missingItemSlots));
    }

    public IRecipeSlotsView createRecipeSlotsView(List<IRecipeSlotView> slotViews) {
        List<IRecipeSlotView> views = List.copyOf(slotViews);
        return role -> views.stream().filter(view -> view.getRole() == role).toList();
    }
}
