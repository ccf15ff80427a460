// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.Widget: one element of a display's layout; draws nothing.
package me.shedaniel.rei.api.client.gui.widgets;

public abstract class Widget {
}
