/*
 * Builds a candle block whose outline and flame positions come from a list of boxes, one per
 * candle. The constructor accumulates the boxes, so the state with CANDLES = k uses the union of
 * the first k boxes and their k flame points. getShape and getParticleOffsets simply index those
 * tables by CANDLES minus one.
 */
package me.welbevik.unbound.block.decor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DecorCandleBlock extends CandleBlock {
    /**
     * Slot k-1 holds the outline for k candles, matching CandleBlock's CANDLES range of 1 to 4.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];
    private final List<List<Vec3>> flames = new ArrayList<>();

    public DecorCandleBlock(BlockBehaviour.Properties properties, List<double[]> tiers) {
        super(properties);
        VoxelShape shape = Shapes.empty();
        List<Vec3> tips = new ArrayList<>();
        for (int candles = 1; candles <= 4; candles++) {
            // Tiers past the fourth are ignored. With fewer tiers, the higher counts repeat the
            // last union and tip list.
            if (candles <= tiers.size()) {
                double[] t = tiers.get(candles - 1);
                shape = Shapes.or(shape, Block.box(t[0], t[1], t[2], t[3], t[4], t[5]));
                // The tip is the box's x and z centre in block units, 2 pixels above its top; a
                // box of 7,0,7 to 9,6,9 gives (0.5, 0.5, 0.5).
                tips.add(new Vec3((t[0] + t[3]) / 32.0, (t[4] + 2.0) / 16.0, (t[2] + t[5]) / 32.0));
            }
            // Until a box has been added, a small fallback column stands in, so getShape never
            // returns an empty outline.
            shapes[candles - 1] = shape.isEmpty() ? Block.column(2.0, 0.0, 6.0) : shape.optimize();
            // The list is copied at this point, so each count keeps only the tips added so far.
            flames.add(List.copyOf(tips));
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(CANDLES) - 1];
    }

    @Override
    protected Iterable<Vec3> getParticleOffsets(BlockState state) {
        return flames.get(state.getValue(CANDLES) - 1);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The check below reads the clicked position, so the lit rule applies only when that spot
        // did not already hold this block.
        BlockState state = super.getStateForPlacement(context);
        // A newly placed single candle starts lit unless it is waterlogged.
        return state.getValue(CANDLES) == 1 && !context.getLevel().getBlockState(context.getClickedPos()).is(this)
                ? state.setValue(LIT, !state.getValue(WATERLOGGED))
                : state;
    }
}
