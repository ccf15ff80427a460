/*
 * A block entity that holds nothing beyond its type, position and state.
 */
package me.welbevik.unbound.block.station;

import me.welbevik.unbound.registry.ModStations;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the station core. */
public class StationCoreBlockEntity extends BlockEntity {
    public StationCoreBlockEntity(BlockPos pos, BlockState state) {
        // The type is read from ModStations when the entity is built, so its registration must be
        // finished before any core is placed.
        super(ModStations.CORE_ENTITY.get(), pos, state);
    }
}
