// Stand-in for the host type net.minecraft.client.gui.screens.MenuScreens (skeleton; members come from the callers).
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
