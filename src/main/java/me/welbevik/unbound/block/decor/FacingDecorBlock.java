/*
 * Builds one outline from a list of boxes given for a north-facing piece, caches it turned to each
 * horizontal direction, and looks it up by the FACING state. Placement sets FACING opposite to the
 * placer's look, so the front faces them. Rotate and mirror turn the same property, so a moved
 * structure takes the outline along with it. StatueBlock reuses the static shape helper for both
 * of its halves.
 */
package me.welbevik.unbound.block.decor;

import java.util.List;
import java.util.Map;

import me.welbevik.unbound.mc.block.ModBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decor piece that turns to face its placer, with an outline built from the decor list's
 * boxes (given for a piece facing north) and turned with it.
 */
public class FacingDecorBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Filled once in the constructor from rotateHorizontal, so getShape only does a map lookup.
     */
    private final Map<Direction, VoxelShape> shapes;

    public FacingDecorBlock(BlockBehaviour.Properties properties, List<double[]> boxes) {
        super(properties);
        this.shapes = ModBlock.rotateHorizontal(shape(boxes));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Boxes are in sixteenths as minX, minY, minZ, maxX, maxY, maxZ; with none the piece is a
     * full block.
     */
    static VoxelShape shape(List<double[]> boxes) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes) {
            // Each box is unioned in turn; an array with fewer than six entries throws here.
            shape = Shapes.or(shape, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        // The empty check runs on the union, not on the list, so a list whose boxes all have zero
        // volume, such as 0, 0, 0, 16, 0, 16, also ends up as a full block; otherwise optimize
        // merges the boxes before they are rotated and cached.
        return shape.isEmpty() ? Shapes.block() : shape.optimize();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north gives FACING south, which turns the front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it implies for the current facing and is then applied
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
