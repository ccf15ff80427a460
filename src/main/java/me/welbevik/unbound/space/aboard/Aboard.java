package me.welbevik.unbound.space.aboard;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Die Deck-Dimension {@code aboard}: ein Raster von Schiffs-Slots. */
public final class Aboard {
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION,
                    ModCommon.id("aboard"));

    public static final int STEP = 4096;
    public static final int ROW = 128;

    /** Höhe, auf der jeder Slot beginnt. */
    public static final int BASE_Y = 16;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 63;

    /** View- und Simulationsdistanz im Deck-Level. */
    public static final int VIEW = 2;

    private Aboard() {}

    public static boolean is(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    public static boolean is(ResourceKey<Level> key) {
        return key.equals(DIMENSION);
    }

    /** Setzt View- und Simulationsdistanz des Deck-Levels auf {@link #VIEW}. */
    public static void compact(ServerLevel level) {
        level.getChunkSource().setViewDistance(VIEW);
        level.getChunkSource().setSimulationDistance(VIEW);
    }

    /** Ursprung des Slots {@code index}: {@link #ROW} Slots je Reihe im Abstand {@link #STEP}. */
    public static BlockPos origin(int index) {
        // Index 130 gives (2*4096, 16, 1*4096) = (8192, 16, 4096), since there are ROW slots per
        // row.
        return new BlockPos((index % ROW) * STEP, BASE_Y, (index / ROW) * STEP);
    }

    /** Slot zu world-x/z, oder -1 außerhalb des Rasters. */
    public static int zoneOf(double x, double z) {
        // Slots are centred on their origin and reach STEP/2 either way. x=-2048 gives slot column
        // 0, and x=-2049 gives -1.
        int ix = (int) Math.floor((x + STEP / 2.0) / STEP);
        int iz = (int) Math.floor((z + STEP / 2.0) / STEP);
        // Only x is limited to ROW columns. Rows in z have no upper limit.
        return ix < 0 || ix >= ROW || iz < 0 ? -1 : iz * ROW + ix;
    }

    public static int zoneOf(Vec3 vec) {
        return zoneOf(vec.x, vec.z);
    }

    public static int zoneOf(BlockPos pos) {
        // Uses the block centre, so a block maps to the same slot as points inside it.
        return zoneOf(pos.getX() + 0.5, pos.getZ() + 0.5);
    }
}
