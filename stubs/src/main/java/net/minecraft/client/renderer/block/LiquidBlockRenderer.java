// Stand-in for Minecraft's LiquidBlockRenderer: a renderer class the mod's mixins target; it draws nothing.
package net.minecraft.client.renderer.block;

public class LiquidBlockRenderer {
}
