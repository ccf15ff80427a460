// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Arrow: a recipe arrow at a point, animated or not.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;

public class Arrow extends Widget {
    private final Point point;
    private double animationDurationTicks = -1;

    public Arrow(Point point) {
        this.point = point;
    }

    public Arrow animationDurationTicks(double ticks) {
        animationDurationTicks = ticks;
        return this;
    }

    public Arrow disableAnimation() {
        animationDurationTicks = -1;
        return this;
    }
}
