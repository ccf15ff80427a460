package me.welbevik.unbound.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a two-block tall plant: only where the cell above the placed one can be replaced too, which
 * is cleared first so the upper half has room.
 */
public class TallPlantItem extends DescribedBlockItem {
    public TallPlantItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos above = context.getClickedPos().above();
        // A plant under a ceiling or under a solid block is refused whole; nothing is set.
        if (!level.isInWorldBounds(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return false;
        }
        // Grass or snow above is removed without an update, so it cannot drop or react before the
        // upper half takes its place.
        if (!level.getBlockState(above).isAir()) {
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        return super.placeBlock(context, state);
    }
}
