// Stand-in for Minecraft's net.minecraft.client.gui.components.WidgetSprites: the sprite ids of a widget's plain and focused looks.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public record WidgetSprites(Identifier enabled, Identifier enabledFocused) {
}
