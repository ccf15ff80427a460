// Stand-in for the host type net.minecraft.client.gui.screens.LevelLoadingScreen (skeleton; members come from the callers).
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen {
}
