// Stand-in for Minecraft's LevelExtractor: a renderer class the mod's mixins target; it draws nothing.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
