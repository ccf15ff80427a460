// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.controls.KeyBindsList: the controls screen's list of key rows.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsList {
    public class KeyEntry {
    }
}
