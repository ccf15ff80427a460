// Stand-in for Minecraft's LevelExtractor: a renderer class the mod's mixins target; it draws nothing.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelExtractor {
    private final LevelRenderState levelRenderState = new LevelRenderState();
}
