package me.welbevik.unbound.block.small;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vent block with no behaviour of its own. */
public class SmokerVentBlock extends Block {
    /**
     * Only block properties; no state, ticking or interaction.
     */
    public SmokerVentBlock(BlockBehaviour.Properties properties) { super(properties); }
}
