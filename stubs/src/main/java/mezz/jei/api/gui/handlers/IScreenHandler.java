// Stand-in for JEI's mezz.jei.api.gui.handlers.IScreenHandler: gives the window properties of a screen.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    @Nullable IGuiProperties apply(T screen);
}
