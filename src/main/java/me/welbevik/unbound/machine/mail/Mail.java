package me.welbevik.unbound.machine.mail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.machine.storage.Depot;
import me.welbevik.unbound.machine.storage.Depots;
import me.welbevik.unbound.machine.storage.StorageNode;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The live tube network of one level. Paths are cached per origin and
 * dropped whenever a station joins or leaves, or on {@link #rewire}.
 */
public final class Mail {
    /** A path as its corners, in order, and its length in blocks. */
    public record Route(List<BlockPos> corners, int length) {}

    /**
     * Per-origin search result: parent links for walking paths back, distances to reached
     * stations, and routes built from them on demand.
     */
    private static final class Tree {
        private final Map<BlockPos, BlockPos> parent = new HashMap<>();
        private final Map<BlockPos, Integer> reached = new HashMap<>();
        private final Map<BlockPos, Route> routes = new HashMap<>();
    }

    /**
     * Weak keys so an unloaded level does not keep its network alive; forget drops it right away.
     */
    private static final Map<ServerLevel, Mail> ALL = new WeakHashMap<>();
    /** Bound on the tubes walked per tree. */
    private static final int LONGEST = 4096;

    private final Map<BlockPos, MailStationBlockEntity> stations = new HashMap<>();
    private final Map<BlockPos, Tree> trees = new HashMap<>();
    /** {second, seen, lastSeen} per player, for capping particle traffic. */
    private final Map<ServerPlayer, long[]> shown = new WeakHashMap<>();
    /** How many carriers per second one player is shown before sampling. */
    private static final int SHOWN_A_SECOND = 24;

    private Mail() {}

    public static Mail of(ServerLevel level) {
        return ALL.computeIfAbsent(level, k -> new Mail());
    }

    public void join(MailStationBlockEntity station) {
        // put returns the previous entry, so re-joining the same entity keeps the cached paths,
        // while a new or replacing station clears them.
        if (stations.put(station.getBlockPos().immutable(), station) != station) {
            trees.clear();
        }
    }

    public void leave(MailStationBlockEntity station) {
        // Two-argument remove only acts if this very station is still mapped here, so a stale
        // entity leaving cannot evict its replacement.
        if (stations.remove(station.getBlockPos(), station)) {
            trees.clear();
        }
    }

    public static void rewire(ServerLevel level) {
        var mail = ALL.get(level);
        if (mail != null) {
            mail.trees.clear();
        }
    }

    public @Nullable MailStationBlockEntity station(BlockPos pos) {
        return stations.get(pos);
    }

    public static void forget(ServerLevel level) {
        ALL.remove(level);
    }

    /** Whether this player should see one more carrier pass, sampled once a second. */
    public boolean shows(ServerPlayer player, long now, RandomSource random) {
        // {second start, seen this second, seen last second}: the busier of
        // the two seconds sets how strongly passes are thinned out.
        var count = shown.computeIfAbsent(player, p -> new long[] {now, 0, 0});
        // Seconds are 20 ticks; after a gap of 40 or more ticks the previous second counts as
        // empty.
        if (now - count[0] >= 20) {
            count[2] = now - count[0] >= 40 ? 0 : count[1];
            count[1] = 0;
            count[0] = now;
        }
        count[1]++;
        long seen = Math.max(count[1], count[2]);
        // Past the cap each pass shows with chance about 24 in seen, e.g. 48 seen gives roughly
        // half.
        return seen <= SHOWN_A_SECOND || random.nextFloat() * seen < SHOWN_A_SECOND;
    }

    /**
     * Breadth-first from origin, so every reached station gets its shortest tube distance; depth
     * doubles as the visited set and holds origin so it never reaches itself.
     */
    private Tree tree(ServerLevel level, BlockPos origin) {
        var cached = trees.get(origin);
        if (cached != null) {
            return cached;
        }
        var tree = new Tree();
        var queue = new ArrayDeque<BlockPos>();
        var depth = new HashMap<BlockPos, Integer>();
        queue.add(origin);
        depth.put(origin, 0);
        int walked = 0;
        while (!queue.isEmpty()) {
            var at = queue.poll();
            int d = depth.get(at);
            for (var dir : Direction.values()) {
                var next = at.relative(dir);
                if (depth.containsKey(next)) {
                    continue;
                }
                // A station beside the origin gets no depth here, so it can still be reached later
                // through a tube.
                if (stations.containsKey(next)) {
                    // A station is an endpoint and is not expanded; stations
                    // directly beside the origin are not reached from it.
                    if (!at.equals(origin)) {
                        depth.put(next, d + 1);
                        tree.parent.put(next, at);
                        tree.reached.put(next, d + 1);
                    }
                } else if (walked < LONGEST && level.isLoaded(next)
                        && level.getBlockState(next).getBlock() instanceof MailTubeBlock) {
                    walked++;
                    var tube = next.immutable();
                    depth.put(tube, d + 1);
                    tree.parent.put(tube, at);
                    queue.add(tube);
                }
            }
        }
        trees.put(origin.immutable(), tree);
        return tree;
    }

    /** Whether any station at all is reachable from here. */
    public boolean connected(ServerLevel level, BlockPos origin) {
        return !tree(level, origin).reached.isEmpty();
    }

    public List<MailStationBlockEntity> peers(ServerLevel level, BlockPos origin) {
        var out = new ArrayList<MailStationBlockEntity>();
        for (var pos : tree(level, origin).reached.keySet()) {
            var st = stations.get(pos);
            if (st != null && !st.isRemoved()) {
                out.add(st);
            }
        }
        return out;
    }

    /** Carrier distance in blocks, -1 if this place cannot reach that one. */
    public int distance(ServerLevel level, BlockPos from, BlockPos to) {
        return tree(level, from).reached.getOrDefault(to, -1);
    }

    /** Where the pipe runs: one corner per stretch between two turns. */
    public @Nullable Route route(ServerLevel level, BlockPos from, BlockPos to) {
        var tree = tree(level, from);
        var length = tree.reached.get(to);
        if (length == null) {
            return null;
        }
        // Routes are cached inside the tree and so are dropped with it.
        return tree.routes.computeIfAbsent(to.immutable(), end -> {
            var path = new ArrayList<BlockPos>();
            // Follows parent links from the end back to origin, where the chain stops.
            for (BlockPos at = end; at != null; at = tree.parent.get(at)) {
                path.add(at);
            }
            var corners = new ArrayList<BlockPos>();
            // Walks origin to end; e.g. origin (0,0,0), tubes (1,0,0), (2,0,0), (2,1,0), end
            // (2,2,0) gives corners origin, (2,0,0), end.
            for (int i = path.size() - 1; i >= 0; i--) {
                var at = path.get(i);
                // The ends are always corners; in between only where it turns.
                if (i == 0 || i == path.size() - 1
                        || !path.get(i + 1).subtract(at).equals(
                                at.subtract(path.get(i - 1)))) {
                    corners.add(at);
                }
            }
            return new Route(List.copyOf(corners), length);
        });
    }

    public @Nullable MailStationBlockEntity destination(ServerLevel level, MailStationBlockEntity from, ItemStack stack) {
        var tree = tree(level, from.getBlockPos());
        MailStationBlockEntity best = null;
        int bestScore = Integer.MIN_VALUE;
        for (var entry : tree.reached.entrySet()) {
            var st = stations.get(entry.getKey());
            if (st == null || st.isRemoved() || !st.accepts(stack)) {
                continue;
            }
            // Priority first, then filtered stations, then the nearest one.
            int score = st.priority() * 100000 + (st.filtered() ? 50000 : 0) - Math.min(49999, entry.getValue());
            // Room is checked only for a would-be winner; equal scores keep whichever came first
            // in map order.
            if (score > bestScore && st.room(level, stack) > 0) {
                best = st;
                bestScore = score;
            }
        }
        return best;
    }

    /** Orders {@code count} of a kind from the first serving peer that holds any; returns the count ordered or 0. */
    public int request(ServerLevel level, MailStationBlockEntity from, Predicate<ItemStack> kind, int count) {
        for (var peer : peers(level, from.getBlockPos())) {
            if (!peer.serves()) {
                continue;
            }
            for (var port : peer.ports(level)) {
                var stack = port.find(kind);
                if (!stack.isEmpty() && port.extract(stack, 1, true) > 0) {
                    peer.order(stack, count, from.getBlockPos());
                    // Reports the full count as ordered, not as delivered.
                    return count;
                }
            }
        }
        return 0;
    }

    /** The station a network reaches through this storage, if any serves it. */
    public @Nullable MailStationBlockEntity serving(Depot depot) {
        // The first serving station found next to any depot block wins.
        for (var at : depot.blocks()) {
            for (var dir : Direction.values()) {
                var st = stations.get(at.relative(dir));
                if (st != null && !st.isRemoved() && st.serves()) {
                    return st;
                }
            }
        }
        return null;
    }

    /**
     * The item port at a position, from the side it is seen from; null if
     * the position is not loaded.
     */
    public static @Nullable ItemPort port(ServerLevel level, BlockPos pos, Direction face) {
        return level.isLoaded(pos) ? port(level, pos, face, level.getBlockEntity(pos)) : null;
    }

    /**
     * The same port, for callers that already hold the block entity there.
     * Storage nodes resolve through their depot, anything else through the
     * platform's item handling.
     */
    static @Nullable ItemPort port(ServerLevel level, BlockPos pos, Direction face, @Nullable BlockEntity touched) {
        // Storage nodes are answered by their depot, regardless of face.
        if (touched instanceof StorageNode) {
            var net = Depots.of(level);
            return net.at(pos);
        }
        return Services.ITEMS.port(level, pos, face);
    }
}
