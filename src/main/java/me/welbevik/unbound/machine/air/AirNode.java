package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.machine.energy.Flow;

import net.minecraft.core.BlockPos;

/**
 * A node of the air pipe network.
 */
public interface AirNode {
    /** Where the node sits. */
    BlockPos nodePos();
    /** The node's half of an exchange. */
    Flow air();
    /** The fluid the node takes part in. */
    default Pipes.Fluid fluid() { return Pipes.Fluid.OXYGEN; }
}
