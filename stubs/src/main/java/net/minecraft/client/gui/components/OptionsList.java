// Stand-in for Minecraft's net.minecraft.client.gui.components.OptionsList: an options screen's list of headings and widget rows (a widget of its screen).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class OptionsList extends AbstractWidget {
    private final List<Row> rows = new ArrayList<>();

    public OptionsList() {
        super(0, 0, 0, 0, Component.empty());
    }

    public void addHeader(Component header) {
        rows.add(new Row(header, List.of()));
    }

    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        rows.add(new Row(null, right == null ? List.of(left) : List.of(left, right)));
    }

    public List<Row> rows() {
        return rows;
    }

    /** A heading (widgets empty) or a row of widgets (header null). */
    public record Row(@Nullable Component header, List<AbstractWidget> widgets) {
    }
}
