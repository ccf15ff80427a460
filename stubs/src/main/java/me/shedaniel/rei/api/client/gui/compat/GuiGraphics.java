// Stand-in for the host type me.shedaniel.rei.api.client.gui.compat.GuiGraphics (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.gui.compat;

public class GuiGraphics {
}
