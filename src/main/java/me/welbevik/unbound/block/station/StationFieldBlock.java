package me.welbevik.unbound.block.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The glowing field that closes a station's open hangar: it keeps the air in but lets ships and
 * people pass. Neighbouring field cells draw as one sheet.
 */
public class StationFieldBlock extends Block {
    public StationFieldBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
        // No inner faces between two cells of the same field.
        return neighbor.is(this) || super.skipRendering(state, neighbor, side);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Shades like air, so the field does not darken what lies behind it.
        return 1.0F;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }
}
