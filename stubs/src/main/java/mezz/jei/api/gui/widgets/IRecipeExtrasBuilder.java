// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder: keeps the arrows and text a category adds to a recipe.
package mezz.jei.api.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class IRecipeExtrasBuilder {
    public static final class Widget {
        private final String kind;
        private final int ticks;
        private final @Nullable Component text;
        private int x;
        private int y;
        private int color;

        Widget(String kind, int ticks, @Nullable Component text) {
            this.kind = kind;
            this.ticks = ticks;
            this.text = text;
        }

        public Widget setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Widget setColor(int color) {
            this.color = color;
            return this;
        }
    }

    private final List<Widget> widgets = new ArrayList<>();

    public Widget addRecipeArrowWidget() {
        return add(new Widget("arrow", 0, null));
    }

    public Widget addAnimatedRecipeArrowWidget(int ticksPerCycle) {
        return add(new Widget("animated_arrow", ticksPerCycle, null));
    }

    /**
     * maxWidth and maxHeight are ignored here; JEI uses them to bound the text widget's area.
     */
    public Widget addText(Component text, int maxWidth, int maxHeight) {
        return add(new Widget("text", 0, text));
    }

    private Widget add(Widget widget) {
        widgets.add(widget);
        return widget;
    }
}
