package me.welbevik.unbound.progress;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Everything the player has discovered, kept as string keys in the order they were reached.
 *
 * <p>{@code site/<structure>/x,y,z} keys record where a structure was found.
 */
public final class Progress {
    /**
     * Keys are written in reach order and read back into a LinkedHashSet, so repeated keys in
     * stored data collapse to one.
     */
    public static final Codec<Progress> CODEC = Codec.STRING.listOf().xmap(
        Progress::new,
        progress -> List.copyOf(progress.reached)
    );
    public static final StreamCodec<ByteBuf, Progress> STREAM_CODEC = ByteBufCodecs.STRING_UTF8
        .apply(ByteBufCodecs.list())
        .map(Progress::new, progress -> List.copyOf(progress.reached));

    private static final String SITE = "site/";

    /**
     * Keeps insertion order. site returns the earliest matching key.
     */
    private final Set<String> reached;

    public Progress() {
        this.reached = new LinkedHashSet<>();
    }

    private Progress(List<String> keys) {
        this.reached = new LinkedHashSet<>();
        this.reached.addAll(keys);
    }

    public boolean has(String key) {
        return reached.contains(key);
    }

    /** @return true only if this is the first time. */
    public boolean add(String key) {
        return reached.add(key);
    }

    /** Forget everything. */
    public void clear() {
        reached.clear();
    }

    @Nullable
    public BlockPos site(String structure) {
        String prefix = SITE + structure + "/";
        for (String key : reached) {
            // Stops at the first key with this prefix. A malformed one gives null, and later keys
            // are not tried.
            if (!key.startsWith(prefix)) continue;
            // For structure "tower", "site/tower/10,64,-3" leaves "10,64,-3", which splits into x
            // 10, y 64, z -3.
            String[] parts = key.substring(prefix.length()).split(",");
            try {
                return new BlockPos(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])
                );
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    /** Replaces any earlier site recorded for this structure. */
    public void setSite(String structure, BlockPos pos) {
        String prefix = SITE + structure + "/";
        // The prefix ends in "/", so "tower" does not clear "tower2". At most one site key per
        // structure remains.
        reached.removeIf(key -> key.startsWith(prefix));
        reached.add(prefix + pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }

    /**
     * Moves this track's marker on: every key starting with {@code track} is dropped and
     * {@code track + term} takes its place. Returns false if that key was already set.
     */
    public boolean mark(String track, String term) {
        String key = track + term;
        // Marking the same key twice changes nothing and keeps its place in the order.
        if (reached.contains(key)) return false;
        // Removes every key with this prefix, not just the old marker. Track "moon/" with term
        // "full" drops "moon/new" and adds "moon/full".
        reached.removeIf(k -> k.startsWith(track));
        reached.add(key);
        return true;
    }

    public Set<String> all() {
        // A read-only view: it reflects later changes, and callers cannot change the set through
        // it.
        return Collections.unmodifiableSet(reached);
    }

    public Progress copy() {
        // The copy has its own set, so later changes to either one do not reach the other.
        return new Progress(List.copyOf(reached));
    }
}
