package me.welbevik.unbound.block.radio;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.registry.ModRadio;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/// Geometry of the big radio: a 7×7 dish ring around the receiver, on top of a
/// 3-high mast below it.
public final class RadioStructure {

    /// How far the dish reaches out from the receiver on each side.
    public static final int REACH = 3;

    /// Mast height below the receiver.
    public static final int MAST = 3;

    /// One cell of a structure: where it sits and whether it is a mast cell.
    public record Piece(BlockPos pos, boolean mast) {}

    private RadioStructure() {}

    /// Every cell a receiver at `core` needs: the mast under it, and the dish
    /// ring around it.
    public static List<Piece> pieces(BlockPos core) {
        // Room for every cell: 3 mast cells plus the 7×7 square minus the receiver, 3 + 49 - 1 =
        // 51.
        List<Piece> pieces = new ArrayList<>(MAST + (2 * REACH + 1) * (2 * REACH + 1) - 1);
        // Mast cells come first, from one below the receiver down to MAST below it.
        for (int i = 1; i <= MAST; i++) pieces.add(new Piece(core.below(i), true));
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                // The centre of the square is the receiver itself, so it is not a dish cell.
                if (dx == 0 && dz == 0) continue;
                pieces.add(new Piece(core.offset(dx, 0, dz), false));
            }
        }
        return pieces;
    }

    /// Whether a cell holds the filler its piece expects: a mast block for mast
    /// cells, a dish block otherwise.
    private static boolean fits(BlockState state, Piece piece) {
        return piece.mast() ? state.is(ModRadio.MAST.get()) : state.is(ModRadio.DISH.get());
    }

    /// Cells that don't hold the expected filler. Unloaded cells count as
    /// missing.
    public static List<Piece> missing(Level level, BlockPos core) {
        List<Piece> missing = new ArrayList<>();
        for (Piece p : pieces(core)) {
            // A cell is only read once it is loaded, so an unloaded cell always lands in the
            // result.
            if (level.isLoaded(p.pos()) && fits(level.getBlockState(p.pos()), p)) continue;
            missing.add(p);
        }
        return missing;
    }

    /// Fill the frame with part blocks. This writes without checking what was
    /// there.
    public static void assemble(Level level, BlockPos core) {
        for (Piece p : pieces(core))
            level.setBlock(p.pos(), ModRadio.PART.get().defaultBlockState().setValue(RadioPartBlock.MAST, p.mast()),
                    259);
    }

    /// Put the filler back where part blocks stand, skipping `except` and any
    /// cell that is unloaded or no longer a part.
    public static void disassemble(Level level, BlockPos core, @Nullable BlockPos except) {
        for (Piece p : pieces(core)) {
            // A null `except` matches no cell, so every part cell gets its filler back.
            if (p.pos().equals(except)) continue;
            // Cells that changed since assembly are left as they are rather than overwritten.
            if (!level.isLoaded(p.pos()) || !level.getBlockState(p.pos()).is(ModRadio.PART.get())) continue;

            Block back = p.mast() ? ModRadio.MAST.get() : ModRadio.DISH.get();
            level.setBlock(p.pos(), back.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /// Look for a receiver: up the mast column when `above` is set, otherwise
    /// across the ring around `on`.
    public static @Nullable BlockPos coreOf(Level level, BlockPos on, boolean above) {
        if (above) {
            // Nearest first: the lowest receiver within MAST blocks above wins.
            for (int i = 1; i <= MAST; i++)
                if (level.getBlockState(on.above(i)).is(ModRadio.RECEIVER.get())) return on.above(i);
            return null;
        }
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dz = -REACH; dz <= REACH; dz++) {
                BlockPos pos = on.offset(dx, 0, dz);
                // The centre is skipped and the first receiver found in dx, then dz order is
                // returned, out of the 48 cells scanned.
                if ((dx != 0 || dz != 0) && level.isLoaded(pos) && level.getBlockState(pos).is(ModRadio.RECEIVER.get()))
                    return pos;
            }
        return null;
    }
}
