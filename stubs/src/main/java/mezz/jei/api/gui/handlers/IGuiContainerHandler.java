// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler: tells JEI about a container screen, such as the ingredient under the mouse.
package mezz.jei.api.gui.handlers;

import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory builder, T containerScreen, double mouseX, double mouseY) {
        return Optional.empty();
    }
}
