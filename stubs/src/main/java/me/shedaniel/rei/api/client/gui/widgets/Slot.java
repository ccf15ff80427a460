// Stand-in for the host type me.shedaniel.rei.api.client.gui.widgets.Slot (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.gui.widgets;

public class Slot {
}
