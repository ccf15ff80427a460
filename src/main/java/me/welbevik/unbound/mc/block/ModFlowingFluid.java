/*
 * Lets fluid subclasses implement hooks typed on ServerLevel while the game calls the Level-typed
 * ones. The Level versions of canConvertToSource and randomTick act only when the level is a
 * ServerLevel, and otherwise return false or do nothing. The static inside method hands an entity
 * to entityInside only when the fluid state's type is one of these fluids, passing an applier
 * bound to that entity.
 */
package me.welbevik.unbound.mc.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public abstract class ModFlowingFluid extends FlowingFluid {
    protected abstract boolean canConvertToSource(ServerLevel level);

    protected boolean canConvertToSource(Level level) {
        return level instanceof ServerLevel serverLevel
                && this.canConvertToSource(serverLevel);
    }

    @Override
    protected void randomTick(
            Level level,
            BlockPos pos,
            FluidState state,
            RandomSource random
    ) {
        if (level instanceof ServerLevel serverLevel) {
            // The ServerLevel static type selects the overload below rather than this method, so
            // there is no recursion. That overload then runs FlowingFluid's random tick.
            randomTick(serverLevel, pos, state, random);
        }
    }

    protected void randomTick(
            ServerLevel level,
            BlockPos pos,
            FluidState state,
            RandomSource random
    ) {
        super.randomTick(level, pos, state, random);
    }

    protected void entityInside(
            Level level,
            BlockPos pos,
            Entity entity,
            InsideBlockEffectApplier blockEnterEffectApplier
    ) {
    }

    public static void inside(
            FluidState state,
            Level level,
            BlockPos pos,
            Entity entity
    ) {
        // Any other fluid type is skipped, so inside can be called for every fluid state.
        if (state.getType() instanceof ModFlowingFluid fluid) {
            fluid.entityInside(level, pos, entity, InsideBlockEffectApplier.of(entity));
        }
    }

}
