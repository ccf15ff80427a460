package me.welbevik.unbound.block.crucible;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A forge-room block that can describe its state in a few lines when probed.
 */
public interface CrucibleProbe {

    /** The lines describing the given state. */
    List<Component> probe(BlockState state);
}
