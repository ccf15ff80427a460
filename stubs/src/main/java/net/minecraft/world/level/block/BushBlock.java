// Stand-in for Minecraft's net.minecraft.world.level.block.BushBlock: a small plant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BushBlock extends VegetationBlock {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
