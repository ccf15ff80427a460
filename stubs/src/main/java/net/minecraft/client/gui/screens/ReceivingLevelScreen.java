// Stand-in for Minecraft's net.minecraft.client.gui.screens.ReceivingLevelScreen: the screen shown while joining a level.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.empty());
    }
}
