/*
 * Describes, for each craft tier, the blocks that make it up as offsets from a core block. That
 * one list is used to check a build, turn it into linked rocket parts, place it again on landing
 * and take it apart. Shapes are built once in the static block through put and column, which turn
 * build coordinates (engine row at y=0) into offsets from the core (at y=cabin). Pad pieces are
 * only ever checked, never converted, restored or removed. Blocks are held as suppliers and
 * resolved only when a level is read or changed.
 */
package me.welbevik.unbound.rocket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.block.rocket.RocketPartBlockEntity;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A launchable craft, drawn out once and kept.
 *
 * <p>The shape of every tier is built when the class loads and stays in memory
 * from then on. Building, disassembling, landing, reading off the missing
 * parts and the pad check all walk the same pieces.</p>
 */
public final class RocketStructure {
    /** One block of the craft, at its offset from the assembly core. */
    public record Piece(BlockPos offset, Supplier<? extends Block> block, boolean pad) { }

    /**
     * Filled for all six tiers in the static block below, so each tier's shape is built once and
     * of hands out that same instance every time.
     */
    private static final Map<RocketTier, RocketStructure> ALL = new EnumMap<>(RocketTier.class);

    static {
        ALL.put(RocketTier.LUNAR, lunar());
        ALL.put(RocketTier.INTERPLANETARY, interplanetary());
        ALL.put(RocketTier.HEAVY, heavy());
        ALL.put(RocketTier.DEEP_SPACE, deepSpace());
        ALL.put(RocketTier.SHUTTLE, shuttle());
        ALL.put(RocketTier.BELL, bell());
    }

    /**
     * Pad pieces come first, from the constructor, then craft pieces in the order put was called;
     * missing reports them in this order.
     */
    private final List<Piece> pieces = new ArrayList<>();
    private final int cabin;
    /**
     * Highest build-space y passed to put, including the skipped core row; it stays 0 if nothing
     * is put. Lunar reaches 5, so its height is 6.
     */
    private int top;

    private RocketStructure(int cabin, int radius) {
        this(cabin, radius, ModBlocks.LAUNCH_PAD);
    }

    /**
     * Lays a square of (2·radius+1)² pad pieces one row below the engine row. For lunar, cabin 4
     * and radius 1 give nine pieces at offset y -5. A negative radius leaves both loops empty, so
     * there is no pad square.
     */
    private RocketStructure(int cabin, int radius, Supplier<? extends Block> pad) {
        this.cabin = cabin;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                pieces.add(new Piece(
                    new BlockPos(x, -cabin - 1, z), pad, true));
            }
        }
    }

    /**
     * Takes build coordinates with the bottom row at y=0 and stores y - cabin. For example, the
     * lunar nose at y=5 becomes offset +1 above the core.
     */
    private RocketStructure put(int x, int y, int z, Supplier<? extends Block> block) {
        // The cabin block itself is the core and is not listed as a piece.
        if (y != cabin || x != 0 || z != 0) {
            pieces.add(new Piece(new BlockPos(x, y - cabin, z), block, false));
        }
        // Updated even for the skipped core, so a craft topped by its cabin still counts that row
        // in its height.
        this.top = Math.max(top, y);
        return this;
    }

    private RocketStructure column(int x, int z, int from, int to, Supplier<? extends Block> block) {
        for (int y = from; y <= to; y++) {
            put(x, y, z, block);
        }
        return this;
    }

    private static RocketStructure lunar() {
        RocketStructure s = new RocketStructure(4, 1)
            .put(0, 0, 0, ModBlocks.ROCKET_ENGINE)
            .column(0, 0, 1, 2, ModBlocks.FUEL_TANK)
            .put(0, 3, 0, ModBlocks.ROCKET_HULL)
            .put(0, 5, 0, ModBlocks.NOSE_CONE);
        // The four horizontal directions give one fin each at (±1,0,0) and (0,0,±1) on the engine
        // row.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            s.put(side.getStepX(), 0, side.getStepZ(), ModBlocks.ROCKET_FIN);
        }
        return s;
    }

    private static RocketStructure interplanetary() {
        RocketStructure s = new RocketStructure(6, 1)
            .put(0, 0, 0, ModBlocks.ROCKET_ENGINE)
            .column(0, 0, 1, 3, ModBlocks.FUEL_TANK)
            .put(0, 4, 0, ModBlocks.HEAT_SHIELD)
            .put(0, 5, 0, ModBlocks.ROCKET_HULL)
            .put(0, 7, 0, ModBlocks.NOSE_CONE);
        // side takes only -1 and 1. Boosters run up x=±1 for three blocks, and fins sit at z=±1
        // beside the engine.
        for (int side = -1; side <= 1; side += 2) {
            s.column(side, 0, 0, 2, ModBlocks.BOOSTER);
            s.put(0, 0, side, ModBlocks.ROCKET_FIN);
        }
        return s;
    }

    private static RocketStructure heavy() {
        // Radius 2 gives a 5x5 pad of 25 pieces at offset y -9.
        RocketStructure s = new RocketStructure(8, 2)
            .put(0, 0, 0, ModBlocks.FUSION_ENGINE)
            .column(0, 0, 1, 4, ModBlocks.HELIUM_TANK)
            .put(0, 5, 0, ModBlocks.HEAT_SHIELD)
            .column(0, 0, 6, 7, ModBlocks.ROCKET_HULL)
            .put(0, 9, 0, ModBlocks.NOSE_CONE);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            s.column(side.getStepX(), side.getStepZ(), 0, 3, ModBlocks.BOOSTER);
        }
        return s;
    }

    private static RocketStructure deepSpace() {
        RocketStructure s = new RocketStructure(10, 2)
            .put(0, 0, 0, ModBlocks.FUSION_ENGINE)
            .column(0, 0, 1, 5, ModBlocks.HELIUM_TANK)
            .put(0, 6, 0, ModBlocks.HEAT_SHIELD)
            .column(0, 0, 7, 8, ModBlocks.HABITAT_MODULE)
            .put(0, 9, 0, ModBlocks.ROCKET_HULL)
            .put(0, 11, 0, ModBlocks.NOSE_CONE);
        // Builds four corner stacks at x,z = ±1 around the centre stack, each an engine, three
        // tanks and a heat shield.
        for (int x = -1; x <= 1; x += 2) {
            for (int z = -1; z <= 1; z += 2) {
                s.put(x, 0, z, ModBlocks.FUSION_ENGINE)
                    .column(x, z, 1, 3, ModBlocks.HELIUM_TANK)
                    .put(x, 4, z, ModBlocks.HEAT_SHIELD);
            }
        }
        return s;
    }

    private static RocketStructure shuttle() {
        return new RocketStructure(3, 1, ModBlocks.VOID_PLATING)
            .put(0, 0, 0, ModBlocks.SHUTTLE_KEEL)
            .put(0, 1, 0, ModBlocks.THREAD_REEL)
            .put(0, 2, 0, ModBlocks.SHUTTLE_HULL)
            .put(0, 4, 0, ModBlocks.SHUTTLE_PROW);
    }

    /**
     * The diving bell hangs from its crown, so there is no padded square
     * underneath; its winch above counts as the pad instead.
     */
    private static RocketStructure bell() {
        RocketStructure s = new RocketStructure(1, -1)
            .put(0, 0, 0, ModBlocks.BELL_SKIRT)
            .put(0, 2, 0, ModBlocks.BELL_CROWN);
        // Added directly rather than through put, so top stays at 2 and cabin is not subtracted.
        // With cabin 1 the crown sits at offset +1 and the winch at +2, just above it.
        s.pieces.add(new Piece(new BlockPos(0, 2, 0), ModBlocks.BELL_WINCH, true));
        return s;
    }

    public static RocketStructure of(RocketTier tier) {
        // Not null for any declared tier, since the static block fills all six.
        return ALL.get(tier);
    }

    /**
     * True when every pad piece around the core is the right block.
     */
    public boolean padded(net.minecraft.world.level.Level level, BlockPos core) {
        // Only pad pieces are read; a shape with none returns true.
        for (Piece piece : pieces) {
            if (piece.pad() && !level.getBlockState(core.offset(piece.offset())).is(piece.block().get())) {
                return false;
            }
        }
        return true;
    }

    public int top() {
        return top;
    }

    public List<Piece> pieces() {
        return pieces;
    }

    public int cabin() {
        return cabin;
    }

    public int height() {
        return top + 1;
    }

    public List<Piece> missing(Level level, BlockPos core) {
        // Checks pad and craft pieces alike and returns a new list, which is empty when the build
        // is complete.
        List<Piece> missing = new ArrayList<>();
        for (Piece p : pieces) {
            if (!level.getBlockState(core.offset(p.offset())).is(p.block().get())) {
                missing.add(p);
            }
        }
        return missing;
    }

    /**
     * Turns every built part into a rocket part tied to the core.
     */
    public void assemble(Level level, BlockPos core) {
        for (Piece piece : pieces) {
            if (piece.pad()) {
                continue;
            }
            BlockPos pos = core.offset(piece.offset());
            // The current state is read as an argument before attach overwrites the block, so the
            // part keeps what the player actually built.
            attach(level, pos, core, level.getBlockState(pos));
        }
    }

    public void land(Level level, BlockPos origin) {
        for (Piece piece : pieces) {
            if (piece.pad()) {
                continue;
            }
            // Nothing stands here yet, so each part records its piece block's default state as the
            // original.
            attach(level,
                origin.offset(piece.offset()), origin,
                piece.block().get().defaultBlockState());
        }
    }

    private static void attach(Level level, BlockPos pos, BlockPos core, BlockState state) {
        // The block is replaced first so that the part's block entity exists. If that entity is
        // not a RocketPartBlockEntity, the block stays a bare part with nothing recorded.
        level.setBlock(pos, ModBlocks.ROCKET_PART.get().defaultBlockState(), 259);
        if (level.getBlockEntity(pos) instanceof RocketPartBlockEntity part) {
            part.attach(core, state);
        }
    }

    /**
     * Put the parts tied to this core back to their original blocks.
     */
    public void disassemble(Level level, BlockPos core, @Nullable BlockPos builder) {
        for (Piece piece : pieces) {
            BlockPos pos = core.offset(piece.offset());
            // The builder position keeps whatever is there; a null builder matches no position, so
            // nothing extra is skipped.
            if (piece.pad() || pos.equals(builder)) {
                continue;
            }
            // Only parts tied to this core are touched, so parts of another craft found at these
            // offsets are left alone.
            if (level.getBlockEntity(pos) instanceof RocketPartBlockEntity part
                    && core.equals(part.core())) {
                level.setBlock(pos, part.original(), 259);
            }
        }
    }

    /**
     * Take an assembled craft down.
     */
    public void remove(Level level, BlockPos core) {
        for (Piece piece : pieces) {
            BlockPos pos = core.offset(piece.offset());
            if (piece.pad()) {
                continue;
            }
            // Uses the same core check as disassemble, but the part becomes air instead of its
            // original block, so nothing is given back.
            if (level.getBlockEntity(pos) instanceof RocketPartBlockEntity part
                    && core.equals(part.core())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 259);
            }
        }
    }
}
