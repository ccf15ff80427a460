/*
 * Keeps saved data for each level that maps a build key to the block position where that build
 * began. Callers record a key with start, look it up with pending and clear it with done. Each of
 * these that changes the map marks the data dirty, so it is written back. On save, the map becomes
 * a list of key and origin records under "building"; on load, that list fills the map again.
 */
package me.welbevik.unbound.script.marks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.mc.data.ModSavedData;
import me.welbevik.unbound.mc.data.SavedType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Mark builds that have started but not finished, by key with the origin where each started; saved with the
 * level.
 */
public final class MarkJobs extends ModSavedData {
    private record Pending(String key, BlockPos origin) {
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("key").forGetter(Pending::key),
                BlockPos.CODEC.fieldOf("origin").forGetter(Pending::origin)
        ).apply(instance, Pending::new));
    }

    private static final Codec<MarkJobs> CODEC = Pending.CODEC.listOf().fieldOf("building")
            .codec().xmap(MarkJobs::new, MarkJobs::encode);
    private static final SavedType<MarkJobs> TYPE = SavedType.of("mark_jobs", MarkJobs::new, CODEC);

    private final Map<String, BlockPos> building = new HashMap<>();

    private MarkJobs() {
    }

    private MarkJobs(List<Pending> saved) {
        for (var pending : saved) {
            // If a key appears twice in the saved list, the later origin overwrites the earlier
            // one.
            this.building.put(pending.key(), pending.origin());
        }
    }

    private List<Pending> encode() {
        var pending = new ArrayList<Pending>(this.building.size());
        this.building.forEach((key, origin) -> pending.add(new Pending(key, origin)));
        return pending;
    }

    /** The origin where the build for the key started, or null when none is pending. */
    @Nullable
    static BlockPos pending(ServerLevel level, String key) {
        var jobs = TYPE.find(level);
        return jobs == null ? null : jobs.building.get(key);
    }

    static void start(ServerLevel level, String key, BlockPos origin) {
        var jobs = TYPE.get(level);
        // Map.put returns the previous origin, so the data is marked dirty only when the key is
        // new or its origin changed. A repeated start with the same origin leaves it clean.
        if (!origin.equals(jobs.building.put(key, origin))) {
            jobs.setDirty();
        }
    }

    static void done(ServerLevel level, String key) {
        var jobs = TYPE.find(level);
        // The data is marked dirty only when the key was present and removed.
        if (jobs != null && jobs.building.remove(key) != null) {
            jobs.setDirty();
        }
    }
}
