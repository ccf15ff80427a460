package me.welbevik.unbound.block.epilogue;

import me.welbevik.unbound.registry.ModEpilogue;
import me.welbevik.unbound.space.epilogue.Overlook;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries the prism veil drawn over a threshold, and on the server watches the middle block's
 * deck for players to carry across.
 */
public class PrismThresholdBlockEntity extends BlockEntity {
    /** Ticks between checks for players near enough to open the prism. */
    private static final int NEAR_EVERY = 20;

    public PrismThresholdBlockEntity(BlockPos pos, BlockState state) {
        super(ModEpilogue.THRESHOLD_ENTITY.get(), pos, state);
    }

    /** Only the middle block acts for the whole threshold. */
    static void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.getValue(PrismThresholdBlock.CORE)) return;
        // Staggered by position so several gates don't all check on the same tick.
        if ((level.getGameTime() + pos.asLong()) % NEAR_EVERY == 0) Overlook.near(level, pos);
        Overlook.tread(level, pos, state);
    }
}
