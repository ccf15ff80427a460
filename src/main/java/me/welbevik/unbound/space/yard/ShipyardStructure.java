package me.welbevik.unbound.space.yard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.registry.ModYard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The layout of the shipyard around its console.
 *
 * <p>Everything here is pure arithmetic over the console's position and the way it faces. The deck reaches five rows
 * behind the console, nine blocks wide; two crane columns four blocks tall stand at opposite corners of the deck.
 */
public final class ShipyardStructure {


    /**
     * Deck rows behind the console.
     */
    public static final int ROWS = 5;
    /**
     * Deck width is 2 * HALF + 1 = 9, centred on the console.
     */
    public static final int HALF = 4;
    /**
     * Height of each crane column above the deck.
     */
    public static final int TOWER = 4;


    /**
     * Where one part goes and what it is, as offsets from the console. {@code row} is distance opposite the facing;
     * {@code place} is across it, in blocks, the console sitting at zero; {@code up} is height above the console.
     */
    public record Piece(int row, int place, int up, Supplier<? extends Block> block, ShipyardPartBlock.Shape shape) {

        /**
         * The world position this part occupies, given where the console stands and the way it faces.
         */
        public BlockPos at(BlockPos core, Direction facing) {
            Direction back = facing.getOpposite();
            Direction right = facing.getClockWise();
            // For example, facing north gives back = south and right = east, so Piece(2, -1, 0)
            // lands two blocks south and one block west.
            return core.relative(back, row).relative(right, place).above(up);
        }
    }


    /**
     * 5 rows x 9 deck pieces plus 2 x 4 crane pieces gives 53 entries, built once.
     */
    private static final List<Piece> PIECES = new ArrayList<>();

    static {
        for (int row = 1; row <= ROWS; row++) {
            for (int place = -HALF; place <= HALF; place++) {
                PIECES.add(new Piece(row, place, 0, ModYard.SLIP, ShipyardPartBlock.Shape.DECK));
            }
        }

        for (int up = 1; up <= TOWER; up++) {
            // Back-left deck corner: row 5, place -4.
            PIECES.add(new Piece(ROWS, -HALF, up, ModYard.CRANE, ShipyardPartBlock.Shape.CRANE));
            // Front-right deck corner: row 1, place 4, so the two columns stand diagonally
            // opposite.
            PIECES.add(new Piece(1, HALF, up, ModYard.CRANE, ShipyardPartBlock.Shape.CRANE));
        }
    }

    private ShipyardStructure() {
    }

    public static List<Piece> pieces() {
        return PIECES;
    }


    /**
     * The parts whose expected block is not standing in place. Empty means the structure is complete.
     */
    public static List<Piece> missing(Level level, BlockPos core, Direction facing) {
        List<Piece> missing = new ArrayList<>();

        for (Piece piece : PIECES) {
            // Compares the block only, not its state properties.
            if (!level.getBlockState(piece.at(core, facing)).is(piece.block().get())) {
                missing.add(piece);
            }
        }

        return missing;
    }

    /**
     * Replaces every piece with a part block. Each part keeps what it replaced and remembers the console it belongs
     * to, which is all that is needed to undo it again — see {@link #disassemble}.
     */
    public static void assemble(Level level, BlockPos core, Direction facing) {
        for (Piece piece : PIECES) {
            BlockPos pos = piece.at(core, facing);
            BlockState before = level.getBlockState(pos);


            // Flag 259 is 3 plus the bit that skips the old block entity's removal side effects,
            // so replaced blocks do not spill their contents.
            level.setBlock(pos, ModYard.PART.get().defaultBlockState().setValue(ShipyardPartBlock.SHAPE, piece.shape()), 259);

            if (level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part) {
                // The part's block entity exists only after setBlock, so attaching must follow it.
                part.attach(core, before);
            }
        }
    }

    /**
     * Every part that still belongs to this console gets its original block back, except the one at {@code skip}.
     */
    public static void disassemble(Level level, BlockPos core, Direction facing, @Nullable BlockPos skip) {
        for (Piece piece : PIECES) {
            BlockPos pos = piece.at(core, facing);

            // With a null skip this never matches, so every part is restored.
            if (pos.equals(skip)) {
                continue;
            }

            // Leaves alone anything that is not a part, or a part that belongs to a different
            // console.
            if (!(level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part) || !core.equals(part.core())) {

                continue;
            }

            // The same 259 flag keeps the part's own preRemoveSideEffects from firing, so
            // restoring one part does not set off disassembly again.
            level.setBlock(pos, part.original(), 259);
        }
    }


    /**
     * The centre of the deck, three rows behind the console, one block above it.
     */
    public static Vec3 slip(BlockPos core, Direction facing) {
        // Row 3 is the middle of rows 1 to 5, and place 0 is the middle across the width.
        BlockPos deck = core.relative(facing.getOpposite(), 3);
        return new Vec3(deck.getX() + 0.5D, deck.getY() + 1.0D, deck.getZ() + 0.5D);
    }

    /**
     * The yaw of the direction clockwise from the console's facing.
     */
    public static float yaw(Direction facing) {
        return facing.getClockWise().toYRot();
    }


    /**
     * The box above the deck: rows one to five behind the console, its full width, from one to six blocks up.
     */
    public static AABB bed(BlockPos core, Direction facing) {
        // Start corner: row 1, place -4, one block above the console.
        BlockPos low = core.relative(facing.getOpposite(), 1).relative(facing.getClockWise(), -HALF).above();
        // End corner: row 5, place 4, six up. Because both corners are whole block cubes, the box
        // spans heights 1 through 7 in world units above the console.
        BlockPos high = core.relative(facing.getOpposite(), 5).relative(facing.getClockWise(), HALF).above(6);
        return new AABB(low).minmax(new AABB(high));
    }
}
