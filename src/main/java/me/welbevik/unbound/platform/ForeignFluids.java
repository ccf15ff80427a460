package me.welbevik.unbound.platform;

import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.Flow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Reads the fluid storages of other mods that sit beside a block.
 */
public interface ForeignFluids {
    /** The storage on {@code side} of {@code pos}, pinned to {@code kind}; null when there is none. */
    @Nullable
    Flow storage(ServerLevel level, BlockPos pos, Direction side, Pipes.Fluid kind);

    /** True when the block on {@code side} of {@code pos} is a fluid storage at all, empty or not. */
    boolean tank(Level level, BlockPos pos, Direction side);
}
