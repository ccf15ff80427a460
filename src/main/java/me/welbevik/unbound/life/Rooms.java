package me.welbevik.unbound.life;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.airlock.AirlockBlock;
import me.welbevik.unbound.block.airlock.AirlockPartBlock;
import me.welbevik.unbound.machine.air.VentBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The connected volumes of breathable air the room system reasons about.
 *
 * <p>Rooms are flood-filled from a seed position and cached per level for a short while, keyed by the seed and,
 * for sealed rooms, by every vent found on their edge.
 */
public final class Rooms {
    public static final TagKey<Block> AIRTIGHT = TagKey.create(Registries.BLOCK, ModCommon.id("airtight"));

    /**
     * A cached room is trusted for fewer than this many game ticks after its scan.
     */
    private static final int FRESH = 40;
    /**
     * Weak keys let an unloaded level be collected along with its cached rooms.
     */
    private static final Map<ServerLevel, Rooms> ALL = new WeakHashMap<>();

    private final Map<BlockPos, Room> rooms = new HashMap<>();

    private Rooms() {}

    public static Rooms of(ServerLevel level) {
        return ALL.computeIfAbsent(level, key -> new Rooms());
    }

    /** Gets or scans the room containing {@code pos}, fresh enough to trust. */
    public Room around(ServerLevel level, BlockPos pos, int limit) {
        Room room = rooms.get(pos);
        long now = level.getGameTime();
        // A scan stamped later than the current game time is not trusted, so a clock that moved
        // backwards forces a rescan.
        if (room != null && now - room.seen < FRESH && room.seen <= now) return room;

        Room scanned = scan(level, pos, limit);
        // The key is made immutable because callers may pass a mutable position, and a changed key
        // would be lost in the map.
        rooms.put(pos.immutable(), scanned);
        // Only a sealed room is shared with every vent on its edge, so any of those vents reuses
        // this scan. A leaking room is cached under its seed alone.
        if (scanned.sealed) for (BlockPos vent : scanned.vents) rooms.put(vent, scanned);
        return scanned;
    }

    /** Forgets the cached room at {@code pos} so the next call rescans it. */
    public void forget(BlockPos pos) {
        // This removes only this key. Other vents that share the room keep it until it goes stale.
        rooms.remove(pos);
    }

    /** Floods the connected breathable cells outward, stopping at anything airtight. */
    private static Room scan(ServerLevel level, BlockPos start, int limit) {
        LongSet cells = new LongOpenHashSet();
        List<BlockPos> vents = new ArrayList<>();
        // The seed counts as a vent and is never added to the cells.
        vents.add(start.immutable());

        LongSet visited = new LongOpenHashSet();
        visited.add(start.asLong());
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start.asLong());

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos into = new BlockPos.MutableBlockPos();
        boolean sealed = true;

        scanning:
        while (!queue.isEmpty() && sealed) {
            cursor.set(queue.dequeueLong());
            for (Direction direction : Direction.values()) {
                into.setWithOffset(cursor, direction);
                // Every neighbour, airtight blocks and vents included, is checked only once. This
                // keeps each vent listed once.
                if (!visited.add(into.asLong())) continue;

                // leaving the build height or reaching unloaded space counts as a leak
                if (level.isOutsideBuildHeight(into) || !level.isLoaded(into)) {
                    sealed = false;
                    break scanning;
                }
                // Vents bound the room. They are recorded, but air is not flooded through them.
                if (level.getBlockEntity(into) instanceof VentBlockEntity) {
                    vents.add(into.immutable());
                    continue;
                }
                if (airtight(level, into, level.getBlockState(into))) continue;

                cells.add(into.asLong());
                queue.enqueue(into.asLong());
                // Going past the limit marks the room as leaking. With a limit of 100, the 101st
                // cell ends the scan, and the partial cells are still returned.
                if (cells.size() > limit) {
                    sealed = false;
                    break scanning;
                }
            }
        }
        return new Room(cells, vents, sealed, level.getGameTime());
    }

    /**
     * An airtight block as the room system reads it: closed airlocks, tagged blocks, and full collision blocks other
     * than leaves.
     */
    public static boolean airtight(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) return false;
        // Airlocks are checked before the tag so their open state always decides. Part blocks must
        // carry the OPEN property, or getValue throws.
        if (state.getBlock() instanceof AirlockBlock || state.getBlock() instanceof AirlockPartBlock) {
            return !state.getValue(AirlockBlock.OPEN);
        }
        if (state.is(AIRTIGHT)) return true;
        // Leaves have full collision but still let air through.
        return state.isCollisionShapeFullBlock(level, pos) && !state.is(BlockTags.LEAVES);
    }

    /**
     * A connected volume of breathable space, as seen from one of its Vents.
     *
     * @param cells the breathable cells, as packed block positions
     * @param vents the Vents around the edge, including the seed
     * @param sealed whether the scan stayed inside loaded space, the build height and the size limit
     * @param seen the game time of the scan
     */
    public record Room(LongSet cells, List<BlockPos> vents, boolean sealed, long seen) {
        /**
         * This counts breathable cells only, not the seed or any vent.
         */
        public int volume() {
            return cells.size();
        }
    }
}
