package me.welbevik.unbound.block.loom;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Cloth that a solved TEAR seam clears from around itself. */
public class WarpClothBlock extends Block {
    /**
     * No behaviour of its own; SeamBlockEntity.open finds it by class.
     */
    public WarpClothBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
