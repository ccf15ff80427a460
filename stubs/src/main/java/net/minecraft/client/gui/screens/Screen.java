// Stand-in for the host type net.minecraft.client.gui.screens.Screen (skeleton; members come from the callers).
package net.minecraft.client.gui.screens;

public class Screen {
}
