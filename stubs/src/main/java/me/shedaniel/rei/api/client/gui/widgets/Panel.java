// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Panel: a display's background panel over an area.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Rectangle;

public class Panel extends Widget {
    private final Rectangle bounds;

    public Panel(Rectangle bounds) {
        this.bounds = bounds;
    }
}
