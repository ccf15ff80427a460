// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock: the base of beds.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractBedBlock extends HorizontalDirectionalBlock {
    protected AbstractBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
