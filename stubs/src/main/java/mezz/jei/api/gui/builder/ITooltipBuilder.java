// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder: collects tooltip lines.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ITooltipBuilder {
    private final List<Component> lines = new ArrayList<>();

    public void add(Component line) {
        lines.add(line);
    }
}
