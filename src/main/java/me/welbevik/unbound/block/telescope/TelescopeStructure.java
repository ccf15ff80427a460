package me.welbevik.unbound.block.telescope;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The scaffolding a telescope tier needs, which assembly turns into part blocks.
 *
 * <p>Coordinates are offsets from the core.
 */
public final class TelescopeStructure {

    /** One piece of scaffolding, the block it must be, and the part shape it becomes. */
    public record Piece(BlockPos offset, Supplier<? extends Block> block,
                        TelescopePartBlock.Shape shape) { }

    /**
     * Blocks are kept as suppliers and fetched only in missing(), so building these at class load
     * never resolves a block.
     */
    private static final TelescopeStructure ASTROGRAPH = observatory(false);
    private static final TelescopeStructure GRAVISCOPE = observatory(true);
    private static final TelescopeStructure RIFTSCOPE = riftscope();
    private static final TelescopeStructure MAGMASCOPE = magmascope();

    private final List<Piece> pieces = new ArrayList<>();

    private TelescopeStructure() { }

    /**
     * A 3×3 plating deck two below the core with a pier between. The gravity variant adds
     * pylons above the deck's corners.
     */
    private static TelescopeStructure observatory(boolean gravity) {
        // 9 deck pieces and 1 pier, plus 4 corner pylons for the gravity variant: 10 or 14 pieces.
        var s = new TelescopeStructure();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                s.pieces.add(new Piece(new BlockPos(x, -2, z),
                        ModBlocks.OBSERVATORY_PLATING, TelescopePartBlock.Shape.DECK));
                // Only corners, where x and z are both nonzero, get a pylon.
                if (gravity && x != 0 && z != 0) {
                    s.pieces.add(new Piece(new BlockPos(x, -1, z),
                            ModBlocks.GRAVITY_PYLON, TelescopePartBlock.Shape.PYLON));
                }
            }
        }
        s.pieces.add(new Piece(new BlockPos(0, -1, 0),
                ModBlocks.TELESCOPE_PIER, TelescopePartBlock.Shape.PIER));
        return s;
    }

    /**
     * A 5×5 void plating deck three below the core, with rift sockets at the middle of each
     * edge, under a two-block void pier.
     */
    private static TelescopeStructure riftscope() {
        var s = new TelescopeStructure();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // For example (2,0), (-2,0), (0,2) and (0,-2) are sockets, giving 4 sockets and 21
                // plates.
                boolean cross = Math.abs(x) == 2 && z == 0 || Math.abs(z) == 2 && x == 0;
                s.pieces.add(new Piece(new BlockPos(x, -3, z), cross ? ModBlocks.RIFT_SOCKET : ModBlocks.VOID_PLATING,
                        TelescopePartBlock.Shape.DECK));
            }
        }
        // 25 deck pieces and 2 piers give 27 pieces, with the piers stacked at y -2 and -1.
        s.pieces.add(new Piece(new BlockPos(0, -2, 0), ModBlocks.VOID_PIER, TelescopePartBlock.Shape.PIER));
        s.pieces.add(new Piece(new BlockPos(0, -1, 0), ModBlocks.VOID_PIER, TelescopePartBlock.Shape.PIER));
        return s;
    }

    /**
     * A 3×3 scorched plating floor one below the core, with two-block heat piers rising from
     * its corners.
     */
    private static TelescopeStructure magmascope() {
        var s = new TelescopeStructure();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                s.pieces.add(new Piece(new BlockPos(x, -1, z),
                        ModBlocks.SCORCHED_PLATING, TelescopePartBlock.Shape.DECK));
                if (x != 0 && z != 0) {
                    // Heat piers stand at the core's own height and one above it: 9 floor pieces
                    // plus 8 piers make 17.
                    s.pieces.add(new Piece(new BlockPos(x, 0, z), ModBlocks.HEAT_PIER, TelescopePartBlock.Shape.PIER));
                    s.pieces.add(new Piece(new BlockPos(x, 1, z), ModBlocks.HEAT_PIER, TelescopePartBlock.Shape.PIER));
                }
            }
        }
        return s;
    }

    /** The structure a tier needs, or {@code null} for a tier without scaffolding. */
    public static @Nullable TelescopeStructure of(TelescopeTier tier) {
        return switch (tier) {
            case ASTROGRAPH -> ASTROGRAPH;
            case GRAVISCOPE -> GRAVISCOPE;
            case RIFTSCOPE -> RIFTSCOPE;
            case MAGMASCOPE -> MAGMASCOPE;
            // REFRACTOR and any other tier get null and have no scaffolding.
            default -> null;
        };
    }

    public List<Piece> pieces() {
        return pieces;
    }

    /** The pieces around this core that are not in place yet, in declaration order. */
    public List<Piece> missing(Level level, BlockPos core) {
        List<Piece> gaps = new ArrayList<>();
        for (var piece : pieces) {
            // A piece counts as in place only if its block matches; its block state properties are
            // ignored.
            if (!level.getBlockState(core.offset(piece.offset())).is(piece.block().get())) {
                gaps.add(piece);
            }
        }
        return gaps;
    }

    /**
     * Replace every piece with a part block that remembers the core and the block it replaced.
     */
    public void assemble(Level level, BlockPos core) {
        for (var piece : pieces) {
            BlockPos at = core.offset(piece.offset());
            // Read before setBlock overwrites it, so the part can restore it later.
            BlockState original = level.getBlockState(at);

            // 259: update neighbours and clients, skipping block entity side effects.
            level.setBlock(at, ModBlocks.TELESCOPE_PART.get().defaultBlockState()
                            .setValue(TelescopePartBlock.SHAPE, piece.shape()),
                    259);
            // The part block entity only exists after setBlock, so attach must come after it.
            if (level.getBlockEntity(at) instanceof TelescopePartBlockEntity part) {
                part.attach(core, original);
            }
        }
    }

    /**
     * Put the original blocks back. {@code except} names the part already being removed,
     * which is left alone.
     *
     * <p>Only parts that still point at this core are restored.
     */
    public void disassemble(Level level, BlockPos core, @Nullable BlockPos except) {
        for (var piece : pieces) {
            BlockPos at = core.offset(piece.offset());
            // A null `except` never equals a position, so every part is visited.
            if (at.equals(except)) continue;
            // Parts that point at another core are left untouched.
            if (level.getBlockEntity(at) instanceof TelescopePartBlockEntity part && core.equals(part.core())) {
                // The same flag skips block entity side effects, so each replaced part's
                // preRemoveSideEffects does not start another disassembly.
                level.setBlock(at, part.original(), 259);
            }
        }
    }
}
