/*
 * A stair block built on a model state, adding nothing to StairBlock's shape or placement
 * behaviour.
 */
package me.welbevik.unbound.block.decor;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FamilyStairBlock extends StairBlock {
    public FamilyStairBlock(BlockState model, BlockBehaviour.Properties properties) {
        super(model, properties);
    }
}
