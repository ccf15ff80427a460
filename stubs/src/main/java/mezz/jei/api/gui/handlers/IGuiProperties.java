// Stand-in for the host type mezz.jei.api.gui.handlers.IGuiProperties (skeleton; members come from the callers).
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
}
