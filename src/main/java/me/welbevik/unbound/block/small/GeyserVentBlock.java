package me.welbevik.unbound.block.small;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A vent that erupts periodically and launches anything standing on it while it erupts. */
public class GeyserVentBlock extends Block {
    /**
     * Each 640-tick cycle starts with a 120-tick eruption, so the vent erupts for 6 of every 32
     * seconds at 20 ticks per second.
     */
    public static final int PERIOD = 640;
    public static final int BURST = 120;
    /** y-velocity given to an entity on an erupting vent. */
    private static final double LIFT = 0.74;

    public GeyserVentBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Ticks into the current eruption, or -1 between eruptions. Each position gets its own phase offset. */
    public static int burst(long gameTime, BlockPos pos) {
        // The hash is shifted unsigned, so the offset is never negative. floorMod keeps the phase
        // in 0 to PERIOD-1.
        long phase = Math.floorMod(gameTime + Math.floorMod(hash(pos) >>> 20, PERIOD), PERIOD);
        return phase < BURST ? (int) phase : -1;
    }

    /** Ticks until the next eruption, or 0 if it is erupting now. */
    public static int until(long gameTime, BlockPos pos) {
        long phase = Math.floorMod(gameTime + Math.floorMod(hash(pos) >>> 20, PERIOD), PERIOD);
        // Example: phase 500 gives 640 - 500 = 140 ticks to wait.
        return phase < BURST ? 0 : (int) (PERIOD - phase);
    }

    public static boolean erupting(Level level, BlockPos pos) { return burst(level.getGameTime(), pos) >= 0; }

    /** Hashes 8x8 cells, so vents within one cell share a phase. */
    private static long hash(BlockPos pos) {
        // Shifting right by 3 rounds toward negative infinity, so x = -1 falls in cell -1, not
        // cell 0. Callers take the high bits with >>> 20.
        return (((pos.getX() >> 3) * 73856093L) ^ ((pos.getZ() >> 3) * 19349663L)) * 0x9E3779B97F4A7C15L;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Sneaking entities are skipped. Entities already rising faster than half of LIT (0.37)
        // are left alone, so the launch is not reapplied every tick of the climb.
        if (erupting(level, pos) && !entity.isSteppingCarefully() && entity.getDeltaMovement().y < LIFT * 0.5) {
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x, LIFT, motion.z);
            entity.needsSync = true;     // make sure the new velocity is sent to the client
        }
        // The base block's step behaviour still runs.
        super.stepOn(level, pos, state, entity);
    }
}
