/*
 * Gives a rotatable pillar a centred square bar as its outline, with a thickness chosen at
 * construction. The constructor builds one box per axis once, and getShape picks among them by the
 * state's AXIS. getBlockSupportShape reports a full cube, so blocks that check support treat the
 * beam as solid.
 */
package me.welbevik.unbound.block.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pillar with a square cross-section of the given thickness, centred in the
 * block and running along its axis. It still offers full-block support.
 */
public class BeamBlock extends RotatedPillarBlock {
    /**
     * Each box spans the full block along its own axis and thickness sixteenths across the other
     * two.
     */
    private final VoxelShape alongY;
    private final VoxelShape alongX;
    private final VoxelShape alongZ;

    public BeamBlock(BlockBehaviour.Properties properties) {
        // With the default thickness of 6, the bar runs from 5 to 11 on its cross-section axes.
        this(properties, 6.0);
    }

    public BeamBlock(BlockBehaviour.Properties properties, double thickness) {
        super(properties);
        // Centred on pixel 8, so thickness 4 gives min 6 and max 10.
        double min = 8.0 - thickness / 2.0;
        double max = 8.0 + thickness / 2.0;
        this.alongY = Block.box(min, 0.0, min, max, 16.0, max);
        this.alongX = Block.box(0.0, min, min, 16.0, max, max);
        this.alongZ = Block.box(min, min, 0.0, max, max, 16.0);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction.Axis axis = state.getValue(AXIS);
        // Y is the fallback, so any axis value other than X or Z gets the vertical bar.
        return axis == Direction.Axis.X ? alongX : (axis == Direction.Axis.Z ? alongZ : alongY);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block();
    }
}
