// Stand-in for Minecraft's LevelRenderer: with no chunk meshes built, no section is compiled and visible.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean isSectionCompiledAndVisible(BlockPos pos, int margin) {
        return false;
    }
}
