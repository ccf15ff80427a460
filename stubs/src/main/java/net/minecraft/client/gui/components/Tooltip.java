// Stand-in for the host type net.minecraft.client.gui.components.Tooltip (skeleton; members come from the callers).
package net.minecraft.client.gui.components;

public class Tooltip {
}
