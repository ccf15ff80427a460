// Stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: the automatic crafter block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CrafterBlock extends Block {
    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
