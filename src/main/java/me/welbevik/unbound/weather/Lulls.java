package me.welbevik.unbound.weather;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Gates that calm the weather around them, tracked per level. */
public final class Lulls {
    /** Blocks: horizontal radius of full calm around a gate. */
    public static final double STILL = 10.0;
    /** Blocks: horizontal radius where the calm fades out. */
    public static final double EDGE = 18.0;

    /** Blocks: vertical reach of a gate either way. */
    private static final double HIGH = 24.0;

    /** Gate positions per level; weak keys so unloaded levels drop out. */
    private static final Map<Level, Set<BlockPos>> GATES = new MapMaker().weakKeys().makeMap();

    private Lulls() {
    }

    /** Registers a gate. */
    public static void add(Level level, BlockPos pos) {
        // immutable() keeps a mutable position that the caller later moves from shifting the
        // stored entry. The concurrent set lets factor and nearest iterate while gates change.
        GATES.computeIfAbsent(level, world -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    /** Unregisters a gate. */
    public static void remove(Level level, BlockPos pos) {
        Set<BlockPos> gates = GATES.get(level);
        if (gates != null) {
            // Removing an unknown gate does nothing. An emptied set stays mapped, and factor and
            // nearest treat it as having no gates.
            gates.remove(pos);
        }
    }

    /** Factor at a point: 0 within {@link #STILL} of any gate, 1 beyond {@link #EDGE} of all, smoothstepped between. */
    public static float factor(Level level, double x, double y, double z) {
        Set<BlockPos> gates = GATES.get(level);
        if (gates == null || gates.isEmpty()) {
            return 1.0F;
        }

        float shelter = 1.0F;
        for (BlockPos gate : gates) {
            double dy = y - gate.getY();
            if (dy < -HIGH || dy > HIGH) {
                continue;
            }

            // The 0.5 offsets measure from the block's centre.
            double dxz = Math.hypot(x - gate.getX() - 0.5, z - gate.getZ() - 0.5);
            if (dxz < EDGE) {
                // Smoothstep over 10..18 blocks: at 14 blocks aura = 0.5, giving 0.5; at 12 blocks
                // aura = 0.25, giving 0.15625.
                float aura = (float) Mth.clamp((dxz - STILL) / (EDGE - STILL), 0.0, 1.0);
                // The strongest calm wins. Overlapping gates never go below their single lowest
                // factor.
                shelter = Math.min(shelter, aura * aura * (3.0F - 2.0F * aura));
            }
        }

        return shelter;
    }

    /** The horizontally nearest gate within {@link #EDGE} plus {@code reach} of the point, or null. */
    public static @Nullable BlockPos nearest(Level level, double x, double y, double z, double reach) {
        Set<BlockPos> gates = GATES.get(level);
        if (gates == null || gates.isEmpty()) {
            return null;
        }

        BlockPos closest = null;
        // The search bound starts at EDGE + reach. The comparison is strict, so a gate exactly at
        // the bound is not found, and on a tie the first gate iterated stays.
        double best = EDGE + reach;
        for (BlockPos gate : gates) {
            double dy = y - gate.getY();
            if (dy < -HIGH || dy > HIGH) {
                continue;
            }

            double dxz = Math.hypot(x - gate.getX() - 0.5, z - gate.getZ() - 0.5);
            if (dxz < best) {
                best = dxz;
                closest = gate;
            }
        }

        return closest;
    }
}
