// Stand-in for the host type mezz.jei.api.gui.handlers.IGuiContainerHandler (skeleton; members come from the callers).
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler<T> {
}
