package me.welbevik.unbound.block.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The glowing bars an ambush raises around its room while the waves last. They fill the whole
 * cell, so nothing slips between them, and the ambush core takes them down again.
 */
public final class AmbushBarsBlock extends Block {

    public AmbushBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
        // A wall of bars draws as one grille, without the faces between its cells.
        return neighbor.is(this) || super.skipRendering(state, neighbor, side);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs inside the ring must not plan a way out through the bars.
        return false;
    }
}
