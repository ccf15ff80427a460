package me.welbevik.unbound.block.small;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A vent that bursts periodically and lofts anyone standing on it. The kinds differ only in timing and lift. */
public class PlumeVentBlock extends Block {

    /**
     * TIGER bursts for 340 of every 480 ticks. NITROGEN bursts for 220 of every 900.
     */
    public enum Kind {
        TIGER(480, 340, 1.65),
        NITROGEN(900, 220, 1.35);

        public final int period, burst;
        public final double lift;

        Kind(int period, int burst, double lift) {
            this.period = period;
            this.burst = burst;
            this.lift = lift;
        }
    }

    private final Kind kind;

    public PlumeVentBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    private static long phase(Kind kind, long gameTime, BlockPos pos) {
        if (kind == Kind.TIGER) {   // phase shifts along z, so bursts travel across a row of vents as a wave
            // Each step of +1 in z delays the burst by 5 ticks, so the wave moves toward +z at one
            // block per 5 ticks. Each 32-wide band of x is offset by a further 131 ticks.
            return Math.floorMod(gameTime - pos.getZ() * 5L + (pos.getX() >> 5) * 131L, kind.period);
        }
        // Other kinds get a per-cell offset, with the same scheme as GeyserVentBlock but using
        // smaller cells.
        return Math.floorMod(gameTime + Math.floorMod(hash(pos) >>> 20, kind.period), kind.period);
    }

    /** Ticks into the current burst, or -1 between bursts. */
    public static int burst(Kind kind, long gameTime, BlockPos pos) {
        long phase = phase(kind, gameTime, pos);
        return phase < kind.burst ? (int) phase : -1;
    }

    /** Ticks until the next burst, or 0 if it is bursting now. */
    public static int until(Kind kind, long gameTime, BlockPos pos) {
        long phase = phase(kind, gameTime, pos);
        return phase < kind.burst ? 0 : (int) (kind.period - phase);
    }

    /** Burst strength from 0 to 1, ramping up over the first 20 ticks and down over the last 40. */
    public static float force(Kind kind, long gameTime, BlockPos pos) {
        int burst = burst(kind, gameTime, pos);
        if (burst < 0) return 0;
        // Example for TIGER: tick 10 gives 0.5, tick 320 gives (340 - 320) / 40 = 0.5, and ticks
        // 20 to 300 give 1. Tick 0 gives 0 even though the vent counts as bursting.
        return Math.min(1, burst / 20f) * Math.min(1, (kind.burst - burst) / 40f);
    }

    private static long hash(BlockPos pos) {
        // 4x4 cells, so vents share a phase only within each 4x4 block of columns.
        return (((pos.getX() >> 2) * 73856093L) ^ ((pos.getZ() >> 2) * 19349663L)) * 0x9E3779B97F4A7C15L;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // The lift is the same throughout the burst; force does not scale it. Entities rising
        // faster than half the kind's lift (0.825 for TIGER) are left alone.
        if (burst(kind, level.getGameTime(), pos) >= 0 && !entity.isSteppingCarefully() && entity.getDeltaMovement().y < kind.lift * 0.5) {
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x, kind.lift, motion.z);
            entity.needsSync = true;     // make sure the new velocity is sent to the client
        }
        super.stepOn(level, pos, state, entity);
    }
}
