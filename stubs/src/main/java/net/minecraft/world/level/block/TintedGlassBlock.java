// Stand-in for Minecraft's net.minecraft.world.level.block.TintedGlassBlock: glass that blocks light.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TintedGlassBlock extends TransparentBlock {
    public TintedGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Minecraft's also absorbs all light; this stub only stops skylight.
     */
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }
}
