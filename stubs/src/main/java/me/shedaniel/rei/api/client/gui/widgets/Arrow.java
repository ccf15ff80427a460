// Stand-in for the host type me.shedaniel.rei.api.client.gui.widgets.Arrow (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.gui.widgets;

public class Arrow {
}
