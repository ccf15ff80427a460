// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock: a growing stem plant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends VegetationBlock {
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
