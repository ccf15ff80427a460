// Stand-in for the host type mezz.jei.api.gui.builder.ITooltipBuilder (skeleton; members come from the callers).
package mezz.jei.api.gui.builder;

public class ITooltipBuilder {
}
