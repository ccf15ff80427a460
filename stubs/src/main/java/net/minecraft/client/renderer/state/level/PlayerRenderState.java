// Stand-in for Minecraft's PlayerRenderState: the local player's first-person view state for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class PlayerRenderState {
    public @Nullable BlockState blockOverlay;
}
