// Stand-in for the host type net.minecraft.client.gui.components.WidgetSprites (skeleton; members come from the callers).
package net.minecraft.client.gui.components;

public class WidgetSprites {
}
