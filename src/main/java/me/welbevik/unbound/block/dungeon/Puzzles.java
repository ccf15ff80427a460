package me.welbevik.unbound.block.dungeon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.crucible.CruciblePuzzles;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.worldgen.deep.HullPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

// reads and solves puzzle blocks
// a group can hold several copies of one puzzle, copies splits them apart
// so only the seals of one copy crumble
public final class Puzzles {

    // default search radius
    public static final int REACH = 48;
    // search radius used by openNearest
    public static final int KIN = 64;
    // search steps allowed once a first split has been found
    private static final int BUDGET = 20000;

    private Puzzles() {}

    // puzzle blocks of a group within the default radius
    public static List<PuzzleBlockEntity> find(ServerLevel level, BlockPos from, String group,
            Predicate<net.minecraft.world.level.block.Block> kind) {
        return find(level, from, group, kind, REACH);
    }

    // puzzle blocks of a group within the given radius, in loaded chunks only
    public static List<PuzzleBlockEntity> find(ServerLevel level, BlockPos from, String group,
            Predicate<net.minecraft.world.level.block.Block> kind, int reach) {
        List<PuzzleBlockEntity> pedestals = new ArrayList<>();
        // an empty group never matches, so blocks without a group are never found
        if (group.isEmpty()) return pedestals;
        // chunk radius with one spare chunk, since from may sit anywhere in its chunk; REACH 48
        // gives span 4, a 9 by 9 chunk square
        int span = (reach >> 4) + 1;
        int x = from.getX() >> 4;
        int z = from.getZ() >> 4;
        for (int cx = x - span; cx <= x + span; cx++) {
            for (int cz = z - span; cz <= z + span; cz++) {
                // getChunk on a missing chunk would load it, so the scan skips it and its blocks
                // are simply not found
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                for (BlockEntity blockEntity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(blockEntity instanceof PuzzleBlockEntity pedestal)) continue;
                    if (!group.equals(pedestal.group())) continue;
                    if (!kind.test(blockEntity.getBlockState().getBlock())) continue;
                    // a sphere test on squared distances; the cast keeps reach * reach from
                    // overflowing int for large radii
                    if (blockEntity.getBlockPos().distSqr(from) > (double) reach * reach) continue;
                    pedestals.add(pedestal);
                }
            }
        }
        return pedestals;
    }

    // one copy of a split puzzle
    // box is null when the copies were worked out from distance
    public record Copy(List<PuzzleBlockEntity> blocks, @Nullable BoundingBox box) {}

    // split a puzzle into copies when an order repeats
    // structure pieces decide first, distance is the fallback
    // the copy holding the starting position comes first
    public static List<Copy> copies(ServerLevel level, List<PuzzleBlockEntity> found, BlockPos from) {
        Set<Integer> orders = new HashSet<>();
        boolean repeats = false;
        for (PuzzleBlockEntity pedestal : found) {
            repeats |= !orders.add(pedestal.order());
        }
        // no repeated order, or an empty list, means one copy with a null box
        if (!repeats) return List.of(new Copy(found, null));
        List<Copy> byPiece = byPiece(level, found, from);
        if (byPiece != null) return byPiece;
        return byDistance(found, from);
    }

    // one copy per structure piece
    // returns null when a block has no piece, a piece repeats an order
    // or the starting position lies outside the first piece
    private static @Nullable List<Copy> byPiece(ServerLevel level, List<PuzzleBlockEntity> found, BlockPos from) {
        List<Copy> pieces = new ArrayList<>();
        for (PuzzleBlockEntity pedestal : found) {
            BoundingBox box = piece(level, pedestal.getBlockPos());
            // one block outside every non-hull piece drops the whole piece split
            if (box == null) return null;
            Copy copy = null;
            for (Copy c : pieces) if (box.equals(c.box())) copy = c;
            if (copy == null) {
                copy = new Copy(new ArrayList<>(), box);
                // the copy whose piece holds the starting position is kept at the front
                if (box.isInside(from)) pieces.addFirst(copy);
                else pieces.add(copy);
            }
            for (PuzzleBlockEntity have : copy.blocks()) {
                // two blocks of one order in the same piece means pieces do not separate the
                // copies
                if (have.order() == pedestal.order()) return null;
            }
            copy.blocks().add(pedestal);
        }
        Copy first = pieces.isEmpty() ? null : pieces.getFirst();
        // callers treat copy 0 as the starting one, so the split is refused unless from lies in
        // the first box
        if (first == null || first.box() == null || !first.box().isInside(from)) return null;
        return pieces;
    }

    // box of the structure piece holding this position
    // hull pieces are skipped
    private static @Nullable BoundingBox piece(ServerLevel level, BlockPos altar) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(altar, holder -> true);
        for (StructurePiece piece : start.getPieces()) {
            // a position that lies only inside hull pieces yields null
            if (piece instanceof HullPiece) continue;
            if (piece.getBoundingBox().isInside(altar)) return piece.getBoundingBox();
        }
        return null;
    }

    // last resort: group blocks by distance, starting from the block at the starting position
    private static List<Copy> byDistance(List<PuzzleBlockEntity> found, BlockPos from) {
        List<PuzzleBlockEntity> all = new ArrayList<>(found);
        // false sorts before true, so the block at from comes first, the rest follow by order
        all.sort(Comparator.comparing((PuzzleBlockEntity pedestal) -> !pedestal.getBlockPos().equals(from))
                .thenComparingInt(PuzzleBlockEntity::order));
        // with no block at from there is no anchor for copy 0, so everything stays one copy
        if (all.isEmpty() || !all.getFirst().getBlockPos().equals(from)) return List.of(new Copy(found, null));
        Split split = new Split(all);
        // index 0 is already in copy 0 because new int arrays start at zero, so the search begins
        // at 1
        split.search(1, 0.0);
        List<Copy> out = new ArrayList<>();
        for (int c = 0; c < split.copies; c++) {
            List<PuzzleBlockEntity> blocks = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                if (split.best[i] == c) blocks.add(all.get(i));
            }
            if (!blocks.isEmpty()) out.add(new Copy(blocks, null));
        }
        return out;
    }

    // branching search that assigns blocks to copies
    // a copy cannot repeat an order
    // copies are capped at the largest order group
    // the search stops early against its bound and once a split is found never runs above the budget
    private static final class Split {

        private final List<PuzzleBlockEntity> blocks;
        private final int copies;
        private final int[] copy;
        private int[] best;
        private double bestCost = Double.MAX_VALUE;
        private int budget = BUDGET;
        private int used = 1;

        Split(List<PuzzleBlockEntity> blocks) {
            this.blocks = blocks;
            this.copy = new int[blocks.size()];
            this.best = new int[blocks.size()];
            // the largest count of one order, e.g. orders 1, 1, 2, 2, 2 give 3 copies; a copy
            // never holds an order twice, so fewer could not fit
            int most = 1;
            for (PuzzleBlockEntity block : blocks) {
                int same = 0;
                for (PuzzleBlockEntity other : blocks) {
                    if (other.order() == block.order()) same++;
                }
                most = Math.max(most, same);
            }
            this.copies = most;
        }

        // try every allowed copy for the block at index, then go on with the next
        void search(int index, double cost) {
            // pull is a sum of squared distances and never negative, so cost only grows and a
            // branch at or above the best can be cut
            if (cost >= bestCost) return;
            // the budget only counts down once a full split exists; until then the search is
            // unbounded, and once spent every call returns at once and the best split stands
            if (bestCost < Double.MAX_VALUE && --budget < 0) return;
            if (index == blocks.size()) {
                bestCost = cost;
                // clone, since copy keeps changing as the search backtracks
                best = copy.clone();
                return;
            }
            PuzzleBlockEntity here = blocks.get(index);
            // at most one new copy is opened per block, so copies are numbered in first-use order
            // and relabelled duplicates of one split are never tried
            int open = Math.min(used + 1, copies);
            double[] pull = new double[open];
            boolean[] full = new boolean[open];
            for (int i = 0; i < index; i++) {
                // a copy costs the sum of squared distances from this block to the blocks already
                // in it, so the total is the sum over all pairs within each copy
                pull[copy[i]] += blocks.get(i).getBlockPos().distSqr(here.getBlockPos());
                // at most copies - 1 earlier blocks share this order, so at least one copy stays
                // open and every branch reaches a full split
                if (blocks.get(i).order() == here.order()) full[copy[i]] = true;
            }
            List<Integer> options = new ArrayList<>();
            for (int c = 0; c < open; c++) if (!full[c]) options.add(c);
            // close copies are tried first, that finds good bounds early
            options.sort(Comparator.comparingDouble(c -> pull[c]));
            for (int c : options) {
                // c == used means this block opens a new copy
                boolean added = c == used;
                copy[index] = c;
                if (added) used++;
                search(index + 1, cost + pull[c]);
                // undo before the next option so used matches the blocks placed so far
                if (added) used--;
            }
        }
    }

    // crumble all seals of the group within the default radius
    public static void open(ServerLevel level, BlockPos at, String group) {
        crumble(level, at, find(level, at, group, block -> block instanceof SealedBlock), false);
    }

    // crumble all seals of the group within the given radius
    public static void openWithin(ServerLevel level, BlockPos at, String group, int reach) {
        crumble(level, at, find(level, at, group, block -> block instanceof SealedBlock, reach), false);
    }

    // crumble the seals of the group; with several copies only those owned by the first copy
    // still skips the solved sound
    public static void open(ServerLevel level, BlockPos at, String group, List<Copy> copies, boolean still) {
        // seals are found within REACH, even when the blocks were gathered within KIN
        List<PuzzleBlockEntity> seals = find(level, at, group, block -> block instanceof SealedBlock);
        if (copies.size() > 1) {
            // copy 0 is the one holding the starting position
            seals.removeIf(seal -> owner(seal.getBlockPos(), copies) != 0);
        }
        crumble(level, at, seals, still);
    }

    // split the matching blocks within the wider radius into copies and open the first one
    public static void openNearest(ServerLevel level, BlockPos at, String group,
            Predicate<net.minecraft.world.level.block.Block> kind, boolean still) {
        open(level, at, group, copies(level, find(level, at, group, kind, KIN), at), still);
    }

    // which copy owns a position
    // first the only box it stands inside, else the copy whose middle is nearest
    private static int owner(BlockPos pedestal, List<Copy> copies) {
        int that = -1;
        double near = Double.MAX_VALUE;
        for (int c = 0; c < copies.size(); c++) {
            BoundingBox box = copies.get(c).box();
            if (box == null || !box.isInside(pedestal)) continue;
            // -2 marks a position inside more than one box, which then falls back to the nearest
            // middle
            that = that == -1 ? c : -2;
        }
        if (that >= 0) return that;
        double[] at = point(pedestal);
        int nearest = 0;
        for (int c = 0; c < copies.size(); c++) {
            List<PuzzleBlockEntity> blocks = copies.get(c).blocks();
            // empty copies are skipped; with none left the answer is copy 0
            if (blocks.isEmpty()) continue;
            double d = squared(at, middle(blocks));
            if (d < near) {
                near = d;
                nearest = c;
            }
        }
        return nearest;
    }

    private static double[] middle(List<PuzzleBlockEntity> blocks) {
        double[] sum = new double[3];
        for (PuzzleBlockEntity block : blocks) {
            double[] p = point(block.getBlockPos());
            sum[0] += p[0]; sum[1] += p[1]; sum[2] += p[2];
        }
        return new double[] {sum[0] / blocks.size(), sum[1] / blocks.size(), sum[2] / blocks.size()};
    }

    private static double[] point(BlockPos pos) {
        // block centre, half a block past the corner
        return new double[] {pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5};
    }

    private static double squared(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return x * x + y * y + z * z;
    }

    // remove the seals with break effects and play the sounds
    private static void crumble(ServerLevel level, BlockPos from, List<PuzzleBlockEntity> glyphs, boolean still) {
        for (PuzzleBlockEntity glyph : glyphs) {
            BlockPos at = glyph.getBlockPos();
            // block break effect of the seal
            level.levelEvent(2001, at, Block.getId(glyph.getBlockState()));
            // flag 3 updates neighbours and sends the change to clients
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            DungeonFx.crumble(level, at);
        }
        // the solved sound plays even when no seal was found; the crumble sound plays once, at the
        // first seal, not per seal
        if (!still) level.playSound(null, from, ModSounds.of("act.dungeon.solved"), SoundSource.BLOCKS, 1f, 0.8f);
        if (!glyphs.isEmpty()) {
            level.playSound(null, glyphs.getFirst().getBlockPos(), ModSounds.of("act.script.seal.crumble"), SoundSource.BLOCKS, 1f, 0.6f);
        }
    }

    // replace a puzzle block in place and carry its data across
    // the facing is kept when both blocks have one
    public static @Nullable PuzzleBlockEntity swap(ServerLevel level, BlockPos at, net.minecraft.world.level.block.Block to) {
        // read before setBlock, which replaces the block entity at this position
        PuzzleBlockEntity source = level.getBlockEntity(at) instanceof PuzzleBlockEntity p ? p : null;
        BlockState was = level.getBlockState(at);
        BlockState state = to.defaultBlockState();
        if (was.hasProperty(BlockStateProperties.FACING) && state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, was.getValue(BlockStateProperties.FACING));
        }
        level.setBlock(at, state, Block.UPDATE_ALL);
        // a target block without a puzzle entity returns null and the old data is lost
        if (!(level.getBlockEntity(at) instanceof PuzzleBlockEntity fresh)) return null;
        // with no old entity the new one keeps its starting values
        if (source != null) fresh.copyFrom(source);
        // marks the copied data to be saved
        fresh.setChanged();
        return fresh;
    }

    // what a sealed group still asks for
    public static Component hint(ServerLevel level, BlockPos from, String group) {
        String base = "block.unbound.sealed.";
        // crucible puzzles give their own hint
        Component trial = CruciblePuzzles.hint(level, from, group);
        if (trial != null) return trial;
        // the first matching block wins, and chunk iteration sets that order; a keystone socket
        // without a key falls through to the next block
        for (PuzzleBlockEntity block : find(level, from, group, block -> !(block instanceof SealedBlock))) {
            net.minecraft.world.level.block.Block kind = block.getBlockState().getBlock();
            if (kind instanceof KeystoneSocketBlock && !block.key().isEmpty())
                return Component.translatable(base + "socket", name(block.key()));
            if (kind instanceof RunePlateBlock) return Component.translatable(base + "runes");
            if (kind instanceof BeamReceiverBlock) return Component.translatable(base + "beam");
            if (kind instanceof BossAltarBlock) return Component.translatable(base + "keeper");
        }
        // an ambush block of the group nearby
        int reach = 24;
        int cx = (from.getX() - reach) >> 4;
        int cxEnd = (from.getX() + reach) >> 4;
        for (int x = cx; x <= cxEnd; x++) {
            for (int z = (from.getZ() - reach) >> 4; z <= (from.getZ() + reach) >> 4; z++) {
                if (!level.getChunkSource().hasChunk(x, z)) continue;
                for (BlockEntity blockEntity : level.getChunk(x, z).getBlockEntities().values()) {
                    if (blockEntity instanceof AmbushBlockEntity echo
                            && group.equals(echo.group())) {
                        return Component.translatable(base + "ambush");
                    }
                }
            }
        }
        // the first living boss guarding this group's lair answers
        for (var boss : level.getEntitiesOfClass(BossCreature.class,
                new AABB(from).inflate(reach),
                creature -> creature.isAlive() && creature.guard() != null && group.equals(creature.guard().lair()))) {
            return Component.translatable(base + "guard", boss.getName());
        }
        return Component.translatable(base + "unknown");
    }

    // whether the stack is the item with this id
    public static boolean matches(ItemStack held, String id) {
        // an empty stack or an empty id never matches
        if (held.isEmpty() || id.isEmpty()) return false;
        return identifier(id).equals(BuiltInRegistries.ITEM.getKey(held.getItem()));
    }

    // display name of the item with this id, or the id itself
    public static Component name(String id) {
        return BuiltInRegistries.ITEM.getOptional(identifier(id))
                .map(item -> new ItemStack(item).getHoverName())
                .orElse(Component.literal(id));
    }

    private static Identifier identifier(String id) {
        // an id with a colon is parsed as written; any other goes through ModCommon.id
        return id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
    }
}
