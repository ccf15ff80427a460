/*
 * A block that gives every placed position its own StationCoreBlockEntity. It declares no ticker,
 * so the world never ticks that entity.
 */
package me.welbevik.unbound.block.station;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The station's core block, carrying a {@link StationCoreBlockEntity}. */
public class StationCoreBlock extends Block implements EntityBlock {
    public StationCoreBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new entity is made for each position and takes the position and state it is given.
        return new StationCoreBlockEntity(pos, state);
    }
}
