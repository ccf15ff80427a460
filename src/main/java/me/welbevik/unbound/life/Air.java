package me.welbevik.unbound.life;

import me.welbevik.unbound.registry.ModAttributes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Where you can breathe.</b> A dimension is airless when its
 * {@link ModAttributes#BREATHABLE breathable} attribute is off; inside an
 * {@link AirZones air zone} breathing is possible anyway.
 */
public final class Air {
    private Air() {}

    /** Is there a shortage of oxygen in this dimension? */
    public static boolean airless(Level level) {
        // Attribute on means breathable, so its negation means airless.
        return !level.environmentAttributes().getDimensionValue(ModAttributes.BREATHABLE.get());
    }

    /**
     * Is it possible to breathe out here? Always in a breathable dimension,
     * otherwise only inside an air zone.
     */
    public static boolean breathable(ServerLevel level, Vec3 pos) {
        // Zones are only asked in airless dimensions, so a breathable dimension never touches the
        // zone map.
        return !airless(level) || AirZones.of(level).covers(level, pos);
    }

    /** {@link #breathable(ServerLevel, Vec3)} at the center of the block position. */
    public static boolean breathable(ServerLevel level, BlockPos pos) {
        // The block's center is used, e.g. block (3, 64, -2) is tested at (3.5, 64.5, -1.5).
        return breathable(level, Vec3.atCenterOf(pos));
    }
}
