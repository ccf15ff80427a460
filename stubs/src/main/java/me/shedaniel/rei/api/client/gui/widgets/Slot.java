// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Slot: a slot at a point, keeping its entries and whether it is an input or output.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.common.entry.EntryStack;

public class Slot extends Widget {
    public static final int UN_MARKED = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;

    private final Point point;
    private final List<EntryStack<?>> entries = new ArrayList<>();
    private int noticeMark = UN_MARKED;

    public Slot(Point point) {
        this.point = point;
    }

    public Slot entries(Collection<? extends EntryStack<?>> stacks) {
        entries.addAll(stacks);
        return this;
    }

    public Slot markInput() {
        noticeMark = INPUT;
        return this;
    }

    public Slot markOutput() {
        noticeMark = OUTPUT;
        return this;
    }
}
