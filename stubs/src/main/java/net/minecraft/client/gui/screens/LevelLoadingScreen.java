// Stand-in for Minecraft's net.minecraft.client.gui.screens.LevelLoadingScreen: the screen shown while a level loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.empty());
    }
}
