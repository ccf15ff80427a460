/*
 * Records blocks that events place in a level, each with its position, block id, melt tick and
 * owning event, and persists them as level saved data. place() sets and records a block. The
 * static tick() runs two jobs: every 20 ticks it pulls forward the melt tick of entries whose
 * event Events.find no longer returns, and once game time reaches due it removes at most 24 due
 * entries per call. A separate per-site integer map is kept through base/setBase and cleared once
 * no blocks remain.
 */
package me.welbevik.unbound.event.hook;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

/**
 * Temporary blocks placed by gas giant events. They are stored so they can
 * melt away gradually once their event has ended, and a cell is only cleared
 * while it still holds the placed block.
 */
public final class GasGiantsFormations extends SavedData {
    /**
     * Immutable record, so changing until means replacing the list element, as expireStopped does.
     * pos is a packed BlockPos long, and until is the game tick from which the entry may melt.
     */
    private record Entry(long pos, String block, long until, String event) {}

    /**
     * Stores block and event strings as palettes of distinct values plus parallel index streams.
     * For example, blocks [a, b, a] are saved as palette [a, b] and indices [0, 1, 0]. The pos and
     * until streams stay parallel to them.
     */
    private static final Codec<GasGiantsFormations> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("blocks").forGetter(d -> d.palette(Entry::block)),
            Codec.STRING.listOf().fieldOf("events").forGetter(d -> d.palette(Entry::event)),
            Codec.LONG_STREAM.fieldOf("pos").forGetter(d -> d.placed.stream().mapToLong(Entry::pos)),
            Codec.INT_STREAM.fieldOf("block").forGetter(d -> d.indices(Entry::block)),
            Codec.LONG_STREAM.fieldOf("until").forGetter(d -> d.placed.stream().mapToLong(Entry::until)),
            Codec.INT_STREAM.fieldOf("event").forGetter(d -> d.indices(Entry::event)),
            // Per-site base values, kept across reloads.
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("sites").forGetter(d -> d.sites)
    ).apply(i, GasGiantsFormations::load));
    /**
     * of() uses computeIfAbsent, which creates an empty instance through the private constructor.
     * tick() uses get, which creates nothing.
     */
    private static final SavedDataType<GasGiantsFormations> TYPE = new SavedDataType<>(
            ModCommon.id("gas_giants_formations"), GasGiantsFormations::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Cap on entries removed per melt call. With 30 entries due at once, 24 go this tick and 6 on
     * the next.
     */
    private static final int MELT_PER_TICK = 24;

    /**
     * In insertion order. melt walks it from the end, so the newest due entries go first.
     */
    private final List<Entry> placed = new ArrayList<>();
    private final Map<String, Integer> sites = new HashMap<>();
    /**
     * Earliest tick at which melt may have work. Long.MAX_VALUE means none is scheduled. place,
     * expireStopped and load only ever lower it or recompute it from the entries.
     */
    private long due = Long.MAX_VALUE;

    public static final int SKIPPED = Integer.MIN_VALUE;

    private GasGiantsFormations() {
    }

    private static GasGiantsFormations load(List<String> blocks, List<String> events,
            LongStream positions, IntStream blockIds, LongStream untils, IntStream eventIds,
            Map<String, Integer> sitePositions) {
        var data = new GasGiantsFormations();
        long[] pos = positions.toArray();
        int[] block = blockIds.toArray();
        long[] until = untils.toArray();
        int[] eventId = eventIds.toArray();
        // Uses the shortest stream's length, so extra values in longer streams are ignored.
        int count = Math.min(Math.min(pos.length, block.length), Math.min(until.length, eventId.length));
        for (int i = 0; i < count; i++) {
            int bi = block[i];
            int ei = eventId[i];
            // Skips entries whose palette index is out of range instead of failing the whole load.
            if (bi >= 0 && bi < blocks.size() && ei >= 0 && ei < events.size()) {
                data.placed.add(new Entry(pos[i], blocks.get(bi), until[i], events.get(ei)));
            }
        }
        data.sites.putAll(sitePositions);
        // Recomputed because due is not saved. An empty list gives Long.MAX_VALUE.
        data.due = data.placed.stream().mapToLong(Entry::until).min().orElse(Long.MAX_VALUE);
        return data;
    }

    /**
     * distinct keeps first-appearance order, which indices relies on to number the palette the
     * same way the codec writes it.
     */
    private List<String> palette(Function<Entry, String> value) {
        return placed.stream().map(value).distinct().toList();
    }

    private IntStream indices(Function<Entry, String> value) {
        List<String> palette = palette(value);
        Map<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < palette.size(); i++) {
            positions.put(palette.get(i), i);
        }
        // Every value comes from the same placed list as the palette, so each lookup finds an
        // index.
        return placed.stream().mapToInt(entry -> positions.get(value.apply(entry)));
    }

    public static GasGiantsFormations of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null for a site never set, or after the map was cleared.
     */
    public Integer base(String site) {
        return sites.get(site);
    }

    public void setBase(String site, int base) {
        sites.put(site, base);
        setDirty();
    }

    /**
     * Places the block only into loaded air, and not where a solid block would
     * trap a living entity.
     */
    public boolean place(ServerLevel level, BlockPos pos, BlockState state, long until, String event) {
        // Refuses unloaded or non-air cells, so it never replaces an existing block.
        if (level.isLoaded(pos) && level.getBlockState(pos).isAir()) {
            // Only states with a collision shape are blocked by a living entity in the cell.
            // Non-colliding states are placed even when an entity is there.
            if (!state.getCollisionShape(level, pos).isEmpty()
                    && !level.getEntitiesOfClass(Entity.class, new AABB(pos), Entity::isAlive).isEmpty()) {
                return false;
            }
            level.setBlock(pos, state, Block.UPDATE_ALL);
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            placed.add(new Entry(pos.asLong(), id, until, event));
            // Lowering due ensures tick melts this block once its until arrives.
            due = Math.min(due, until);
            setDirty();
            return true;
        }
        return false;
    }

    /** Expires blocks of stopped events and melts due blocks, a bounded number per tick. */
    public static void tick(ServerLevel level) {
        // Levels that never placed anything get no saved data created here.
        GasGiantsFormations data = level.getDataStorage().get(TYPE);
        if (data == null) {
            return;
        }
        long now = level.getGameTime();
        if (data.placed.isEmpty()) {
            // Nothing placed anymore: drop the remembered site bases.
            if (!data.sites.isEmpty() && now % 200 == 0) {
                data.sites.clear();
                data.setDirty();
            }
            return;
        }
        if (now % 20 == 0) {
            data.expireStopped(level, now);
        }
        // Runs after expireStopped, so entries just expired at now melt in this same tick.
        if (now >= data.due) {
            data.melt(level, now);
        }
    }

    private void expireStopped(ServerLevel level, long now) {
        Set<String> cleared = new HashSet<>();
        for (Entry entry : placed) {
            // The cleared set limits Events.find to one lookup per stopped event instead of one
            // per entry.
            if (entry.until() > now && !cleared.contains(entry.event()) && Events.find(level, entry.event()) == null) {
                cleared.add(entry.event());
            }
        }
        if (cleared.isEmpty()) {
            return;
        }
        for (int i = 0; i < placed.size(); i++) {
            Entry entry = placed.get(i);
            if (cleared.contains(entry.event()) && entry.until() > now) {
                // Moves until to now, so the entry becomes due immediately.
                placed.set(i, new Entry(entry.pos(), entry.block(), now, entry.event()));
            }
        }
        due = Math.min(due, now);
        setDirty();
    }

    private void melt(ServerLevel level, long now) {
        int removedAny = 0;
        long nextDue = Long.MAX_VALUE;
        boolean waitingForChunk = false;
        // Walks backwards so remove(i) does not shift entries not yet visited.
        for (int i = placed.size() - 1; i >= 0 && removedAny < MELT_PER_TICK; i--) {
            Entry entry = placed.get(i);
            if (entry.until() > now) {
                nextDue = Math.min(nextDue, entry.until());
                continue;
            }
            BlockPos pos = BlockPos.of(entry.pos());
            if (!level.isLoaded(pos)) {
                // The chunk is unloaded; keep the entry and retry later.
                waitingForChunk = true;
                continue;
            }
            // An unknown id falls back to AIR, so the cell is cleared only if it is already air,
            // and the entry is still dropped.
            var block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(entry.block())).orElse(Blocks.AIR);
            // Only clear the cell if it still holds the placed block; either way the entry ends.
            if (level.getBlockState(pos).is(block)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            placed.remove(i);
            removedAny++;
        }
        if (removedAny > 0) {
            setDirty();
        }
        // A capped pass may have left due entries, so it retries next tick. Otherwise the loop saw
        // every entry and nextDue is the true minimum, cut to now + 20 when a chunk was unloaded.
        if (removedAny >= MELT_PER_TICK) {
            due = now + 1;
        } else if (waitingForChunk) {
            // Recheck unloaded chunks at most once a second.
            due = Math.min(nextDue, now + 20);
        } else {
            due = nextDue;
        }
        // With no entries left, the site bases go at once, without waiting for the 200-tick check
        // in tick.
        if (placed.isEmpty()) {
            sites.clear();
            due = Long.MAX_VALUE;
        }
    }

    /**
     * Number of recorded entries, including ones whose block was already gone from the world.
     */
    public int count() {
        return placed.size();
    }
}
