// Stand-in for the host type net.minecraft.client.gui.Gui (skeleton; members come from the callers).
package net.minecraft.client.gui;

public class Gui {
}
