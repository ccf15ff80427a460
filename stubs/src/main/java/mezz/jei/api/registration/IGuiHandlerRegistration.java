// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration: keeps the screen, container and ghost ingredient handlers by screen class.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IScreenHandler;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class IGuiHandlerRegistration {
    /**
     * Handlers are only stored here; JEI asks them about matching screens while those screens are
     * open.
     */
    private final Map<Class<?>, IScreenHandler<?>> screenHandlers = new LinkedHashMap<>();
    private final Map<Class<?>, IGuiContainerHandler<?>> containerHandlers = new LinkedHashMap<>();
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();

    public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
        screenHandlers.put(guiClass, handler);
    }

    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
        containerHandlers.put(guiClass, handler);
    }

    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }
}
