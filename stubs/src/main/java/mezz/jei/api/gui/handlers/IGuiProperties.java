// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiProperties: where a screen's window sits, so JEI can place itself around it.
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
}
