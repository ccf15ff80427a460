// Stand-in for the host type net.minecraft.client.gui.Hud (skeleton; members come from the callers).
package net.minecraft.client.gui;

public class Hud {
}
