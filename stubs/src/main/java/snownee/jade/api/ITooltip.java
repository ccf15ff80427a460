// Stand-in for Jade's snownee.jade.api.ITooltip: the tooltip's lines, each optionally tagged by id.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A list of tagged text lines in this stub; Jade's ITooltip is an interface holding drawable
 * elements.
 */
public class ITooltip {
    public record Line(Component text, @Nullable Identifier tag) {
    }

    private final List<Line> lines = new ArrayList<>();

    public void add(Component text) {
        lines.add(new Line(text, null));
    }

    public void add(Component text, Identifier tag) {
        lines.add(new Line(text, tag));
    }

    public List<Component> get(Identifier tag) {
        return lines.stream().filter(line -> Objects.equals(line.tag(), tag)).map(Line::text).toList();
    }

    public void remove(Identifier tag) {
        lines.removeIf(line -> Objects.equals(line.tag(), tag));
    }
}
