/*
 * A plain block that adds no behaviour beyond the base Block.
 */
package me.welbevik.unbound.block.loom;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class LoomDarnBlock extends Block {
    public LoomDarnBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
