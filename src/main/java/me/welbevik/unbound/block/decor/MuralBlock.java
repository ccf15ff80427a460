/*
 * Gives each block in a face-connected group of this block a cell number that repeats every size
 * blocks along each axis. The factory picks one of three private subclasses, each supplying a cell
 * property with size cubed values. Placement first gives the default state. onPlace then
 * flood-fills the group, takes its minimum corner as the grid origin, and rewrites the cell of any
 * member whose value is wrong.
 */
package me.welbevik.unbound.block.decor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A block that joins with connected blocks of the same kind into a repeating
 * size x size x size grid. Each block's cell is its position in that grid,
 * counted from the minimum corner of the connected group.
 */
public abstract class MuralBlock extends Block {
    /** Guards the flood fill against pathological builds. */
    private static final int GROUP_LIMIT = 4096;

    protected MuralBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Only sizes 2 to 4 have a matching cell property; any other size throws.
     */
    public static MuralBlock of(int size, BlockBehaviour.Properties properties) {
        return switch (size) {
            case 2 -> new Two(properties);
            case 3 -> new Three(properties);
            case 4 -> new Four(properties);
            default -> throw new IllegalArgumentException("mural size " + size);
        };
    }

    /**
     * The property must cover 0 to size cubed minus one, the largest value cellAt can return.
     */
    protected abstract IntegerProperty cell();

    protected abstract int size();

    /**
     * Encodes the offset from origin, wrapped per axis, as x + n*y + n*n*z. With n = 3 and offset
     * (4, 0, 1), dx = 1, dy = 0, dz = 1, so the cell is 1 + 0 + 9 = 10.
     */
    private int cellAt(BlockPos pos, BlockPos origin) {
        int n = size();
        int dx = Mth.positiveModulo(pos.getX() - origin.getX(), n);
        int dy = Mth.positiveModulo(pos.getY() - origin.getY(), n);
        int dz = Mth.positiveModulo(pos.getZ() - origin.getZ(), n);
        return dx + n * dy + n * n * dz;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(cell());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The cell is assigned in onPlace, once the group is known.
        return defaultBlockState();
    }

    /**
     * On placement the connected group is found by flood fill (up to
     * GROUP_LIMIT blocks), its minimum corner fixes the grid, and every block
     * of the group whose cell differs gets its new cell.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // This returns early when the block was already this kind. The cell rewrites below
        // therefore re-enter onPlace without starting a new fill for each member.
        if (oldState.is(this)) {
            return;
        }
        Set<BlockPos> group = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        // The immutable copies keep set lookups stable even if the caller passed a mutable
        // position.
        group.add(pos.immutable());
        frontier.add(pos.immutable());
        int minX = pos.getX(), minY = pos.getY(), minZ = pos.getZ();
        // The limit is checked once per polled block, so the group can end up to five blocks past
        // GROUP_LIMIT. In a larger build, the origin then comes only from the part reached.
        while (!frontier.isEmpty() && group.size() < GROUP_LIMIT) {
            BlockPos next = frontier.poll();
            // Only the six face neighbours connect; edge and corner contact does not.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = next.relative(direction);
                if (!group.contains(neighbor) && level.getBlockState(neighbor).is(this)) {
                    group.add(neighbor);
                    frontier.add(neighbor);
                    minX = Math.min(minX, neighbor.getX());
                    minY = Math.min(minY, neighbor.getY());
                    minZ = Math.min(minZ, neighbor.getZ());
                }
            }
        }
        BlockPos origin = new BlockPos(minX, minY, minZ);
        for (BlockPos member : group) {
            // The placed block's state comes from the argument; the other members are read from
            // the level.
            BlockState memberState = member.equals(pos) ? state : level.getBlockState(member);
            int section = cellAt(member, origin);
            // Only cells that differ are written, so a group already in order costs no block
            // updates.
            if (memberState.is(this) && memberState.getValue(cell()) != section) {
                // UPDATE_CLIENTS syncs the new cell to clients without notifying neighbours.
                level.setBlock(member, memberState.setValue(cell(), section), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static final class Two extends MuralBlock {
        /**
         * 8 values, 2 cubed.
         */
        private static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 7);

        Two(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected IntegerProperty cell() { return CELL; }

        @Override
        protected int size() { return 2; }
    }

    private static final class Three extends MuralBlock {
        /**
         * 27 values, 3 cubed.
         */
        private static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 26);

        Three(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected IntegerProperty cell() { return CELL; }

        @Override
        protected int size() { return 3; }
    }

    private static final class Four extends MuralBlock {
        /**
         * 64 values, 4 cubed.
         */
        private static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 63);

        Four(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected IntegerProperty cell() { return CELL; }

        @Override
        protected int size() { return 4; }
    }
}
