/*
 * Places a multi-cell airlock when the item is used. The cell list from AirlockBlock.cells is
 * tried first at the clicked position, then at a position one cell back along the facing's side
 * axis. The first origin whose cells all fit is used. Its first cell gets the base block's state,
 * and each later cell gets the part block with the same facing and its list index. If neither
 * origin fits, nothing is placed and false is returned.
 */
package me.welbevik.unbound.item;

import java.util.List;

import me.welbevik.unbound.block.airlock.AirlockBlock;
import me.welbevik.unbound.block.airlock.AirlockPartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Places an airlock: the base block in the first cell and indexed part blocks in the rest. */
public class AirlockItem extends BlockItem {
    /**
     * Block placed in every cell after the first; its INDEX records the cell's position in the
     * list.
     */
    private final Block part;

    public AirlockItem(Block block, Block part, Properties properties) {
        super(block, properties);
        this.part = part;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        Direction facing = state.getValue(AirlockBlock.FACING);
        BlockPos clicked = context.getClickedPos();
        // clicked position first, then the one shifted a cell against the side direction
        List<BlockPos> orientation = List.of(clicked, clicked.relative(AirlockBlock.side(facing), -1));
        for (BlockPos pos : orientation) {
            List<BlockPos> cells = AirlockBlock.cells(pos, facing);
            // The clicked cell is exempt from the replaceability test because the context already
            // targets it. Every other cell must be replaceable, and all cells must lie inside the
            // world bounds.
            if (cells.stream().allMatch(cell -> cell.equals(clicked) || level.getBlockState(cell).canBeReplaced(context))
                    && cells.stream().allMatch(level::isInWorldBounds)) {
                for (int i = 0; i < cells.size(); i++) {
                    // If cells returns three positions, cell 0 gets the base state and cells 1 and
                    // 2 get parts with INDEX 1 and 2.
                    BlockState toPlace = i == 0
                            ? state
                            : this.part.defaultBlockState().setValue(AirlockBlock.FACING, facing)
                            .setValue(AirlockPartBlock.INDEX, i);
                    level.setBlock(cells.get(i), toPlace, Block.UPDATE_ALL);
                }
                return true;
            }
        }
        // Reached only when both candidate origins are blocked or out of bounds.
        return false;
    }
}
