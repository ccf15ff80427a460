// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Label: a line of text at a point with its alignment, shadow and colours.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;

import net.minecraft.network.chat.Component;

public class Label extends Widget {
    private final Point point;
    private final Component text;
    private boolean leftAligned;
    private boolean shadow = true;
    private int lightColor = -1;
    private int darkColor = -1;

    public Label(Point point, Component text) {
        this.point = point;
        this.text = text;
    }

    public Label leftAligned() {
        leftAligned = true;
        return this;
    }

    public Label noShadow() {
        shadow = false;
        return this;
    }

    public Label color(int lightModeColor, int darkModeColor) {
        lightColor = lightModeColor;
        darkColor = darkModeColor;
        return this;
    }
}
