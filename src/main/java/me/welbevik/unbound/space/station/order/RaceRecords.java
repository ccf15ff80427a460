/*
 * Keeps the fastest finished run for each station in world saved data held by the overworld,
 * written as a list of entries under "records" and rebuilt into a map keyed by station on load.
 * `of` loads or creates the store and also remembers it in a static field, so `cached` can answer
 * without a server handle, but only after `of` has run at least once. `offer` replaces an entry
 * only for a strictly faster time and marks the data dirty so the change is saved.
 */
package me.welbevik.unbound.space.station.order;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** The fastest time for every circuit, keyed by station, with its holder and splits. */
public final class RaceRecords extends SavedData {

    /**
     * Splits are elapsed ticks at each ring, in ring order; older saved entries without them load
     * with an empty list.
     */
    public record Best(String station, String holder, int ticks, List<Integer> splits) {
        static final Codec<Best> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("station").forGetter(Best::station),
                Codec.STRING.fieldOf("holder").forGetter(Best::holder),
                Codec.INT.fieldOf("ticks").forGetter(Best::ticks),
                Codec.INT.listOf().optionalFieldOf("splits", List.of()).forGetter(Best::splits)
        ).apply(i, Best::new));
    }

    /**
     * Encoding writes the map's values in insertion order; decoding passes the list to the list
     * constructor.
     */
    private static final Codec<RaceRecords> CODEC = Best.CODEC.listOf().fieldOf("records").codec()
            .xmap(RaceRecords::new, data -> new ArrayList<>(data.best.values()));
    private static final SavedDataType<RaceRecords> TYPE = new SavedDataType<>(
            ModCommon.id("race_records"), RaceRecords::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<String, Best> best = new LinkedHashMap<>();
    /**
     * The store most recently returned by `of`; null until `of` has been called.
     */
    private static volatile RaceRecords current;

    private RaceRecords() {
    }

    private RaceRecords(List<Best> records) {
        // A later entry for the same station replaces an earlier one.
        for (Best b : records) best.put(b.station(), b);
    }

    public static RaceRecords of(MinecraftServer server) {
        RaceRecords data = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        current = data;
        return data;
    }

    @org.jspecify.annotations.Nullable
    static Best cached(String station) {
        RaceRecords data = current;
        return data == null ? null : data.best.get(station);
    }

    public @org.jspecify.annotations.Nullable Best best(String station) {
        return best.get(station);
    }

    /** True when the player holds at least one circuit record. */
    public boolean holds(String holder) {
        for (Best b : best.values()) if (b.holder().equals(holder)) return true;
        return false;
    }

    /** Kept when it is the fastest this circuit has known — ties stand. */
    public boolean offer(String station, String holder, int ticks, int[] splits) {
        Best incumbent = best.get(station);
        // With a record of 1200 ticks, an offer of 1200 returns false and 1199 replaces it.
        if (incumbent != null && incumbent.ticks() <= ticks) return false;
        List<Integer> bests = new ArrayList<>(splits.length);
        for (int split : splits) bests.add(split);
        // The splits are copied into an unmodifiable list, so later changes to the caller's array
        // do not reach the stored record.
        best.put(station, new Best(station, holder, ticks, List.copyOf(bests)));
        // Marks the data dirty so storage writes it at the next save.
        setDirty();
        return true;
    }
}
