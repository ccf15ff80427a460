/*
 * Forwards both foreign-fluid queries unchanged to FabricFluids: storage asks for a Flow for one
 * fluid on one side of a block, and tank answers a yes/no query for the same position and side.
 */
package me.welbevik.unbound.fabric.platform;

import me.welbevik.unbound.fabric.fluid.FabricFluids;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.platform.ForeignFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The Fabric Transfer adapter for foreign fluid storage. */
public final class FabricForeignFluids implements ForeignFluids {
    @Override
    public @Nullable Flow storage(final ServerLevel level, final BlockPos pos, final Direction side, final Pipes.Fluid fluid) {
        // May return null, which is passed through as is; callers must handle it.
        return FabricFluids.storage(level, pos, side, fluid);
    }

    @Override
    public boolean tank(final Level level, final BlockPos pos, final Direction side) {
        return FabricFluids.tank(level, pos, side);
    }
}
