// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: something JEI can draw, such as a category icon; draws nothing.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
