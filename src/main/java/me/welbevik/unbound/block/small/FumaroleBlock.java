package me.welbevik.unbound.block.small;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A sulphur fumarole on Io. The block itself is plain rock; the client finds fumaroles near the
 * player and draws their fumes, and the probe names them.
 */
public class FumaroleBlock extends Block {
    public FumaroleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
