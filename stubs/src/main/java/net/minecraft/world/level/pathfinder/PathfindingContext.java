// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext: the level a path is searched in.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final BlockGetter level;

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
    }

    /** Open where nothing blocks, water or lava where those are, blocked otherwise. */
    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        if (!state.getFluidState().isEmpty()) {
            return state.getFluidState().is(net.minecraft.world.level.material.Fluids.LAVA)
                    || state.getFluidState().is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA) ? PathType.LAVA : PathType.WATER;
        }
        return state.blocksMotion() ? PathType.BLOCKED : PathType.OPEN;
    }
}
