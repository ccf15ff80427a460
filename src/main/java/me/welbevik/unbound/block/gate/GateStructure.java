package me.welbevik.unbound.block.gate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The shape of a gate and whether it is built.
 *
 * <p>The ring is a square of frame blocks {@link #RADIUS} out to each side of its core and {@code 2 * RADIUS} up from it, without its
 * corners and without the core's own position. Whether it exists is worked out from the blocks alone.
 */
public final class GateStructure {
    /** Blocks out from the core to each side of the ring, which makes the ring 9 wide and 9 tall. */
    public static final int RADIUS = 4;

    /** How many frames a complete ring has. */
    public static final int FRAMES = 27;

    private GateStructure() {
    }

    /** The frame positions of a ring. */
    public static List<BlockPos> frames(final BlockPos core, final Direction facing) {
        // The ring runs across the clockwise side of the facing, so it stands upright, facing the
        // way the core does.
        final var across = facing.getClockWise();
        final var out = new ArrayList<BlockPos>(FRAMES);
        for (var sideways = -RADIUS; sideways <= RADIUS; sideways++) {
            for (var up = 0; up <= 2 * RADIUS; up++) {
                // Keeps cells at distance RADIUS from the middle (up = RADIUS) and drops the four
                // corners. On a 9 by 9 square that is 32 edge cells, less 4 corners and the core,
                // giving 27 = FRAMES.
                if (Math.max(Math.abs(sideways), Math.abs(up - RADIUS)) != RADIUS
                        || Math.abs(sideways) == RADIUS && Math.abs(up - RADIUS) == RADIUS) {
                    continue;
                }
                // The core itself stands there.
                if (sideways == 0 && up == 0) {
                    continue;
                }
                out.add(core.relative(across, sideways).above(up));
            }
        }
        return out;
    }

    /** How many of the frames are still missing, {@code 0} means built. */
    public static int missing(final BlockGetter level, final BlockPos core, final Direction facing) {
        var missing = 0;
        for (final var frame : frames(core, facing)) {
            // Any frame block counts, whatever its LIT or WORLD value.
            if (!(level.getBlockState(frame).getBlock() instanceof GateFrameBlock)) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * The core of the complete ring this block is part of, or {@code null} if it is none.
     *
     * <p>The core is only looked for among the positions from which this block could be one of its frames.
     */
    public static @Nullable BlockPos ringOf(final BlockGetter level, final BlockPos pos) {
        final var state = level.getBlockState(pos);
        if (state.getBlock() instanceof GateCoreBlock) {
            // A core counts as its own ring only when nothing is missing.
            return missing(level, pos, state.getValue(GateCoreBlock.FACING)) == 0 ? pos : null;
        }
        // EAST and SOUTH with both signs of `sideways` cover the across direction of all four
        // horizontal facings.
        for (final var across : List.of(Direction.EAST, Direction.SOUTH)) {
            for (var sideways = -RADIUS; sideways <= RADIUS; sideways++) {
                for (var up = 0; up <= 2 * RADIUS; up++) {
                    // The core sits at the bottom edge, so only positions at or below this one are
                    // tried. That is 2 × 9 × 9 = 162 candidates.
                    final var core = pos.relative(across, sideways).below(up);
                    final var candidate = level.getBlockState(core);
                    if (!(candidate.getBlock() instanceof GateCoreBlock)) {
                        continue;
                    }
                    final var facing = candidate.getValue(GateCoreBlock.FACING);
                    // The search box includes the ring's interior and other cores, so this check
                    // is needed.
                    if (!frames(core, facing).contains(pos)) {
                        continue;
                    }
                    // The first complete ring found is returned, even if other ones would also
                    // match.
                    if (missing(level, core, facing) == 0) {
                        return core;
                    }
                }
            }
        }
        return null;
    }

    /** The middle of the ring. */
    public static BlockPos centre(final BlockPos core) {
        // The core is at the bottom edge, so the middle is RADIUS, that is 4, blocks above it.
        return core.above(RADIUS);
    }
}
