// Stand-in for the host type net.minecraft.client.gui.navigation.ScreenRectangle (skeleton; members come from the callers).
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
