package me.welbevik.unbound.machine.storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * reconciles which cells and terminals share one inventory: adjacent storage
 * nodes form one network, rebuilt lazily once something marks the books stale
 */
public final class Depots {

    /**
     * levels are weak keys, so the books can go once the level itself does
     */
    private static final Map<ServerLevel, Depots> ALL = new WeakHashMap<>();

    /** the cell cap of a network with no terminal reaching any cells */
    private static final int BARE = 12;

    private final Map<BlockPos, StorageNode> nodes = new HashMap<>();
    private final Map<BlockPos, Depot> depots = new HashMap<>();
    private boolean stale = true;

    private Depots() {
    }

    public static Depots of(ServerLevel level) {
        return ALL.computeIfAbsent(level, l -> new Depots());
    }

    public void join(StorageNode node) {
        // a re-join by the same node leaves the books as they are; only a new or replaced node
        // marks them stale
        if (nodes.put(node.nodePos().immutable(), node) != node) stale = true;
    }

    // only removes the entry while it still maps to this node
    public void leave(StorageNode node) {
        // a newer node already keyed at this position is left in place
        if (nodes.remove(node.nodePos(), node)) stale = true;
    }

    /** drops a level's books */
    public static void forget(ServerLevel level) {
        ALL.remove(level);
    }

    /** marks the books stale so the next lookup rebuilds them */
    public void rewire() {
        stale = true;
    }

    public @Nullable Depot at(BlockPos node) {
        // many joins in one tick cost one rebuild at the next lookup
        if (stale) rebuild();
        return depots.get(node);
    }

    // retires every depot and regroups the nodes into connected networks
    private void rebuild() {
        stale = false;
        // one depot is mapped under many positions, so the set retires each only once
        new HashSet<>(depots.values()).forEach(Depot::retire);
        depots.clear();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos start : nodes.keySet()) {
            if (seen.contains(start)) continue;
            List<BlockPos> component = cluster(start);
            seen.addAll(component);

            // the terminal with the largest reach sets the network's cell cap
            BlockPos best = start;
            int cap = 0;
            List<BlockPos> terminals = new ArrayList<>();
            for (BlockPos pos : component) {
                StorageNode member = nodes.get(pos);
                // nodes with no reach, such as cells, are not terminals
                if (member.cellReach() <= 0) continue;
                terminals.add(pos);
                if (member.cellReach() > cap) {
                    cap = member.cellReach();
                    best = pos;
                }
            }
            if (cap <= 0) cap = BARE;

            // cells are taken nearest the best terminal first, the ones past
            // the cap only count as beyond
            List<StorageCellBlockEntity> members = new ArrayList<>();
            int beyond = 0;
            // walked again from the best terminal so the breadth-first order puts its nearest
            // cells first; cells past the cap get no depot and no entry, so at() answers null for
            // them
            for (BlockPos pos : best.equals(start) ? component : cluster(best)) {
                if (!(nodes.get(pos) instanceof StorageCellBlockEntity cell)) continue;
                if (members.size() < cap) members.add(cell);
                else beyond++;
            }

            Depot depot = new Depot(members, terminals, beyond);
            members.forEach(cell -> {
                cell.depot(depot);
                depots.put(cell.getBlockPos(), depot);
            });
            // terminals are mapped even when the network has no cells
            terminals.forEach(pos -> depots.put(pos, depot));
        }
    }

    /**
     * breadth-first over the six faces, so nearer nodes come earlier in the list
     */
    private List<BlockPos> cluster(BlockPos start) {
        List<BlockPos> component = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            component.add(current);
            for (Direction dir : Direction.values()) {
                BlockPos next = current.relative(dir);
                if (nodes.containsKey(next) && seen.add(next)) queue.add(next);
            }
        }
        return component;
    }
}
