// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: a renderer class the mod's mixins target; it draws nothing.
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
