// Stand-in for the host type net.minecraft.client.gui.components.events.GuiEventListener (skeleton; members come from the callers).
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
