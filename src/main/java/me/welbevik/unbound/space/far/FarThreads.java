/*
 * Keeps one thread record per ship, stored in the overworld's saved data and fetched through
 * of(server), which loads or creates it. The records live in a map keyed by ship UUID, are saved
 * as a flat list and rebuilt into the map on load. put and remove mark the data dirty only when
 * the map actually changes.
 */
package me.welbevik.unbound.space.far;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Saved threads, one per ship, keyed by the ship's UUID.
public final class FarThreads extends SavedData {
    /// A ship's thread: its road, place, origin, spool count and whether it was cut.
    public record Thread(UUID ship, String road, String place, Vec3 origin, int spools, boolean cut) {
        /**
         * spools and cut are optional with defaults 0 and false, so entries saved without them
         * still load.
         */
        static final Codec<Thread> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("ship").forGetter(Thread::ship),
            Codec.STRING.fieldOf("road").forGetter(Thread::road),
            Codec.STRING.fieldOf("place").forGetter(Thread::place),
            Vec3.CODEC.fieldOf("origin").forGetter(Thread::origin),
            Codec.INT.optionalFieldOf("spools", 0).forGetter(Thread::spools),
            Codec.BOOL.optionalFieldOf("cut", false).forGetter(Thread::cut)
        ).apply(instance, Thread::new));
    }

    /**
     * The map's values are saved as a list, and loading that list rebuilds the map through the
     * list constructor.
     */
    private static final Codec<FarThreads> CODEC = Thread.CODEC.listOf()
        .xmap(FarThreads::new, data -> List.copyOf(data.threads.values()));

    /**
     * The no-argument constructor supplies an empty instance when nothing has been saved yet.
     */
    private static final SavedDataType<FarThreads> TYPE = new SavedDataType<>(
        ModCommon.id("far_threads"), FarThreads::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, Thread> threads = new HashMap<>();

    private FarThreads() {
    }

    private FarThreads(List<Thread> threads) {
        // If two entries share a ship UUID, the later one replaces the earlier.
        for (Thread thread : threads) this.threads.put(thread.ship(), thread);
    }

    /// The threads stored with the overworld.
    public static FarThreads of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable Thread get(UUID ship) {
        return threads.get(ship);
    }

    public void put(Thread thread) {
        // Map.put returns the previous value, and record equality compares every field, so putting
        // an identical thread again leaves the data clean, while a new or changed thread marks it
        // dirty.
        if (!thread.equals(threads.put(thread.ship(), thread))) setDirty();
    }

    public void remove(UUID ship) {
        // Removing an absent ship changes nothing and does not mark the data dirty.
        if (threads.remove(ship) != null) setDirty();
    }
}
