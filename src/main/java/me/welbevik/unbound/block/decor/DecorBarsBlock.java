/*
 * Reuses the iron bars behaviour unchanged under its own block class, passing the properties
 * straight through.
 */
package me.welbevik.unbound.block.decor;

import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DecorBarsBlock extends IronBarsBlock {
    public DecorBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
