// Stand-in for the host type net.minecraft.client.gui.screens.options.controls.KeyBindsList (skeleton; members come from the callers).
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsList {
}
