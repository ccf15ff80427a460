package me.welbevik.unbound.machine.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import me.welbevik.unbound.machine.mail.ItemPort;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * one network's pool of cells, indexed once and kept live: the index updates as
 * contents flow through the cells
 */
public final class Depot implements ItemPort {

    /**
     * the order matters: insert files new items into cells front to back and extract drains back
     * to front; Depots builds the list nearest the best terminal first
     */
    private final List<StorageCellBlockEntity> cells;
    private final List<BlockPos> terminals;
    private final int beyond;

    /**
     * one item's running count summed over every cell of the pool
     */
    private static final class Line {
        private long count;
        // the version this line last changed in, for the sync delta
        private long stamp;
    }

    private final Map<ItemKey, Line> index = new LinkedHashMap<>();

    // versioned so a screen can pull only what changed since it last looked
    private long version = 1;
    /**
     * the sum of the cell totals, moved by noted alongside the lines
     */
    private long total;

    private boolean alive = true;

    /**
     * built only by Depots on rebuild, indexing the cells' live contents once
     */
    Depot(List<StorageCellBlockEntity> cells, List<BlockPos> terminals, int beyond) {
        this.cells = cells;
        this.terminals = terminals;
        this.beyond = beyond;
        for (StorageCellBlockEntity cell : cells) {
            // a key held by two cells gets one line with the sum, so 100 in one and 30 in another
            // index as 130
            cell.contents().forEach((key, amount) -> line(key).count += amount);
            total += cell.total();
        }
        // everything indexed now belongs to the first version, what a fresh view pulls
        index.values().forEach(line -> line.stamp = version);
    }

    private Line line(ItemKey key) {
        return index.computeIfAbsent(key, k -> new Line());
    }

    /**
     * called by a cell after a real move, never a simulated one; each call takes a new version, so
     * a view that last looked at version v sees this line
     */
    void noted(ItemKey key, int delta) {
        Line line = line(key);
        // clamped so neither a line nor the total ever reads below 0
        line.count = Math.max(0, line.count + delta);
        line.stamp = ++version;
        total = Math.max(0, total + delta);
    }

    /** detaches every cell from this depot */
    void retire() {
        alive = false;
        // cleared cells stop reporting their moves into this retired index
        cells.forEach(cell -> cell.depot(null));
    }

    /** whether this depot is still current, a rebuild retires it */
    public boolean alive() {
        return alive;
    }

    public long version() {
        return version;
    }

    public int cells() {
        return cells.size();
    }

    /** cells of this network left out past the cell cap */
    public int beyond() {
        return beyond;
    }

    public List<BlockPos> terminals() {
        return terminals;
    }

    /** every position the depot holds: its terminals and its cells */
    public List<BlockPos> blocks() {
        List<BlockPos> all = new ArrayList<>(terminals);
        cells.forEach(cell -> all.add(cell.getBlockPos()));
        return all;
    }

    public long total() {
        return total;
    }

    public long volume() {
        long volume = 0;
        for (StorageCellBlockEntity cell : cells) volume += cell.volume();
        return volume;
    }

    /** distinct items held */
    public int types() {
        int types = 0;
        for (Line line : index.values()) {
            if (line.count > 0) types++;
        }
        return types;
    }

    public int maxTypes() {
        int max = 0;
        for (StorageCellBlockEntity cell : cells) max += cell.maxTypes();
        return max;
    }

    /** how much of one item the pool holds, 0 if none */
    public long count(ItemKey key) {
        Line line = index.get(key);
        return line == null ? 0 : line.count;
    }

    /** walks what changed since a version */
    public void changes(long since, BiConsumer<ItemKey, Long> out) {
        // emptied lines stay in the index, so a view that saw them learns they dropped to 0
        index.forEach((item, line) -> {
            if (line.stamp <= since) return;
            // a fresh view only wants what is there, not the gone lines it never saw
            if (since <= 0 && line.count <= 0) return;
            out.accept(item, line.count);
        });
    }

    /**
     * files into the cells already holding it first, then into cells that hold
     * none of it, stopping when everything is placed
     */
    public int insert(ItemKey key, int amount, boolean simulate) {
        // cells that already hold the key go first, so one item takes no new type slot while an
        // existing one has room
        int left = amount;
        for (StorageCellBlockEntity cell : cells) {
            if (left <= 0) break;
            if (cell.count(key) > 0) left -= cell.insert(key, left, simulate);
        }
        // in a real insert the first pass only adds to cells that already held the key, so this
        // set is the same before and after it
        List<StorageCellBlockEntity> rest = new ArrayList<>();
        for (StorageCellBlockEntity cell : cells) {
            if (cell.count(key) == 0) rest.add(cell);
        }
        for (StorageCellBlockEntity cell : rest) {
            if (left <= 0) break;
            left -= cell.insert(key, left, simulate);
        }
        // what was placed; 0 when no cell takes any
        return amount - left;
    }

    /** drains from the last cell backward */
    public int extract(ItemKey key, int amount, boolean simulate) {
        int left = amount;
        // the reverse of the order insert opens new cells in
        for (int i = cells.size() - 1; i >= 0 && left > 0; i--) {
            left -= cells.get(i).extract(key, left, simulate);
        }
        return amount - left;
    }

    @Override
    public List<ItemStack> offers(int max) {
        List<ItemStack> offers = new ArrayList<>();
        for (Map.Entry<ItemKey, Line> line : index.entrySet()) {
            if (offers.size() >= max) break;
            if (line.getValue().count <= 0) continue;
            ItemStack proto = line.getKey().proto();
            offers.add(line.getKey().stack((int) Math.min(proto.getMaxStackSize(), line.getValue().count)));
        }
        return offers;
    }

    @Override
    public ItemStack find(Predicate<ItemStack> match) {
        for (Map.Entry<ItemKey, Line> line : index.entrySet()) {
            if (line.getValue().count <= 0) continue;
            if (match.test(line.getKey().proto())) {
                return line.getKey().stack((int) Math.min(line.getKey().proto().getMaxStackSize(), line.getValue().count));
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int extract(ItemStack item, int amount, boolean simulate) {
        // an empty stack moves nothing and never reaches the index
        return item.isEmpty() ? 0 : extract(ItemKey.of(item), amount, simulate);
    }

    @Override
    public int insert(ItemStack item, boolean simulate) {
        return item.isEmpty() ? 0 : insert(ItemKey.of(item), item.getCount(), simulate);
    }
}
