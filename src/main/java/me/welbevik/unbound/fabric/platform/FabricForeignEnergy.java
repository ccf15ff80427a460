/*
 * Hands energy pushes to RebornEnergy for a block position and face, gated by one loader check
 * made when the class initialises.
 */
package me.welbevik.unbound.fabric.platform;

import me.welbevik.unbound.fabric.energy.RebornEnergy;
import me.welbevik.unbound.platform.ForeignEnergy;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Team Reborn Energy bridge; without it nothing is pushed. */
public final class FabricForeignEnergy implements ForeignEnergy {
    public static final String LIBRARY = "team_reborn_energy";
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded(LIBRARY);

    @Override
    public boolean present() {
        return PRESENT;
    }

    @Override
    public int push(final ServerLevel level, final BlockPos pos, final Direction face, final int budget) {
        // Without the library this returns 0, so callers see no energy moved and need no separate
        // presence check.
        return PRESENT ? RebornEnergy.push(level, pos, face, budget) : 0;
    }
}
