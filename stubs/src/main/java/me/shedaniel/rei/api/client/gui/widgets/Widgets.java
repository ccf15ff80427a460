// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Widgets: makes the widgets of a display layout.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;

import net.minecraft.network.chat.Component;

/**
 * Builds widgets that only hold their settings and never draw, unlike REI's, which render.
 */
public final class Widgets {
    public static Panel createRecipeBase(Rectangle rectangle) {
        return new Panel(rectangle);
    }

    public static Slot createSlot(Point point) {
        return new Slot(point);
    }

    public static Arrow createArrow(Point point) {
        return new Arrow(point);
    }

    public static Label createLabel(Point point, Component text) {
        return new Label(point, text);
    }
}
