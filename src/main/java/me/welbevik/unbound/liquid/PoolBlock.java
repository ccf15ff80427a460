/*
 * Places a vanilla flowing liquid as a block tied to one Liquid, which may react on the server
 * when the block is placed or a neighbour changes. A reaction returning true replaces vanilla
 * handling for that event. Evaporating sources get a block tick on placement, and each tick runs
 * Spills.boil, which reschedules itself until the source boils away.
 */
package me.welbevik.unbound.liquid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;

/**
 * A vanilla {@link LiquidBlock} that carries the {@link Liquid} it holds.
 * Vanilla does the flowing; this block lets the liquid react to what it meets
 * and, for liquids that evaporate, schedules the boil on its sources.
 */
public class PoolBlock extends LiquidBlock {

    private final Liquid liquid;

    public PoolBlock(Liquid liquid, FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        this.liquid = liquid;
    }

    public Liquid liquid() {
        return liquid;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // When react reports true, both vanilla placement handling and the boil scheduling below
        // are skipped.
        if (!level.isClientSide() && liquid.react(level, pos, state)) return;
        super.onPlace(state, level, pos, old, moving);
        if (!level.isClientSide() && liquid.evaporates() && state.getFluidState().isSource()) {
            // boilDelay returns 30 plus 0 to 9, so the first check comes 30 to 39 ticks after
            // placement.
            level.scheduleTick(pos, this, Spills.boilDelay(level.getRandom()));
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                    @Nullable Orientation orientation, boolean moved) {
        if (!level.isClientSide() && liquid.react(level, pos, state)) return;
        super.neighborChanged(state, level, pos, block, orientation, moved);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Evaporating liquids never reach super.tick here; boil itself ignores non-source states.
        if (liquid.evaporates()) {
            Spills.boil(level, pos, state);
            return;
        }
        super.tick(state, level, pos, random);
    }
}
