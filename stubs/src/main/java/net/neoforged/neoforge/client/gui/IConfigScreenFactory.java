// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory: makes a mod's settings screen over the screen that opened it.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen parent);
}
