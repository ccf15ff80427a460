// Stand-in for Minecraft's BlockDisplayEntityRenderState: the block state a block display shows.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockDisplayEntityRenderState extends DisplayEntityRenderState {
    public @Nullable BlockState blockState;
}
