package me.welbevik.unbound.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Pushes energy into whatever neighbours a block face, through the platform's energy backend.
 */
public interface ForeignEnergy {
    /** True when a backend exists to take the energy. */
    boolean present();

    /** Push at most {@code rf} into the block on {@code side}; returns how much it took. */
    int push(ServerLevel level, BlockPos pos, Direction side, int rf);
}
