package me.welbevik.unbound.block.decor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import me.welbevik.unbound.registry.ModFarDecor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Connected glass that picks a frame part from the runs of glass around it, and inside a world can show a 1x1, 2x2 or
 * 3x3 tile spread over a square of panes.
 */
public final class SheerGlassBlock extends TransparentBlock
{
    /** Far-decor world this pane shows; 0 shows plain frames only. See {@link ModFarDecor#WORLDS}. */
    public static final IntegerProperty WORLD = IntegerProperty.create("world", 0, ModFarDecor.WORLDS.size());

    // tile slots: 0 no tile, 1 the 1x1 tile, 2-5 the cells of a 2x2 tile, 6-14 the cells of a 3x3 tile
    private static final int TILES = 15;

    // edge flags: the cell sits at that end of its run
    private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;

    /**
     * Filled by parts() on the next line, so it must stay declared above COUNT; PART in turn needs
     * COUNT.
     */
    private static final int[][] PARTS = new int[TILES][16]; // part index per tile slot and edge mask, -1 where unused
    private static final int COUNT = parts();
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, COUNT - 1);

    // longest run counted in each direction
    private static final int REACH = 16;

    public SheerGlassBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(WORLD, 0).setValue(PART, PARTS[1][15]));
    }

    /**
     * Numbers every allowed (slot, mask) pair in order. Slot 0 takes all 16 masks, the 1x1 slot 9,
     * the four 2x2 cells 4 each and the 3x3 cells 25 in all, so COUNT is 66 and PART runs 0 to 65.
     */
    private static int parts()
    {
        int count = 0;
        for (int pos = 0; pos < TILES; ++pos) {
            int size = pos == 0 ? 0 : pos == 1 ? 1 : pos < 6 ? 2 : 3;
            int col = pos < 6 ? (pos - 2) % 2 : (pos - 6) % 3;
            int row = pos < 6 ? (pos - 2) / 2 : (pos - 6) / 3;
            for (int mask = 0; mask < 16; ++mask)
                PARTS[pos][mask] = size == 0 || along(size, size == 1 ? 0 : col, (mask & LEFT) != 0, (mask & RIGHT) != 0)
                        && along(size, size == 1 ? 0 : row, (mask & TOP) != 0, (mask & BOTTOM) != 0) ? count++ : -1;
        }
        return count;
    }

    // whether a cell at this column/row of a tile may carry these two edge flags
    private static boolean along(int size, int edge, boolean a, boolean b)
    {
        // A single-cell tile refuses only the far-end flag without the near-end one.
        if (size == 1)
            return a || !b;
        // First column or row may touch the near end but not the far one, the last one the
        // reverse, a middle one neither.
        if (edge == 0)
            return !b;
        if (edge == size - 1)
            return !a;
        return !a && !b;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(WORLD, PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        return layout(context.getLevel(), context.getClickedPos(), ModFarDecor.world(context.getLevel().dimension()));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving)
    {
        // Changes between states of this block, including the setBlock calls made by layout
        // passes, are skipped here, so relayout never sets itself off again.
        if (!oldState.is(this) && !level.isClientSide()) {
            BlockState shaped = layout(level, pos, state.getValue(WORLD));
            // BlockStates are shared instances, so identity tells whether anything changed; flag 2
            // sends it to clients without neighbour updates, since relayout does that work itself.
            if (shaped != state)
                level.setBlock(pos, shaped, Block.UPDATE_CLIENTS);
            relayout(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving)
    {
        relayout(level, pos);
    }

    // re-lays out the glass along every run through pos, plus a small band around it, since their runs may have changed
    private void relayout(Level level, BlockPos pos)
    {
        // A cell reached from several directions is laid out once.
        LongOpenHashSet seen = new LongOpenHashSet();
        BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (Direction run : Direction.values()) {
            // a and b are the two axes across the run: UP and SOUTH for X, EAST and SOUTH for Y,
            // EAST and UP for Z.
            Direction a = run.getAxis() == Direction.Axis.X ? Direction.UP : Direction.EAST;
            Direction b = run.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.SOUTH;
            origin.set(pos);
            // r = 0 takes pos itself without moving; after that the walk stops at the first
            // non-glass cell or after 2 * REACH = 32 steps.
            for (int r = 0; r <= 2 * REACH && (r == 0 || glass(level, origin.move(run))); ++r)
                for (int da = -(REACH / 8); da <= REACH / 8; ++da)
                    for (int db = -(REACH / 8); db <= REACH / 8; ++db) {
                        cell.set(
                                origin.getX() + a.getStepX() * da + b.getStepX() * db,
                                origin.getY() + a.getStepY() * da + b.getStepY() * db,
                                origin.getZ() + a.getStepZ() * da + b.getStepZ() * db);
                        // pos is skipped: onPlace lays it out itself, and after removal it is no
                        // longer glass.
                        if (cell.equals(pos) || !seen.add(cell.asLong()))
                            continue;
                        BlockState current = level.getBlockState(cell);
                        if (current.is(this)) {
                            BlockState shaped = layout(level, cell, current.getValue(WORLD));
                            if (shaped != current)
                                level.setBlock(cell, shaped, Block.UPDATE_CLIENTS);
                        }
                    }
        }
    }

    private BlockState layout(BlockGetter level, BlockPos pos, int world)
    {
        boolean x = glass(level, pos.west()) || glass(level, pos.east()),
                y = glass(level, pos.above()) || glass(level, pos.below()),
                z = glass(level, pos.north()) || glass(level, pos.south());

        // pick the plane of the pane: flat in X/Z when there is no vertical neighbour, otherwise upright along the longer
        // horizontal run
        Direction along = Direction.EAST, vertical = Direction.DOWN;
        // Flat only with neighbours on both horizontal axes and none above or below; otherwise
        // upright, along Z only when Z has a neighbour and X has none or the Z run is strictly
        // longer, so ties stay along X.
        if (x && z && !y)
            vertical = Direction.SOUTH;
        else if (z && (!x || run(level, pos, Direction.NORTH) + run(level, pos, Direction.SOUTH)
                > run(level, pos, Direction.WEST) + run(level, pos, Direction.EAST)))
            along = Direction.NORTH;

        // l and d count glass before this cell, r and u are whole run lengths including it; each
        // side is capped at REACH, so a run counts at most 33.
        int l = run(level, pos, along.getOpposite()), r = l + 1 + run(level, pos, along),
                d = run(level, pos, vertical.getOpposite()), u = d + 1 + run(level, pos, vertical);
        // mark which ends of both runs this cell sits on
        int flags = (l == 0 ? LEFT : 0) | (l == r - 1 ? RIGHT : 0) | (d == 0 ? TOP : 0) | (d == u - 1 ? BOTTOM : 0);

        int size = 0, lx = 0, ly = 0;
        if (world > 0) {
            // The tile is centred in both runs. A run of 5 with l = 2 gives size 3 and lx = 2 - (5
            // - 3) / 2 = 1, the middle column; l = 0 gives lx = -1, so that cell stays a plain
            // frame.
            size = Math.min(3, Math.min(r, u));
            lx = l - (r - size) / 2;
            ly = d - (u - size) / 2;
            if (lx < 0 || lx >= size || ly < 0 || ly >= size || !whole(level, pos, along, vertical, size, lx, ly))
                size = 0;
        }

        int frame = size == 0 ? 0 : size == 1 ? 1 : size == 2 ? 2 + ly * 2 + lx : 6 + ly * 3 + lx;
        // Slot 0 has a part for all 16 masks, so the fallback is never -1.
        int part = PARTS[frame][flags] >= 0 ? PARTS[frame][flags] : PARTS[0][flags];
        return defaultBlockState().setValue(WORLD, world).setValue(PART, part);
    }

    // true when every other cell of the size x size square around pos is glass and places itself in the same square
    private boolean whole(BlockGetter level, BlockPos pos, Direction along, Direction vertical, int size, int lx, int ly)
    {
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int x = 0; x < size; ++x)
            for (int y = 0; y < size; ++y) {
                if (x == lx && y == ly)
                    continue;
                cell.set(
                        pos.getX() + along.getStepX() * (x - lx) + vertical.getStepX() * (y - ly),
                        pos.getY() + along.getStepY() * (x - lx) + vertical.getStepY() * (y - ly),
                        pos.getZ() + along.getStepZ() * (x - lx) + vertical.getStepZ() * (y - ly));
                if (!glass(level, cell))
                    return false;
                int l = run(level, cell, along.getOpposite()), r = l + 1 + run(level, cell, along),
                        d = run(level, cell, vertical.getOpposite()), u = d + 1 + run(level, cell, vertical);
                // Each other cell is measured in this cell's plane and must work out the same size
                // and its own place in the square, or no cell of it shows a tile.
                if (Math.min(3, Math.min(r, u)) != size || l - (r - size) / 2 != x || d - (u - size) / 2 != y)
                    return false;
            }
        return true;
    }

    private boolean glass(BlockGetter level, BlockPos pos)
    {
        return level.getBlockState(pos).is(this);
    }

    /**
     * Counts glass past pos, not pos itself, stopping at REACH = 16.
     */
    private int run(BlockGetter level, BlockPos pos, Direction direction)
    {
        BlockPos.MutableBlockPos cursor = pos.mutable();
        int count = 0;
        while (count < REACH && glass(level, cursor.move(direction)))
            ++count;
        return count;
    }
}
