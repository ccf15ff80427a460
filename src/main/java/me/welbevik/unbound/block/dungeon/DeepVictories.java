package me.welbevik.unbound.block.dungeon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved record of which deep dungeons have had their boss beaten, and by which players. Keyed by
 * the dungeon's packed start chunk; saved with the chunk key as a string.
 */
public final class DeepVictories extends SavedData {

    /**
     * Map keys are saved as strings, so the packed chunk key goes through Long.toString and back;
     * victors save as lists and load into sets.
     */
    private static final Codec<DeepVictories> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, UUIDUtil.CODEC.listOf()).fieldOf("beaten").forGetter(DeepVictories::encode)
    ).apply(i, DeepVictories::new));

    private static final SavedDataType<DeepVictories> TYPE = new SavedDataType<>(
            ModCommon.id("deep_victories"), DeepVictories::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * A key being present is what marks a dungeon beaten, even with no victors.
     */
    private final Map<Long, Set<UUID>> beaten = new HashMap<>();

    private DeepVictories() {}

    private DeepVictories(Map<String, List<UUID>> loaded) {
        for (var entry : loaded.entrySet()) {
            try {
                // Duplicate UUIDs in a saved list collapse into one.
                beaten.put(Long.parseLong(entry.getKey()), new HashSet<>(entry.getValue()));
            } catch (NumberFormatException ignored) {
                // Entries with an unreadable key are dropped.
            }
        }
    }

    private Map<String, List<UUID>> encode() {
        Map<String, List<UUID>> out = new HashMap<>();
        beaten.forEach((k, v) -> out.put(Long.toString(k), List.copyOf(v)));
        return out;
    }

    public static DeepVictories of(ServerLevel level) {
        // Gives a fresh, empty record when none is saved yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean beaten(long dungeon) {
        return beaten.containsKey(dungeon);
    }

    public boolean victor(long dungeon, UUID player) {
        var who = beaten.get(dungeon);
        return who != null && who.contains(player);
    }

    /** Marks the dungeon beaten and adds these players to its victors. */
    public void win(long dungeon, Collection<UUID> who) {
        // An empty collection still marks the dungeon beaten.
        beaten.computeIfAbsent(dungeon, k -> new HashSet<>()).addAll(who);
        // Without this the change is not written on save.
        setDirty();
    }
}
