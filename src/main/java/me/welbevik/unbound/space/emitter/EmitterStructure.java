package me.welbevik.unbound.space.emitter;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.registry.ModOrbital;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The emitter's structure in the world: a 7 × 7 square of plate around the core, with a pylon
 * stack on each of the four corners.
 */
public final class EmitterStructure {
    /** The span from the centre to the edge: a square of 7 × 7 blocks. */
    public static final int REACH = 3;
    /** The height of a pylon stack. */
    public static final int PYLON = 3;

    private EmitterStructure() {}

    /**
     * One block of the structure: where, and whether it is part of a pylon. Every other
     * block is plate.
     */
    public record Piece(BlockPos pos, boolean pylon) {}

    /** Every block the structure around {@code core} needs, the core itself excluded. */
    public static List<Piece> pieces(BlockPos core) {
        // Capacity 60: 7 × 7 − 1 plate blocks plus 4 × 3 pylon blocks.
        List<Piece> out = new ArrayList<>((2 * REACH + 1) * (2 * REACH + 1) - 1 + 4 * PYLON);
        // the plate: the whole square around the centre
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                if (dx == 0 && dz == 0) continue;
                out.add(new Piece(core.offset(dx, 0, dz), false));
            }
        }
        // the pylons: a stack on each of the four corners
        for (int dx = -REACH; dx <= REACH; dx += 2 * REACH) {
            for (int dz = -REACH; dz <= REACH; dz += 2 * REACH) {
                // Stacks start at y 1, so each corner plate stays under its pylon.
                for (int y = 1; y <= PYLON; y++) {
                    out.add(new Piece(core.offset(dx, y, dz), true));
                }
            }
        }
        return out;
    }

    /** The top positions of the four pylons. */
    public static List<BlockPos> tips(BlockPos core) {
        List<BlockPos> out = new ArrayList<>(4);
        for (int dx = -REACH; dx <= REACH; dx += 2 * REACH) {
            for (int dz = -REACH; dz <= REACH; dz += 2 * REACH) {
                // y = PYLON is the top block of each stack.
                out.add(core.offset(dx, PYLON, dz));
            }
        }
        return out;
    }

    /** Whether a state is the block the piece needs: pylon or plate. */
    public static boolean fits(BlockState state, Piece piece) {
        return state.is(piece.pylon() ? ModOrbital.PYLON.get() : ModOrbital.PLATE.get());
    }

    /** The pieces of {@code core}'s structure that are unloaded or not in place. */
    public static List<Piece> missing(Level level, BlockPos core) {
        List<Piece> gap = new ArrayList<>();
        for (Piece piece : pieces(core)) {
            // An unloaded piece counts as missing, so a structure is never judged whole across
            // chunks that are not loaded.
            if (!level.isLoaded(piece.pos()) || !fits(level.getBlockState(piece.pos()), piece)) {
                gap.add(piece);
            }
        }
        return gap;
    }

    /** Sets the lit state of the plate and of the pylons separately. Only loaded pieces that are
     * in place are touched. */
    public static void light(Level level, BlockPos core, boolean plate, boolean pylons) {
        for (Piece piece : pieces(core)) {
            // Unloaded pieces are skipped, so lighting never touches chunks that are not loaded.
            if (!level.isLoaded(piece.pos())) continue;
            BlockState state = level.getBlockState(piece.pos());
            if (!fits(state, piece)) continue;
            boolean lit = piece.pylon() ? pylons : plate;
            // Set only when the value changes, to avoid needless block updates. UPDATE_CLIENTS
            // sends the change to clients without notifying neighbours.
            if (state.getValue(OrbitalPlateBlock.LIT) != lit) {
                level.setBlock(piece.pos(), state.setValue(OrbitalPlateBlock.LIT, lit), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Whether the core has open sky above it.
     */
    public static boolean openSky(Level level, BlockPos core) {
        if (level.dimensionType().hasSkyLight()) {
            // Checks from the block above the core, so the core block itself does not count.
            return level.canSeeSky(core.above());
        }
        // without skylight: the 32 blocks above must all be air
        for (int y = 1; y <= 32; y++) {
            if (!level.getBlockState(core.above(y)).isAir()) {
                return false;
            }
        }
        return true;
    }
}
